/*
 * Packages a project's workflow run history and rewrites its run metadata for a new project
 * location. listRunDirectories and listRegularFiles find the run_N folders and their files without
 * following symbolic links. collectWorkflowSnapshots reads each run manifest's workflow snapshot,
 * and collectExportEntries maps every run file to a history/... package path, writing rewritten
 * manifests into outDir. relocateMetadataFiles walks the .ipek JSON and JSONL files in place and
 * sends each parsed tree through rewriteJsonElement, which sends string values through
 * resolvePath. All parsing and writing share one Json configuration.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.DraftFile
import com.quameren.desktop.data.marketplace.projects.PackagePathValidator
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

object ProjectExporter2 {
    /**
     * ignoreUnknownKeys lets manifests with extra fields still decode. encodeDefaults writes
     * defaulted fields back, so a re-encoded manifest keeps every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * listFiles returns null when the workflow directory is missing or unreadable, and orEmpty
     * turns that into an empty list.
     */
    fun listRunDirectories(
        projectDir: File,
        workflow: Workflow,
    ): List<File> =
        WorkflowRunStore2(projectDir).workflowDirectory(workflow).listFiles().orEmpty()
            .filter {
                // Symbolically linked folders are dropped so that no walk leaves the project. The
                // regex must match the whole name: "run_12" passes, but "run_" and "run_12b" do
                // not.
                it.isDirectory &&
                    !Files.isSymbolicLink(it.toPath()) &&
                    Regex("run_[0-9]+").matches(it.name)
            }

    /**
     * onEnter returning false stops the walk from descending into linked folders. The filter also
     * drops linked files, so only real files inside real folders are returned, in top-down walk
     * order.
     */
    fun listRegularFiles(dir: File): List<File> =
        dir.walkTopDown()
            .onEnter { !Files.isSymbolicLink(it.toPath()) }
            .filter { it.isFile && !Files.isSymbolicLink(it.toPath()) }
            .toList()

    /**
     * Runs without a manifest file are skipped. A manifest that is too large or malformed throws,
     * which aborts the whole collection.
     */
    fun collectWorkflowSnapshots(
        projectDir: File,
        workflows: List<Workflow>,
    ): List<Workflow> =
        workflows.flatMap { workflow ->
            listRunDirectories(projectDir, workflow).mapNotNull { runDir ->
                runDir.resolve(".ipek/run-manifest.json")
                    .takeIf { it.isFile }
                    ?.let { readRunManifest(it) }
                    ?.workflowSnapshot
            }
        }

    private fun readRunManifest(file: File): WorkflowRunManifest {
        // 16777216 bytes is 16 MiB. The manifest sits in .ipek under its run folder, so the
        // grandparent name in the message is the run folder's name.
        require(file.length() <= 16777216L) {
            "A run manifest is too large to export: ${file.parentFile.parentFile.name}"
        }
        // decodeFromString throws a SerializationException when the text does not fit
        // WorkflowRunManifest.
        return json.decodeFromString(WorkflowRunManifest.serializer(), file.readText())
    }

    fun collectExportEntries(
        projectDir: File,
        workflows: List<Workflow>,
        workflowIds: Map<String, String>,
        outDir: File,
        rewriteSnapshot: (Workflow) -> Workflow,
    ): List<DraftFile> =
        workflows.flatMap { workflow ->
            listRunDirectories(projectDir, workflow).flatMap { runDir ->
                listRegularFiles(runDir).map { file ->
                    val relativePath = file.relativeTo(runDir).invariantSeparatorsPath
                    // Example: workflowIds maps "wf-a" to "w1", and run_3 holds
                    // .ipek/run-manifest.json, giving history/w1/run_3/.ipek/run-manifest.json.
                    // getValue throws if a workflow's id is missing from workflowIds.
                    val closedPath =
                        "history/${workflowIds.getValue(workflow.id)}/${runDir.name}/$relativePath"
                    // A single bad package path stops the entire export with an
                    // IllegalStateException.
                    PackagePathValidator.findPathProblem(closedPath)?.let { problem ->
                        error("Run history cannot be exported: ${problem.reason}")
                    }
                    // Only the manifest at exactly this relative path is rewritten. Every other
                    // file is referenced where it lies and is not copied.
                    val source = if (relativePath == ".ipek/run-manifest.json") {
                        val manifest = readRunManifest(file)
                        // The rewritten manifest goes to outDir under the same package path.
                        // mkdirs creates the folders, and any existing file there is overwritten.
                        // rewriteSnapshot touches only workflowSnapshot.
                        File(outDir, closedPath).apply {
                            parentFile.mkdirs()
                            writeText(
                                json.encodeToString(
                                    WorkflowRunManifest.serializer(),
                                    manifest.copy(
                                        workflowSnapshot = rewriteSnapshot(manifest.workflowSnapshot),
                                    ),
                                )
                            )
                        }
                    } else {
                        file
                    }
                    // DraftFile pairs the package path with the file to read its bytes from.
                    DraftFile(closedPath, source)
                }
            }
        }

    /**
     * `workflows` altındaki `.ipek` meta veri dosyalarında proje kimliğini, çalışan
     * sürümlerini ve yolları yeni projeye göre yeniden yazar. `jsonl` dosyaları satır
     * satır işlenir; okunamayan satırlar ve JSON dosyaları olduğu gibi bırakılır.
     */
    fun relocateMetadataFiles(
        projectDir: File,
        sourceProjectPath: String?,
        exportProjectId: String,
        versionMap: Map<String, Map<Int, Int>>,
        pathRemaps: Map<String, String>,
    ) {
        // With no usable source path, nothing is rewritten, not even projectId or worker versions.
        if (sourceProjectPath.isNullOrBlank()) return
        // The sequence is lazy, so walking and rewriting interleave. The path must contain a .ipek
        // folder segment, and only .json and .jsonl files qualify.
        val metadataFiles = File(projectDir, "workflows")
            .walkTopDown()
            .onEnter { !Files.isSymbolicLink(it.toPath()) }
            .filter { file ->
                file.isFile &&
                    file.extension in setOf("json", "jsonl") &&
                    file.invariantSeparatorsPath.contains("/.ipek/")
            }
        // The size limit is 64 MiB per file. It is checked file by file, so an oversize file
        // throws after earlier files were already rewritten.
        metadataFiles.forEach { file ->
            require(file.length() <= 67108864L) {
                "Historical metadata is too large to relocate: ${file.name}"
            }
            // Each line is rewritten on its own and the lines are rejoined with "\n" plus a final
            // "\n". CRLF endings therefore become LF, and a file without a trailing newline gains
            // one.
            val rewritten = if (file.extension == "jsonl") {
                file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.joinToString(separator = "\n", postfix = "\n") { line ->
                        rewriteJsonText(
                            sourceProjectPath = sourceProjectPath,
                            projectDir = projectDir,
                            pathRemaps = pathRemaps,
                            versionMap = versionMap,
                            exportProjectId = exportProjectId,
                            text = line
                        )
                    }
                }
            } else {
                // A .json file that fails to parse is left untouched. An exception from
                // resolvePath during its rewrite is not caught here and propagates.
                val root = runCatching { json.parseToJsonElement(file.readText()) }.getOrNull()
                    ?: return@forEach
                json.encodeToString(
                    JsonElement.serializer(),
                    rewriteJsonElement(
                        sourceProjectPath = sourceProjectPath,
                        projectDir = projectDir,
                        pathRemaps = pathRemaps,
                        versionMap = versionMap,
                        exportProjectId = exportProjectId,
                        element = root
                    )
                )
            }
            // The rewrite replaces the original file in place.
            file.writeText(rewritten)
        }
    }

    /**
     * Bir DÜĞÜM GİRDİ yolunu paylaşılabilir pakete göre çevirir.
     */
    fun resolvePath(
        rawPath: String,
        sourceProjectPath: String?,
        projectDir: File,
        pathRemaps: Map<String, String> = emptyMap(),
    ): String {
        // Backslashes become slashes only for matching. When no rule applies, rawPath is returned
        // with its original separators.
        val normalizedPath = rawPath.replace('\\', '/')
        // Haritalı önekler harita sırasından bağımsız olsun diye önce eşleşir; en uzun
        // önek kazanır (`files/flows/full` hem `files/flows` hem `files` önekinin altındadır).
        val remapped = pathRemaps.entries
            .sortedByDescending { it.key.length }
            .firstNotNullOfOrNull { (oldPath, newPath) ->
                val normalizedOld = oldPath.replace('\\', '/').trimEnd('/')
                // Matching is by plain, case-sensitive string comparison. Trailing slashes are
                // trimmed from the old key but not from newPath. Example: "files/flows" to
                // "data/flows" with raw "files\flows\a.csv" gives suffix "/a.csv" and
                // projectDir/data/flows/a.csv.
                when {
                    normalizedPath == normalizedOld ->
                        File(projectDir, newPath).toPath().normalize()
                    normalizedPath.startsWith("$normalizedOld/") -> {
                        val suffix = normalizedPath.removePrefix(normalizedOld)
                        File(projectDir, newPath + suffix).toPath().normalize()
                    }
                    else -> null
                }
            }
        // normalize collapses ".." segments, so a newPath such as "../x" ends outside projectDir.
        // Path.startsWith compares whole name components, and such a result is rejected.
        if (remapped != null) {
            val base = projectDir.toPath()
            return if (remapped.startsWith(base)) remapped.toFile().absolutePath
            else throw IllegalArgumentException("An input path would leave the project.")
        }
        // A remap always wins over the source root, which is consulted only when no remap key
        // matched.
        val sourceProjectPath = sourceProjectPath?.takeIf { it.isNotBlank() } ?: return rawPath
        val sourceRoot = sourceProjectPath.replace('\\', '/').trimEnd('/')
        return when {
            // Example: source "C:\old\proj" and raw "C:\old\proj\in\a.txt" give root "C:/old/proj"
            // and File(projectDir, "in/a.txt"). The trailing slash in the prefix keeps
            // "C:/old/proj2" from matching.
            normalizedPath == sourceRoot -> projectDir.absolutePath
            normalizedPath.startsWith("$sourceRoot/") ->
                File(projectDir, normalizedPath.removePrefix("$sourceRoot/")).absolutePath
            else -> rawPath
        }
    }

    private fun rewriteJsonText(
        sourceProjectPath: String,
        projectDir: File,
        pathRemaps: Map<String, String>,
        versionMap: Map<String, Map<Int, Int>>,
        exportProjectId: String,
        text: String,
    ): String {
        // Blank lines are kept as they are. Any parse or rewrite failure, including the "leave the
        // project" exception, returns the original line.
        if (text.isBlank()) return text
        return runCatching {
            val source = json.parseToJsonElement(text)
            json.encodeToString(
                JsonElement.serializer(),
                rewriteJsonElement(
                    sourceProjectPath = sourceProjectPath,
                    projectDir = projectDir,
                    pathRemaps = pathRemaps,
                    versionMap = versionMap,
                    exportProjectId = exportProjectId,
                    element = source
                )
            )
        }.getOrElse { text }
    }

    private fun rewriteJsonElement(
        sourceProjectPath: String,
        projectDir: File,
        pathRemaps: Map<String, String>,
        versionMap: Map<String, Map<Int, Int>>,
        exportProjectId: String,
        element: JsonElement,
    ): JsonElement = when (element) {
        is JsonObject -> {
            // The worker id and version are read from the object's own fields, and newVersion is
            // null unless versionMap has an entry for that exact pair.
            val workerId = (element["workerPluginId"] as? JsonPrimitive)?.contentOrNull
            val oldVersion = (element["workerVersion"] as? JsonPrimitive)?.intOrNull
            val newVersion = workerId?.let { versionMap[it]?.get(oldVersion) }
            JsonObject(
                element.mapValues { (key, value) ->
                    when {
                        // projectId is replaced at any depth, whatever its previous value or type.
                        key == "projectId" -> JsonPrimitive(exportProjectId)
                        // A "path" value is rewritten only in objects that also have
                        // "runRelativePath".
                        key == "path" &&
                            "runRelativePath" in element &&
                            value is JsonPrimitive &&
                            value.isString ->
                            JsonPrimitive(
                                resolvePath(
                                    rawPath = value.content,
                                    sourceProjectPath = sourceProjectPath,
                                    projectDir = projectDir,
                                    pathRemaps = pathRemaps
                                )
                            )
                        // When no mapped version exists, workerTypeId falls through to the generic
                        // branch like any other string.
                        key == "workerTypeId" && newVersion != null && workerId != null ->
                            JsonPrimitive(WorkerVersionKey.runtimeId(workerId, newVersion))
                        // Example: workerPluginId "w", workerVersion 2 and versionMap {"w": {2:
                        // 5}} give 5. Unmapped or non-integer versions are recursed, so numbers
                        // stay unchanged.
                        key == "workerVersion" && workerId != null -> {
                            val oldInt = (value as? JsonPrimitive)?.intOrNull
                            val mapped = versionMap[workerId]?.get(oldInt)
                            if (mapped != null) JsonPrimitive(mapped)
                            else rewriteJsonElement(
                                sourceProjectPath,
                                projectDir,
                                pathRemaps,
                                versionMap,
                                exportProjectId,
                                value
                            )
                        }
                        // Example: keys "v1" and "v2" with map {1: 3} become "v3" and "v2". A key
                        // without a number after "v" is kept. If two keys map to the same new key,
                        // associate keeps the last one.
                        key == "configSnapshots" && workerId != null && value is JsonObject ->
                            JsonObject(
                                value.entries.associate { (oldKey, snapshotValue) ->
                                    val oldNumber = oldKey.removePrefix("v").toIntOrNull()
                                    val newNumber = versionMap[workerId]?.get(oldNumber)
                                    val newKey = if (newNumber == null) oldKey else "v$newNumber"
                                    newKey to rewriteJsonElement(
                                        sourceProjectPath,
                                        projectDir,
                                        pathRemaps,
                                        versionMap,
                                        exportProjectId,
                                        snapshotValue
                                    )
                                }
                            )
                        else -> rewriteJsonElement(
                            sourceProjectPath,
                            projectDir,
                            pathRemaps,
                            versionMap,
                            exportProjectId,
                            value
                        )
                    }
                }
            )
        }
        is JsonArray -> JsonArray(
            element.map {
                // Array elements are rewritten one by one, and their order is preserved.
                rewriteJsonElement(
                    sourceProjectPath,
                    projectDir,
                    pathRemaps,
                    versionMap,
                    exportProjectId,
                    it
                )
            }
        )
        is JsonPrimitive -> {
            // Numbers, booleans and null pass unchanged. Every string value, not only path fields,
            // goes through resolvePath, which leaves it as is unless it matches a remap key or the
            // source root.
            if (!element.isString) element
            else {
                val resolved = resolvePath(
                    rawPath = element.content,
                    sourceProjectPath = sourceProjectPath,
                    projectDir = projectDir,
                    pathRemaps = pathRemaps
                )
                JsonPrimitive(resolved)
            }
        }
    }

}
