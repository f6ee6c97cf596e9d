/*
 * Keeps the list of known projects in an in-memory state flow that is loaded from the settings
 * store at construction and written back as pretty-printed JSON after changes. The current
 * project's id is stored separately under its own settings key. New projects go through
 * createProjectInDirectory, which validates the name, creates the folder and its workflows
 * subfolder and initializes the database; registerProject then lists the result.
 * addExistingProject and initializeProjectInPlace list folders the user already owns instead.
 * Deletion holds a project guard and a database guard around the injected deletion action and
 * folder removal, and releases both before reporting the outcome.
 */
package com.quameren.desktop.data.workflow

import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.sql.DriverManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Implementation of project repository using database manager
 */
@Suppress("LongParameterList")
class ProjectRepositoryImpl(
    private val preferences: SettingsRepository,
    private val databaseManager: ProjectDatabaseManager,
    private val projectGuardFactory: (Project) -> AutoCloseable,
    private val deletionAction: suspend (Project) -> Unit,
) : ProjectRepository {

    private val logger = KotlinLogging.logger {}
    /**
     * Every lookup reads this value, and every change assigns a whole new list rather than
     * mutating the old one, so observers always receive a fresh list.
     */
    private val projectsState = MutableStateFlow<List<Project>>(emptyList())
    /**
     * ignoreUnknownKeys lets stored entries that carry extra fields still decode instead of making
     * loadProjects fail; prettyPrint only affects the layout of the stored text.
     */
    private val json =
        Json {
            prettyPrint = true
            ignoreUnknownKeys = true
        }

    /**
     * Runs during construction, so lookups and observers see the stored list before any other
     * call.
     */
    init {
        loadProjects()
    }

    override fun observeProjects(): Flow<List<Project>> = projectsState.asStateFlow()

    override fun findProjectById(id: String): Project? = projectsState.value.find { it.id == id }

    override fun getCurrentProject(): Project? {
        // An empty id, which is also the default when the key is absent, means no current project;
        // an id that is stored but no longer listed also gives null.
        val id = preferences.getString(CURRENT_PROJECT_KEY, "")
        return if (id.isNotEmpty()) findProjectById(id) else null
    }

    override suspend fun openProject(id: String) {
        // An unknown id returns silently and leaves the settings untouched.
        val project = findProjectById(id) ?: return
        // lastOpenedAt is set here; touchProject then also stamps updatedAt and saves the list
        // before the id becomes current.
        touchProject(project.copy(lastOpenedAt = System.currentTimeMillis()))
        preferences.putString(CURRENT_PROJECT_KEY, id)
    }

    override suspend fun clearCurrentProject() {
        preferences.remove(CURRENT_PROJECT_KEY)
    }

    override suspend fun createProject(
        name: String,
        folderPath: String,
    ): Result<Project> =
        createProjectInDirectory(name, folderPath).mapCatching { project -> registerProject(project).getOrThrow() }

    override suspend fun createProjectInDirectory(
        name: String,
        parentPath: String,
    ): Result<Project> =
        runCatching {
            // validateName returns a message for a rejected name, or null otherwise; a message
            // becomes an InvalidProjectNameException.
            DestinationValidator.validateName(name)?.let { throw InvalidProjectNameException(it) }

            // The user-chosen parent folder must not be a regular file —
            // clean failure instead of a raw IO stack trace.
            val parent = File(parentPath).canonicalFile
            require(!parent.exists() || parent.isDirectory) {
                "\"${parent.absolutePath}\" is a file, not a folder. Choose a folder for the project."
            }
            // Ensure the parent exists — creates it (and ancestors) if the user
            // typed a path that doesn't exist yet, instead of a raw NoSuchFile.
            if (!parent.exists()) {
                ensureDirectory(parent)
            }

            // Canonicalizing resolves segments such as "..", so a name like "../x" points at a
            // sibling of parent, and ensureInsideParent rejects it.
            val folder = File(parent, name).canonicalFile
            ensureInsideParent(folder, parent)
            // Any existing folder is refused, even an empty one.
            if (folder.exists()) throw ProjectFolderExistsException(folder)
            ensureDirectory(folder)
            val project = Project(name = name, folderPath = folder.absolutePath)
            // If creating workflows or the database fails, the new folder is removed; a failed
            // removal is swallowed and the original error is rethrown.
            try {
                ensureDirectory(File(folder, "workflows"))
                initializeDatabase(project)
            } catch (e: Exception) {
                runCatching { folder.deleteRecursively() }
                throw e
            }
            logger.info { "Created project folder: $name at ${folder.absolutePath}" }
            // Returned without being listed; registering it is up to the caller.
            project
        }

    override suspend fun registerProject(project: Project): Result<Project> =
        runCatching {
            // An id that is already listed returns the listed instance unchanged, so repeated
            // calls add nothing.
            projectsState.value.find { it.id == project.id }?.let { return@runCatching it }
            val projectFolder = File(project.folderPath).canonicalFile
            require(File(projectFolder, "project.db").isFile) {
                "The project folder has no project database: ${projectFolder.absolutePath}"
            }
            // Canonical paths are compared so that different spellings of one folder count as
            // duplicates; an entry whose path cannot be canonicalized counts as different.
            val duplicateByFolder =
                projectsState.value.any { candidate ->
                    runCatching { File(candidate.folderPath).canonicalFile == projectFolder }.getOrDefault(false)
                }
            check(!duplicateByFolder) {
                "Another listed project already uses ${projectFolder.absolutePath}."
            }
            val newList = projectsState.value + project
            // Persisting before publishing means a failing write leaves the in-memory list
            // unchanged.
            preferences.putString(K, json.encodeToString(newList))
            projectsState.value = newList
            logger.info { "Registered project: ${project.name} at ${project.folderPath}" }
            project
        }

    override suspend fun getOrCreateSampleProject(): Result<Project> {
        // The match is by name only, so any listed project named SampleProject is returned without
        // checking its folder.
        projectsState.value.find { it.name == "SampleProject" }?.let {
            logger.info { "Sample project already exists" }
            return Result.success(it)
        }

        // The location depends on the process working directory.
        val tempDir = File(System.getProperty("user.dir"), "temp_projects")
        val tempPath = tempDir.absolutePath
        // Create parent directory if it doesn't exist
        if (!tempDir.exists()) {
            tempDir.mkdirs()
            logger.info { "Created parent directory: $tempPath" }
        }

        // openProject runs only on success and makes the new sample the current project.
        return createProject("SampleProject", tempPath).onSuccess { project ->
            openProject(project.id)
            logger.info { "Sample project created and set as current: ${project.folderPath}" }
        }.onFailure { e ->
            logger.error(e) { "Failed to create sample project" }
        }
    }

    override suspend fun deleteProject(id: String): Result<Unit> =
        runCatching {
            val project = findProjectById(id) ?: throw IllegalArgumentException("Project not found: $id")
            // The project guard is acquired first; if acquiring the database guard throws, the
            // project guard is closed before rethrowing.
            val projectGuard = projectGuardFactory(project)
            val databaseGuard =
                try {
                    databaseManager.acquireDeletionGuard(project)
                } catch (exception: Throwable) {
                    projectGuard.close()
                    throw exception
                }
            // Failures here are captured rather than thrown so that both guards are released
            // first; the captured outcome is rethrown at the end.
            val deletionResult =
                runCatching {
                    // Runs before any folder removal, so if it throws, nothing is deleted or
                    // delisted.
                    deletionAction(project)
                    if (project.userOwnedFolder) {
                        logger.info {
                            "Delisting user-owned project '${project.name}'; leaving ${project.folderPath} on disk"
                        }
                    } else {
                        // The folder is validated first, and a validation failure aborts before
                        // the listing changes.
                        validateDeletableFolder(project).deleteRecursively()
                    }
                    // This is read before the list changes, so the current key is cleared only
                    // when it pointed at the deleted id.
                    val wasCurrent = preferences.getString(CURRENT_PROJECT_KEY, "") == id
                    projectsState.value = projectsState.value.filter { it.id != id }
                    saveProjects()
                    if (wasCurrent) preferences.remove(CURRENT_PROJECT_KEY)
                    logger.info { "Deleted project: ${project.name}" }
                }
            // Guards are released in reverse order of acquisition. A release error is logged
            // rather than thrown, so it neither stops the other guard from closing nor hides the
            // deletion result.
            runCatching { databaseGuard.close() }.onFailure { releaseError ->
                logger.error(releaseError) { "Failed to release database deletion guard for '$id'" }
            }
            runCatching { projectGuard.close() }.onFailure { releaseError ->
                logger.error(releaseError) { "Failed to release project deletion guard for '$id'" }
            }
            deletionResult.getOrThrow()
        }

    override suspend fun addExistingProject(path: String): Result<Project> =
        runCatching {
            val projectFolder = File(path).canonicalFile
            require(projectFolder.exists() && projectFolder.isDirectory) {
                "Selected path is not a valid directory: $path"
            }

            val databaseFile = File(projectFolder, "project.db")
            // A zero-length database file is treated the same as a missing one.
            if (!databaseFile.exists() || databaseFile.length() == 0L) {
                throw MissingProjectDatabaseException(projectFolder.absolutePath)
            }

            if (!hasWorkflowSchema(databaseFile)) {
                throw InvalidProjectDatabaseException()
            }

            // An already-listed folder is returned as is instead of being added twice.
            val alreadyListed =
                projectsState.value.firstOrNull { existing ->
                    runCatching { File(existing.folderPath).canonicalFile == projectFolder }.getOrDefault(false)
                }
            if (alreadyListed != null) {
                logger.info { "Project already exists in list: ${alreadyListed.name}" }
                return@runCatching alreadyListed
            }

            // The name comes from the folder, and createdAt takes the database file's modification
            // time. userOwnedFolder set to true makes deleteProject only delist the project.
            val project =
                Project(
                    name = projectFolder.name,
                    folderPath = projectFolder.absolutePath,
                    createdAt = databaseFile.lastModified(),
                    updatedAt = System.currentTimeMillis(),
                    userOwnedFolder = true,
                )

            // Here the state is published first and then persisted.
            projectsState.value += project
            saveProjects()

            logger.info { "Added existing project: ${project.name} at ${project.folderPath}" }
            project
        }

    override suspend fun initializeProjectInPlace(path: String): Result<Project> =
        runCatching {
            val selected = File(path).canonicalFile
            require(selected.exists() && selected.isDirectory) {
                "Selected path is not a valid directory: $path"
            }
            // A non-empty project.db means the folder is already a project; an empty file is
            // treated as absent and is initialized over.
            check(!File(selected, "project.db").exists() || File(selected, "project.db").length() <= 0) {
                "Folder is already an Ipek project: ${selected.absolutePath}"
            }

            // The filesystem root and the home folder are refused, both compared after
            // canonicalization.
            require(selected != selected.toPath().root?.toFile()?.canonicalFile) {
                "Cannot create a project at the filesystem root"
            }
            require(selected != File(System.getProperty("user.home")).canonicalFile) {
                "Cannot create a project in your home folder — pick a subfolder"
            }

            // A project already listed for this folder only needs its database recreated.
            val existing =
                projectsState.value.firstOrNull { project ->
                    runCatching { File(project.folderPath).canonicalFile == selected }.getOrDefault(false)
                }
            // For a folder that is already listed, only the database is rebuilt, and the workflows
            // checks below are skipped.
            if (existing != null) {
                initializeDatabase(existing)
                logger.info { "Recreated missing project.db for listed project at ${selected.absolutePath}" }
                return@runCatching existing
            }

            val workflowsFolder = File(selected, "workflows")
            // If the link check itself throws, the path is treated as not being a link.
            check(!runCatching { Files.isSymbolicLink(workflowsFolder.toPath()) }.getOrDefault(false)) {
                "This folder contains a symbolic link named 'workflows'. Ipek needs a real folder there — remove the link and try again."
            }
            check(!workflowsFolder.exists() || workflowsFolder.isDirectory) {
                "This folder contains a file named 'workflows', which Ipek needs as a folder. Rename that file and try again."
            }
            // Together with the two checks above, this allows workflows to be absent or an empty
            // directory; a directory holding even one entry is refused.
            check(!workflowsFolder.isDirectory || workflowsFolder.listFiles().orEmpty().isEmpty()) {
                "This folder already contains a 'workflows' folder with files in it. Ipek uses 'workflows' for its own run data — rename yours and try again."
            }
            ensureDirectory(workflowsFolder)

            val project =
                Project(
                    name = selected.name,
                    folderPath = selected.absolutePath,
                    userOwnedFolder = true,
                )
            // The database is initialized before the project is listed, so a failure here leaves
            // the list unchanged.
            initializeDatabase(project)

            projectsState.value += project
            saveProjects()
            logger.info { "Initialized project in place at ${selected.absolutePath}" }
            project
        }

    override fun countWorkflows2(id: String): Int {
        val project = findProjectById(id) ?: return 0
        val databaseFile = File(project.folderPath, "project.db")
        // Unknown ids, missing or empty database files, and any failure while opening or querying
        // the database all give 0; failures are logged.
        return if (!databaseFile.exists() || databaseFile.length() == 0L) {
            0
        } else {
            try {
                databaseManager
                    .acquireExisting(project)
                    .use {
                        it.database.schemaQueries
                            .countWorkflows()
                            .executeAsOne()
                            .toInt()
                    }
            } catch (e: Exception) {
                logger.error(e) { "Failed to get workflow count for project $id" }
                0
            }
        }
    }

    private fun hasWorkflowSchema(databaseFile: File): Boolean =
        runCatching {
            DriverManager.getConnection("jdbc:sqlite:${databaseFile.absolutePath}").use { connection ->
                val columns = linkedSetOf<String>()
                connection.createStatement().use { statement ->
                    statement.executeQuery("PRAGMA table_info(Workflow)").use { result ->
                        while (result.next()) {
                            columns += result.getString("name")
                        }
                    }
                }
                columns.containsAll(setOf("id", "name", "createdAt", "updatedAt"))
            }
        }.getOrDefault(false)

    private fun initializeDatabase(project: Project) {
        databaseManager.initialize(project)
        logger.info { "Initialized database at ${project.databasePath}" }
    }

    /**
     * createDirectories also creates missing ancestors and accepts an existing directory.
     * AccessDeniedException must be caught before its supertype IOException. Permission errors
     * name the nearest existing ancestor, and other IO errors name the target folder.
     */
    private fun ensureDirectory(folder: File) {
        try {
            Files.createDirectories(folder.toPath())
        } catch (e: AccessDeniedException) {
            throw FolderPermissionException(nearestExistingAncestor(folder), e)
        } catch (e: SecurityException) {
            throw FolderPermissionException(nearestExistingAncestor(folder), e)
        } catch (e: IOException) {
            throw FolderCreationException(folder, e)
        }
    }

    /**
     * Walks upward from the parent: for /a/b/c where only /a exists, it returns /a. If no ancestor
     * exists, the folder itself is returned.
     */
    private fun nearestExistingAncestor(folder: File): File {
        var candidate: File? = folder.parentFile
        while (candidate != null && !candidate.exists()) {
            candidate = candidate.parentFile
        }
        return candidate ?: folder
    }

    private fun ensureInsideParent(
        folder: File,
        parent: File,
    ) {
        // Path.startsWith compares whole name elements, so /p/abc is not counted as inside /p/ab.
        require(folder.toPath().startsWith(parent.toPath())) { "Project folder must stay inside selected parent folder" }
    }

    private fun validateDeletableFolder(project: Project): File {
        val folder = File(project.folderPath).canonicalFile
        require(folder.exists() && folder.isDirectory) { "Project folder is not a valid directory: ${project.folderPath}" }
        require(folder != folder.toPath().root?.toFile()?.canonicalFile) { "Refusing to delete filesystem root" }
        require(folder != File(System.getProperty("user.home")).canonicalFile) { "Refusing to delete user home directory" }
        // Canonicalizing follows a symlinked project.db, so a marker that links outside the folder
        // fails the parent check.
        val marker = File(folder, "project.db").canonicalFile
        require(marker.parentFile == folder && marker.exists()) {
            "Refusing to delete folder without a project.db marker: ${folder.absolutePath}"
        }
        return folder
    }

    /**
     * An id that is not in the list leaves it unchanged, but the list is still saved.
     */
    suspend fun touchProject(project: Project) {
        val touched = project.copy(updatedAt = System.currentTimeMillis())
        val newList =
            projectsState.value.map {
                if (it.id == touched.id) touched else it
            }
        projectsState.value = newList
        saveProjects()
    }

    private suspend fun saveProjects() {
        val projects = projectsState.value
        val serialized = json.encodeToString(projects)
        // The whole list is rewritten under K on each call.
        preferences.putString(K, serialized)
    }

    private fun loadProjects() {
        // A missing key defaults to an empty JSON array. Unparseable text is logged and replaced
        // in memory by an empty list, which the next save writes over the stored text.
        val serialized = preferences.getString(K, "[]")
        try {
            val loadedProjects = json.decodeFromString<List<Project>>(serialized)
            projectsState.value = loadedProjects
            logger.info { "Loaded ${loadedProjects.size} projects" }
        } catch (e: Exception) {
            logger.error(e) { "Failed to parse projects" }
            projectsState.value = emptyList()
        }
    }

    companion object {
        /**
         * The settings key that holds the JSON project list; CURRENT_PROJECT_KEY holds only the
         * current id.
         */
        private const val K = "projects"
        private const val CURRENT_PROJECT_KEY = "currentProject"
    }
}
