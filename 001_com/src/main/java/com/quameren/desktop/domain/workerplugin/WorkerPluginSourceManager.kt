/*
 * Keeps one folder per worker plugin under the app's worker-sources directory, and reads and
 * writes the metadata, plugin code, build script and Gradle wrapper files inside it. Every plugin
 * id goes through sourceFolderOrNull, directly or through requireSourceFolder, before any file is
 * touched, and that check only accepts ids that name a direct child of that directory. The suspend
 * methods run on the injected dispatcher. listPlugins rescans the folders and publishes the sorted
 * result to workerPlugins. The create, metadata-update and successful delete paths call it
 * afterwards so collectors see the change.
 */
package com.quameren.desktop.domain.workerplugin

import com.quameren.desktop.platform.AppPaths
import com.quameren.desktop.platform.OsSupport
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Manages worker plugin source folders.
 *
 * Each folder inside [AppPaths.getWorkerSourcesDir] contains:
 *   - .claude/metadata.json      (worker plugin metadata)
 *   - .claude/conversation.json  (conversation history)
 *   - src/main/kotlin/Plugin.kt  (generated plugin code)
 *   - build.gradle.kts           (build configuration)
 *   - gradlew/gradlew.bat        (Gradle wrapper, copied from the working directory or its parent)
 *   - gradle/                    (Gradle wrapper support files, copied along with the wrapper)
 */
