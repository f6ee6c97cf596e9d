package com.quameren.desktop.data.workflow

import com.quameren.desktop.database.ProjectDatabaseManager
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class ProjectRepositoryImplTest {
    private val parent: File = Files.createTempDirectory("ipek-projects").toFile()
    private val managers = mutableListOf<ProjectDatabaseManager>()

    @AfterTest
    fun cleanUp() {
        managers.forEach { it.closeAll() }
        parent.deleteRecursively()
    }

    private fun repository(settings: Properties): ProjectRepositoryImpl {
        val manager = ProjectDatabaseManager().also(managers::add)
        return ProjectRepositoryImpl(
            preferences = SettingsPreferenceStore(PropertiesSettings(settings)),
            databaseManager = manager,
            projectGuardFactory = { AutoCloseable {} },
            deletionAction = {},
        )
    }

    @Test
    fun `a created project is listed, current and openable again after a restart`() = runBlocking<Unit> {
        val settings = Properties()
        val first = repository(settings)
        val created = first.createProject("Alpha", parent.absolutePath).getOrThrow()
        first.openProject(created.id)

        val folder = File(parent, "Alpha").canonicalFile
        assertEquals(folder.absolutePath, created.folderPath)
        assertTrue(File(folder, "project.db").length() > 0)
        assertTrue(File(folder, "workflows").isDirectory)

        // A new repository on the same settings stands for the next start of the app.
        val reopened = repository(settings)
        val listed = reopened.observeProjects().first().single()
        assertEquals(created.id, listed.id)
        assertEquals("Alpha", listed.name)
        assertEquals(created.folderPath, listed.folderPath)
        assertEquals(created.id, reopened.getCurrentProject()?.id)
        assertEquals(0, reopened.countWorkflows2(created.id))

        // The folder alone is enough to bring the project into another app's list.
        val elsewhere = repository(Properties())
        val added = elsewhere.addExistingProject(folder.absolutePath).getOrThrow()
        assertEquals(folder.absolutePath, added.folderPath)
        assertTrue(added.userOwnedFolder)

        reopened.deleteProject(created.id).getOrThrow()
        assertFalse(folder.exists())
        assertTrue(reopened.observeProjects().first().isEmpty())
        assertNull(reopened.getCurrentProject())
    }

    @Test
    fun `bad names, taken folders and folders without a project database are refused`() = runBlocking<Unit> {
        val repository = repository(Properties())

        assertIs<InvalidProjectNameException>(repository.createProject("../escape", parent.absolutePath).exceptionOrNull())
        assertIs<InvalidProjectNameException>(repository.createProject("  ", parent.absolutePath).exceptionOrNull())

        File(parent, "Taken").mkdirs()
        assertIs<ProjectFolderExistsException>(repository.createProject("Taken", parent.absolutePath).exceptionOrNull())

        assertIs<MissingProjectDatabaseException>(
            repository.addExistingProject(File(parent, "Taken").absolutePath).exceptionOrNull(),
        )
        assertTrue(repository.observeProjects().first().isEmpty())
        assertTrue(File(parent, "Taken").isDirectory)
    }

    @Test
    fun `deleting a project added from an existing folder only delists it`() = runBlocking<Unit> {
        val creator = repository(Properties())
        val created = creator.createProject("Kept", parent.absolutePath).getOrThrow()
        creator.deleteProject(created.id).getOrThrow()
        assertFalse(File(created.folderPath).exists())

        val made = repository(Properties()).createProject("Owned", parent.absolutePath).getOrThrow()
        val other = repository(Properties())
        val added = other.addExistingProject(made.folderPath).getOrThrow()
        // Adding the same folder twice keeps one entry.
        assertEquals(added.id, other.addExistingProject(made.folderPath).getOrThrow().id)

        other.deleteProject(added.id).getOrThrow()
        assertTrue(File(made.folderPath, "project.db").isFile)
        assertTrue(other.observeProjects().first().isEmpty())
    }

    @Test
    fun `a folder is made a project in place unless it already uses the workflows folder`() = runBlocking<Unit> {
        val repository = repository(Properties())
        val notes = File(parent, "Notes").apply { mkdirs() }
        File(notes, "readme.txt").writeText("kept")

        val project = repository.initializeProjectInPlace(notes.absolutePath).getOrThrow()
        assertTrue(project.userOwnedFolder)
        assertTrue(File(notes, "project.db").length() > 0)
        assertEquals("kept", File(notes, "readme.txt").readText())
        assertEquals(listOf(project.id), repository.observeProjects().first().map { it.id })
        // A folder that already is a project is not initialised again.
        assertTrue(repository.initializeProjectInPlace(notes.absolutePath).isFailure)

        val busy = File(parent, "Busy/workflows").apply { mkdirs() }
        File(busy, "mine.txt").writeText("user data")
        assertTrue(repository.initializeProjectInPlace(busy.parentFile.absolutePath).isFailure)
        assertFalse(File(busy.parentFile, "project.db").exists())
    }
}
