package com.quameren.desktop.ui.screens.projects

import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.preferences.PreferenceStore
import com.quameren.desktop.domain.usecases.plugincleanup.PluginCleanupUseCase
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalCoroutinesApi::class)
class ProjectListViewModelTest {
    private val parent: File = Files.createTempDirectory("ipek-project-list").toFile()
    private val managers = mutableListOf<ProjectDatabaseManager>()
    private val main = Executors.newSingleThreadExecutor()

    @BeforeTest
    fun setUp() {
        Dispatchers.setMain(main.asCoroutineDispatcher())
    }

    @AfterTest
    fun tearDown() {
        Dispatchers.resetMain()
        main.shutdownNow()
        managers.forEach { it.closeAll() }
        parent.deleteRecursively()
    }

    private fun repository(): ProjectRepositoryImpl {
        val manager = ProjectDatabaseManager().also(managers::add)
        return ProjectRepositoryImpl(
            preferences = SettingsPreferenceStore(PropertiesSettings(Properties())),
            databaseManager = manager,
            projectGuardFactory = { AutoCloseable {} },
            deletionAction = {},
        )
    }

    private class MapPreferences : PreferenceStore {
        val values = HashMap<String, Any>()
        override fun getString(key: String, default: String) = values[key] as? String ?: default
        override fun putString(key: String, value: String) { values[key] = value }
        override fun getStringOrNull(key: String) = values[key] as? String
        override fun getInt(key: String, default: Int) = values[key] as? Int ?: default
        override fun putInt(key: String, value: Int) { values[key] = value }
        override fun getBoolean(key: String, default: Boolean) = values[key] as? Boolean ?: default
        override fun putBoolean(key: String, value: Boolean) { values[key] = value }
        override fun contains(key: String) = key in values
        override fun remove(key: String) { values.remove(key) }
        override fun clear() = values.clear()
    }

    private fun awaitState(viewModel: ProjectListViewModel, condition: (ProjectListState) -> Boolean): ProjectListState =
        runBlocking {
            withTimeout(15_000) {
                while (!condition(viewModel.state.value)) delay(20)
                viewModel.state.value
            }
        }

    @Test
    fun `a project is created, highlighted, opened and deleted from the list`() {
        val repository = repository()
        val viewModel = ProjectListViewModel(repository, PluginCleanupUseCase(MapPreferences()))
        awaitState(viewModel) { !it.isBusy }

        viewModel.openCreateDialog()
        viewModel.onProjectNameChanged("Alpha")
        viewModel.onProjectPathChanged(parent.absolutePath)
        assertNull(viewModel.state.value.nameError)
        assertNull(viewModel.state.value.pathError)
        viewModel.submitCreateProject()

        val created = awaitState(viewModel) { it.highlightedProjectId != null }
        val project = created.projects.single()
        assertEquals("Alpha", project.name)
        assertEquals(project.id, created.highlightedProjectId)
        assertFalse(created.isCreateDialogOpen)
        assertTrue(File(project.folderPath, "project.db").isFile)

        viewModel.onProjectSelected(project.id)
        awaitState(viewModel) { it.selectedProjectId == project.id }
        assertEquals(project.id, repository.getCurrentProject()?.id)

        viewModel.deleteProject(project.id)
        val deleted = awaitState(viewModel) { it.projects.isEmpty() && !it.isBusy }
        assertNull(deleted.selectedProjectId)
    }

    @Test
    fun `invalid names and a busy screen are refused before anything is created`() {
        val repository = repository()
        val viewModel = ProjectListViewModel(repository, PluginCleanupUseCase(MapPreferences()))
        awaitState(viewModel) { !it.isBusy }

        viewModel.onProjectNameChanged("CON")
        assertNotNull(viewModel.state.value.nameError)
        viewModel.onProjectPathChanged("relative/folder")
        assertEquals("Project location must be a full path", viewModel.state.value.pathError)

        viewModel.onProjectNameChanged("   ")
        viewModel.onProjectPathChanged(parent.absolutePath)
        viewModel.submitCreateProject()
        assertEquals("Project name cannot be empty", viewModel.state.value.error)
        viewModel.clearError()
        assertNull(viewModel.state.value.error)

        viewModel.onProjectNameChanged("a|b")
        viewModel.submitCreateProject()
        assertNotNull(viewModel.state.value.nameError)
        Thread.sleep(200)
        assertTrue(viewModel.state.value.projects.isEmpty())
    }

    @Test
    fun `a folder without a project database is offered for in-place init and then opened`() {
        val repository = repository()
        val viewModel = ProjectListViewModel(repository, PluginCleanupUseCase(MapPreferences()))
        awaitState(viewModel) { !it.isBusy }
        val notes = File(parent, "notes").apply { mkdirs() }
        File(notes, "readme.txt").writeText("kept")

        viewModel.addExistingProjectFromPath(notes.absolutePath)
        val offered = awaitState(viewModel) { it.pendingInPlaceInitPath != null }
        assertNull(offered.error)
        assertTrue(offered.projects.isEmpty())

        viewModel.initializeProjectHere()
        val initialized = awaitState(viewModel) { it.projects.isNotEmpty() && it.selectedProjectId != null }
        val project = initialized.projects.single()
        assertNull(initialized.pendingInPlaceInitPath)
        assertEquals(project.id, initialized.selectedProjectId)
        assertEquals(project.id, repository.getCurrentProject()?.id)
        assertEquals("kept", File(project.folderPath, "readme.txt").readText())

        // Dismissing leaves nothing pending, so a later init request does nothing.
        viewModel.addExistingProjectFromPath(File(parent, "missing").absolutePath)
        val failed = awaitState(viewModel) { it.error != null }
        assertTrue(failed.error!!.startsWith("Failed to add project"))
        viewModel.dismissInPlaceInitOffer()
        viewModel.initializeProjectHere()
        assertEquals(1, awaitState(viewModel) { !it.isBusy }.projects.size)
    }

    @Test
    fun `cleanup stops at a failed step and keeps the app open, a full cleanup exits`() {
        val exits = mutableListOf<Int>()
        val preferences = MapPreferences().apply { putString("kept", "value") }
        val plugins = File(parent, "app").apply { mkdirs() }
        val failing = PluginCleanupUseCase(
            settings = preferences,
            pluginUnload = { error("plugins still in use") },
            pluginsDirProvider = { plugins },
        )
        val viewModel = ProjectListViewModel(repository(), failing, exitHandler = { exits += it })
        awaitState(viewModel) { !it.isBusy }

        viewModel.showCleanupDialog()
        viewModel.setCleanupInstalledPlugins(true)
        viewModel.executeCleanup()
        val failed = awaitState(viewModel) { it.error != null }
        assertEquals("Cleanup failed: plugins still in use", failed.error)
        assertFalse(failed.isCleaning)
        // The settings step ran before the failing one and is not undone.
        assertFalse(preferences.contains("kept"))
        assertTrue(exits.isEmpty())

        val sources = File(plugins, "worker-sources/demo").apply { mkdirs() }
        val working = PluginCleanupUseCase(settings = preferences, pluginsDirProvider = { plugins })
        val second = ProjectListViewModel(repository(), working, exitHandler = { exits += it })
        awaitState(second) { !it.isBusy }
        second.showCleanupDialog()
        second.setCleanupPluginSources(true)
        second.executeCleanup()
        runBlocking { withTimeout(15_000) { while (exits.isEmpty()) delay(50) } }
        assertEquals(listOf(0), exits)
        assertFalse(sources.exists())
    }
}