class WorkerPluginSourceManager(
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
  /**
   * Backing state that only listPlugins writes; it stays empty until the first scan.
   */
  private val _workerPlugins = MutableStateFlow<List<WorkerPluginMetadata>>(emptyList())
  /**
   * Read-only view of the state flow, so a new collector gets the latest scanned list at once.
   */
  val workerPlugins: Flow<List<WorkerPluginMetadata>> = _workerPlugins.asStateFlow()

  /**
   * ignoreUnknownKeys lets metadata.json files with extra fields still decode instead of becoming
   * null in loadMetadata; prettyPrint keeps the written files readable.
   */
  private val json = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
  }

  /**
   * Get the worker sources directory where all generated source folders are
   * stored, creating it if needed.
   */
  fun getWorkerPluginSourcesDir(): File {
    val dir = AppPaths.getWorkerSourcesDir()
    // Called by every folder lookup, so resolving any plugin also creates the root on demand.
    if (!dir.exists()) {
      dir.mkdirs()
    }
    return dir
  }

  /**
   * List all worker plugin source folders.
   */
  suspend fun listPlugins(): List<WorkerPluginMetadata> = withContext(ioDispatcher) {
    val pluginsDir = getWorkerPluginSourcesDir()
    // listFiles gives null when the root cannot be listed, which ends as an empty list. Folders
    // whose metadata fails to load, or whose names fail sourceFolderOrNull, drop out. The rest are
    // ordered newest lastModified first.
    val result = pluginsDir.listFiles { file -> file.isDirectory }
      ?.mapNotNull { folder ->
        loadMetadata(folder.name)
      }
      ?.sortedByDescending { it.lastModified }
      ?: emptyList()

    _workerPlugins.value = result
    result
  }

  /**
   * Create a new plugin source folder.
   */
  suspend fun createPlugin(displayName: String): PluginSourceData = withContext(ioDispatcher) {
    // Generate safe plugin ID from name
    val pluginId = displayName
      .lowercase()
      .replace(Regex("[^a-z0-9]+"), "-")
      .trim('-')

    // Example: "My Worker #2" becomes "my-worker-2". A name such as "!!!" collapses to "-", trims
    // to empty and is rejected here; unlike sanitizePluginId, dots are replaced too.
    if (pluginId.isBlank()) {
      throw IllegalArgumentException("Plugin name must contain at least one letter or number")
    }

    val sourceFolder = requireSourceFolder(pluginId)
    // Any existing folder blocks creation, even one without metadata, so nothing is overwritten.
    if (sourceFolder.exists()) {
      throw IllegalArgumentException("Plugin '$pluginId' already exists")
    }

    // Create directory structure
    File(sourceFolder, "src/main/kotlin").mkdirs()
    val claudeDir = File(sourceFolder, ".claude")
    claudeDir.mkdirs()

    // Create metadata
    val metadata = WorkerPluginMetadata(
      workerPluginId = pluginId,
      displayName = displayName,
      description = "",
      createdAt = System.currentTimeMillis(),
      lastModified = System.currentTimeMillis(),
    )

    // Write metadata
    File(claudeDir, "metadata.json").writeText(json.encodeToString(metadata))

    // Write empty conversation
    File(claudeDir, "conversation.json").writeText("[]")

    // Write minimal settings.gradle.kts
    File(sourceFolder, "settings.gradle.kts").writeText("rootProject.name = \"$pluginId\"")

    // Refresh list
    listPlugins()

    // The code fields are null and hasGradleWrapper is false because the new folder holds neither
    // source files nor a wrapper yet.
    PluginSourceData(metadata, sourceFolder, null, null, false)
  }

  /**
   * Create a plugin source folder for a generated worker plugin, or load it
   * if a folder with the sanitized id already exists.
   */
  suspend fun createPluginFromGenerated(
    workerPluginId: String,
    displayName: String,
    description: String = "",
  ): PluginSourceData = withContext(ioDispatcher) {
    // Falls back to the display name when the id is blank; for example, "Data.Sync_v2" sanitizes
    // to "data.sync-v2".
    val sanitizedId = sanitizePluginId(workerPluginId.ifBlank { displayName })
    if (sanitizedId.isBlank()) {
      throw IllegalArgumentException("Generated worker plugin id is blank")
    }

    val sourceFolder = requireSourceFolder(sanitizedId)
    // An existing folder is returned as loaded, with no metadata rewrite and no list refresh, and
    // the description argument is ignored in that case.
    if (sourceFolder.exists()) {
      return@withContext loadPlugin(sanitizedId)
        ?: throw IllegalArgumentException("Plugin '$sanitizedId' already exists but metadata could not be loaded")
    }

    File(sourceFolder, "src/main/kotlin").mkdirs()
    val claudeDir = File(sourceFolder, ".claude")
    claudeDir.mkdirs()

    val metadata = WorkerPluginMetadata(
      workerPluginId = sanitizedId,
      displayName = displayName.ifBlank { sanitizedId },
      description = description,
      createdAt = System.currentTimeMillis(),
      lastModified = System.currentTimeMillis(),
    )

    File(claudeDir, "metadata.json").writeText(json.encodeToString(metadata))
    File(claudeDir, "conversation.json").writeText("[]")
    File(sourceFolder, "settings.gradle.kts").writeText("rootProject.name = \"$sanitizedId\"")

    listPlugins()
    PluginSourceData(metadata, sourceFolder, null, null, false)
  }

  /**
   * Load a plugin's source code and metadata.
   */
  suspend fun loadPlugin(pluginId: String): PluginSourceData? = withContext(ioDispatcher) {
    // Invalid ids yield null here rather than the exception requireSourceFolder would throw.
    val sourceFolder = sourceFolderOrNull(pluginId) ?: return@withContext null

    println("[PluginSourceManager] loadPlugin: $pluginId")
    println("[PluginSourceManager]   sourceFolder: ${sourceFolder.absolutePath}")
    println("[PluginSourceManager]   sourceFolder exists: ${sourceFolder.exists()}")

    if (!sourceFolder.exists()) {
      println("[PluginSourceManager]   ABORT: sourceFolder doesn't exist")
      return@withContext null
    }

    // loadMetadata synthesizes metadata when the file is missing, so null here means the folder
    // vanished or metadata.json could not be read or parsed.
    val metadata = loadMetadata(pluginId)
    if (metadata == null) {
      println("[PluginSourceManager]   ABORT: metadata is null")
      return@withContext null
    }

    val pluginFile = File(sourceFolder, "src/main/kotlin/Plugin.kt")
    println("[PluginSourceManager]   pluginFile: ${pluginFile.absolutePath}")
    println("[PluginSourceManager]   pluginFile exists: ${pluginFile.exists()}")
    // Missing files become null rather than errors, so a freshly created plugin loads with no
    // code.
    val pluginCode = if (pluginFile.exists()) pluginFile.readText() else null

    val buildFile = File(sourceFolder, "build.gradle.kts")
    println("[PluginSourceManager]   buildFile: ${buildFile.absolutePath}")
    println("[PluginSourceManager]   buildFile exists: ${buildFile.exists()}")
    val buildGradleCode = if (buildFile.exists()) buildFile.readText() else null

    // Only the script for the current OS counts, matching the check in copyGradleWrapper.
    val hasGradleWrapper = hasPlatformGradleWrapper(sourceFolder)

    println("[PluginSourceManager]   pluginCode loaded: ${pluginCode != null} (${pluginCode?.length ?: 0} chars)")
    println("[PluginSourceManager]   buildGradleCode loaded: ${buildGradleCode != null}")

    PluginSourceData(
      metadata = metadata,
      sourceFolder = sourceFolder,
      workerPluginCode = pluginCode,
      buildGradleCode = buildGradleCode,
      hasGradleWrapper = hasGradleWrapper,
    )
  }

  /**
   * Save plugin source code.
   */
  suspend fun savePluginCode(pluginId: String, pluginCode: String, buildGradleCode: String) =
    withContext(ioDispatcher) {
      println("[PluginSourceManager] savePluginCode: $pluginId")

      // Throws IllegalArgumentException for blank ids or ids that escape the sources directory.
      val sourceFolder = requireSourceFolder(pluginId)

      println("[PluginSourceManager]   sourceFolder: ${sourceFolder.absolutePath}")

      // The rebuilt scaffold has no metadata.json or conversation.json; the metadata step below
      // supplies the former.
      if (!sourceFolder.exists()) {
        println("[PluginSourceManager]   sourceFolder missing; recreating scaffold for '$pluginId'")
        File(sourceFolder, "src/main/kotlin").mkdirs()
        File(sourceFolder, ".claude").mkdirs()
        File(sourceFolder, "settings.gradle.kts").writeText("rootProject.name = \"$pluginId\"")
      }

      val srcDir = File(sourceFolder, "src/main/kotlin")
      srcDir.mkdirs()
      println("[PluginSourceManager]   srcDir created: ${srcDir.absolutePath}")

      val pluginFile = File(srcDir, "Plugin.kt")
      pluginFile.writeText(pluginCode)
      println("[PluginSourceManager]   Wrote Plugin.kt (${pluginCode.length} chars)")

      val buildFile = File(sourceFolder, "build.gradle.kts")
      buildFile.writeText(buildGradleCode)
      println("[PluginSourceManager]   Wrote build.gradle.kts (${buildGradleCode.length} chars)")

      // Update last modified in metadata
      val metadata = loadMetadata(pluginId)
      // When metadata.json is missing, loadMetadata synthesizes it from the folder name, so this
      // write also creates the file; only unparsable metadata skips the timestamp update. The
      // published list is not refreshed here, so workerPlugins keeps the old lastModified until
      // the next listPlugins call.
      if (metadata != null) {
        saveMetadata(pluginId, metadata.copy(lastModified = System.currentTimeMillis()))
      }

      println("[PluginSourceManager]   Save completed successfully")
    }

  /**
   * Update plugin metadata.
   */
  suspend fun updateMetadata(pluginId: String, metadata: WorkerPluginMetadata): List<WorkerPluginMetadata> =
    withContext(ioDispatcher) {
      // The metadata is stored under pluginId's folder whatever its workerPluginId field holds,
      // and the refreshed list is returned.
      saveMetadata(pluginId, metadata)
      listPlugins()
    }

  /**
   * Delete a plugin source folder.
   */
  suspend fun deletePlugin(pluginId: String): Boolean = withContext(ioDispatcher) {
    // An invalid or missing folder gives false rather than an exception.
    val sourceFolder = sourceFolderOrNull(pluginId) ?: return@withContext false
    if (sourceFolder.exists()) {
      // deleteRecursively can stop partway and return false; the list is then left as it was.
      val result = sourceFolder.deleteRecursively()
      if (result) {
        listPlugins() // Refresh list
      }
      result
    } else {
      false
    }
  }

  /**
   * Copy the Gradle wrapper from the working directory (or its parent) to a plugin folder.
   */
  suspend fun copyGradleWrapper(pluginId: String): Boolean = withContext(ioDispatcher) {
    val sourceFolder = sourceFolderOrNull(pluginId) ?: return@withContext false
    if (!sourceFolder.exists()) {
      return@withContext false
    }

    // Look for the Gradle wrapper in the working directory and its parent
    val possibleRoots = listOf(
      File(System.getProperty("user.dir")),
      File(System.getProperty("user.dir")).parentFile,
    )

    // The working directory is tried before its parent; the first root holding both this OS's
    // script and the gradle folder wins.
    for (root in possibleRoots) {
      val gradlew = File(root, "gradlew")
      val gradlewBat = File(root, "gradlew.bat")
      val gradleDir = File(root, "gradle")
      val platformWrapper = if (OsSupport.isWindows()) gradlewBat else gradlew

      // Only the platform script is required, but the other script is copied too when present.
      if (platformWrapper.exists() && gradleDir.exists()) {
        // Copy Gradle wrapper files
        if (gradlew.exists()) {
          val targetGradlew = File(sourceFolder, "gradlew")
          gradlew.copyTo(targetGradlew, overwrite = true)
          // Make gradlew executable on Unix-like systems
          if (!OsSupport.isWindows()) {
            // copyTo does not keep the execute bit, so it is set again on non-Windows systems.
            targetGradlew.setExecutable(true)
          }
        }
        if (gradlewBat.exists()) {
          gradlewBat.copyTo(File(sourceFolder, "gradlew.bat"), overwrite = true)
        }
        // overwrite = true replaces wrapper files already in the plugin folder.
        gradleDir.copyRecursively(File(sourceFolder, "gradle"), overwrite = true)
        return@withContext true
      }
    }

    // Neither candidate root had a usable wrapper.
    false
  }

  /**
   * Get the folder for a specific plugin.
   */
  fun getPluginFolder(pluginId: String): File {
    // Throws for an invalid id; the returned folder may not exist yet.
    return requireSourceFolder(pluginId)
  }

  private fun loadMetadata(pluginId: String): WorkerPluginMetadata? {
    val sourceFolder = sourceFolderOrNull(pluginId) ?: return null
    val metadataFile = File(sourceFolder, ".claude/metadata.json")
    if (!metadataFile.exists()) {
      // Create basic metadata from folder name if missing
      return if (sourceFolder.exists() && sourceFolder.isDirectory) {
        // Example: folder "data-sync" yields display name "Data Sync", with both timestamps taken
        // from the folder's modification time.
        WorkerPluginMetadata(
          workerPluginId = pluginId,
          displayName = pluginId.split("-").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } },
          createdAt = sourceFolder.lastModified(),
          lastModified = sourceFolder.lastModified(),
        )
      } else {
        null
      }
    }

    // Any read or decode failure gives null, which hides the plugin from listPlugins and makes
    // loadPlugin return null.
    return try {
      json.decodeFromString<WorkerPluginMetadata>(metadataFile.readText())
    } catch (e: Exception) {
      null
    }
  }

  private fun saveMetadata(pluginId: String, metadata: WorkerPluginMetadata) {
    // Throws for an invalid id; mkdirs lets this work when .claude is missing.
    val claudeDir = File(requireSourceFolder(pluginId), ".claude")
    claudeDir.mkdirs()
    File(claudeDir, "metadata.json").writeText(json.encodeToString(metadata))
  }

  private fun hasPlatformGradleWrapper(sourceFolder: File): Boolean {
    val wrapper = if (OsSupport.isWindows()) "gradlew.bat" else "gradlew"
    return File(sourceFolder, wrapper).exists()
  }

  /**
   * Resolves the source folder for [pluginId], or null when the id is blank or
   * does not resolve to a direct child of the worker sources directory.
   */
  internal fun sourceFolderOrNull(pluginId: String): File? {
    // A blank id would resolve to the root itself.
    if (pluginId.isBlank()) return null

    val root = getWorkerPluginSourcesDir()
    val candidate = File(root, pluginId)
    // canonicalFile resolves ".", ".." and symbolic links; if either path cannot be resolved, the
    // id is rejected.
    val rootPath = runCatching { root.canonicalFile }.getOrNull() ?: return null
    val candidatePath = runCatching { candidate.canonicalFile }.getOrNull() ?: return null

    // Only a candidate whose resolved parent is the root passes. "a/b" has parent root/a, "../x"
    // resolves outside the root, and "." resolves to the root itself, so all three fail. The
    // unresolved candidate path is what gets returned.
    return candidate.takeIf { candidatePath.parentFile == rootPath }
  }

  private fun requireSourceFolder(pluginId: String): File {
    return sourceFolderOrNull(pluginId)
      ?: throw IllegalArgumentException(
        "Plugin id must name one direct child of the worker-sources directory: '$pluginId'",
      )
  }

  /**
   * Example: "My Worker!!" lowercases, turns each run of other characters into "-" to give
   * "my-worker-", then collapses dashes and trims to "my-worker". Dots survive inside but are
   * trimmed from the ends, so "..." becomes blank.
   */
  internal fun sanitizePluginId(pluginId: String): String {
    return pluginId
      .lowercase()
      .replace(Regex("[^a-z0-9.-]+"), "-")
      .replace(Regex("-+"), "-")
      .trim('-', '.')
  }
}
