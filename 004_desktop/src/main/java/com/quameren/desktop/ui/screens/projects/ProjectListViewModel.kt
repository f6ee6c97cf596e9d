/*
 * Drives the project list screen: it holds one immutable ProjectListState in a StateFlow, changes
 * it only through copy-based updates, and exposes it read-only for the UI to observe. A collector
 * started at construction mirrors the repository's project list into that state. User actions
 * (create, open, add an existing folder, set up a folder in place, delete, plugin cleanup) check
 * their input, call the repository or cleanup use case in viewModelScope, and fold each Result
 * back into state. A new or added project is highlighted through a pending id that is applied only
 * once the observed list contains it. Most actions also send analytics events, and the folder
 * pickers are modal Swing dialogs.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.data.workflow.DestinationValidator
import com.quameren.desktop.data.workflow.MissingProjectDatabaseException
import com.quameren.desktop.data.workflow.ProjectLocation
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.usecases.plugincleanup.PluginCleanupUseCase
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The analytics tracker and exit handler default to no-op objects, so the view model can be built
 * with only a repository and a cleanup use case. It is internal rather than private, so other code
 * in the module can read it.
 */
class ProjectListViewModel(
    private val repository: ProjectRepository,
    private val cleanupUseCase: PluginCleanupUseCase,
    internal val analytics: AnalyticsTracker = NoopAnalytics,
    private val exitHandler: AppExitHandler = NoOpAppExitHandler()
) : ViewModel() {

    /**
     * The logger takes its name from the enclosing class, so log lines from this view model carry
     * its name.
     */
    private val logger = KotlinLogging.logger {}
    /**
     * Single source of truth for the screen. Each change goes through update with copy, so a
     * reader of state always sees a whole snapshot and never a half-applied change.
     */
    private val mutableState = MutableStateFlow(ProjectListState())
    /**
     * Read-only view for the UI; only this class can write through mutableState.
     */
    val state = mutableState.asStateFlow()

    /**
     * Id of a project that should be highlighted once it shows up in the observed list. It stays
     * set across list emissions until that id appears, then it is cleared.
     */
    private var pendingSelectionId: String? = null
    /**
     * Loading starts as soon as the view model exists, so the first state the UI sees already has
     * isBusy set while the repository's first emission is pending.
     */
    init {
        loadProjects()
    }

    /**
     * Moves pendingSelectionId into highlightedProjectId only when the current list holds that id.
     * If creation finishes before the repository emits the new list, the id waits and the next
     * emission from loadProjects calls this again. Example: the pending id is "p7" and the list
     * holds only "p1" and "p2", so nothing changes. When a later emission adds "p7", the highlight
     * is set and the pending id is cleared.
     */
    private fun syncPendingSelection() {
        val id = pendingSelectionId ?: return
        val ids = mutableState.value.projects.map { it.id }
        if (id !in ids) return
        pendingSelectionId = null
        mutableState.update { it.copy(highlightedProjectId = id) }
    }

    /**
     * Collects the repository flow for the life of viewModelScope, so this coroutine stays
     * suspended in collect and reacts to each later insert, delete or rename.
     */
    private fun loadProjects() {
        viewModelScope.launch {
            mutableState.update { it.copy(isBusy = true) }
            // Local to this collector; true only until the first emission has been handled.
            var initialLoad = true
            repository.observeProjects().collect { projectList ->
                logger.info { "Loaded ${projectList.size} projects from database" }

                // Each emission replaces the whole list rather than merging into it. Only the first
                // emission ends the initial loading state.
                mutableState.update {
                    // Later emissions keep the current isBusy, so a create, delete or add that set
                    // isBusy is not cleared just because the list refreshed in the middle of it.
                    it.copy(projects = projectList, isBusy = if (initialLoad) false else it.isBusy)
                }
                initialLoad = false
                // Called after the list has been replaced, so a pending id can match a project
                // that arrived in this same emission.
                syncPendingSelection()
            }
        }
    }

    /**
     * Opens the create dialog with an empty name and cleared errors, but keeps whatever
     * destinationPath the state already has.
     */
    fun openCreateDialog() {
        analytics.track(
            AnalyticsEvent.DIALOG_OPENED,
            mapOf(
                AnalyticsKey.DIALOG_ID to "create_project",
                AnalyticsKey.SCREEN to "project_list",
                AnalyticsKey.TRIGGER to "show_create_project_dialog"
            )
        )
        // The analytics event is sent before this update, so the open is recorded even though the
        // state change follows it.
        mutableState.update {
            it.copy(
                isCreateDialogOpen = true,
                newProjectName = "",
                nameError = null,
                error = null
            )
        }
        // Re-validate the current destination path.
        onProjectPathChanged(mutableState.value.destinationPath)
    }

    /**
     * Closing throws away the typed name and resets the destination to the value from
     * defaultExportPath(), so the next open starts from that default and not from the last path
     * typed.
     */
    fun closeCreateDialog() {
        analytics.track(
            AnalyticsEvent.DIALOG_CLOSED,
            mapOf(
                AnalyticsKey.DIALOG_ID to "create_project",
                AnalyticsKey.SCREEN to "project_list",
                AnalyticsKey.CLOSE_REASON to "dismissed"
            )
        )
        // All three error fields are cleared together, so no stale message shows the next time the
        // dialog opens.
        mutableState.update {
            it.copy(
                isCreateDialogOpen = false,
                newProjectName = "",
                destinationPath = defaultExportPath(),
                nameError = null,
                pathError = null,
                error = null
            )
        }
    }

    /**
     * Checks the trimmed name while typing, but stores the raw text so the field shows exactly
     * what the user typed.
     */
    fun onProjectNameChanged(name: String) {
        // Blank input becomes null, so no name error shows while the field is empty or only
        // spaces. For example, "  " gives null and nameError stays null. The empty case is
        // reported only on submit.
        val name1 = name.trim().takeIf(String::isNotEmpty)
        // DestinationValidator.validateName returns an error message or null, so a null here means
        // the name passed, or the field was blank.
        val synchronouslyValidName = name1?.let(DestinationValidator::validateName)
        // Any general error is also cleared, so an old submit failure goes away once the user
        // edits the name.
        mutableState.update {
            it.copy(
                newProjectName = name,
                nameError = synchronouslyValidName,
                error = null
            )
        }
    }

    /**
     * Runs for each edit to the path field and also when the create dialog opens, so pathError
     * always matches the path currently shown.
     */
    fun onProjectPathChanged(path: String) {
        // The safe cast turns each non-Problem result of fromPath into null, so location is
        // non-null only when the path was rejected.
        val location = ProjectLocation.fromPath(path) as? ProjectLocation.Problem
        // The path is stored even when it is rejected, so the field keeps the user's text next to
        // the error message.
        mutableState.update {
            it.copy(
                destinationPath = path,
                pathError = location?.message,
                error = null
            )
        }
        // The warning and the analytics event are sent for each rejected change, so typing through
        // several bad paths in a row reports each one.
        if (location != null) {
            logger.warn { "Project location rejected (${location.reason}): ${location.message}" }
            analytics.track(
                AnalyticsEvent.ERROR_SHOWN,
                mapOf(
                    AnalyticsKey.SCREEN to "project_list",
                    AnalyticsKey.ERROR_CATEGORY to "project_location",
                    AnalyticsKey.REASON to location.reason,
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED to location.message
                )
            )
        }
    }

    /**
     * Checks again everything the live handlers checked, because the user can submit without the
     * fields having been checked in their final form. On success it hands the new project's id to
     * the pending-selection path.
     */
    fun submitCreateProject() {
        // A single snapshot is read once, so the name, path and busy flag checked below all come
        // from the same state.
        val currentState = mutableState.value
        val projectName = currentState.newProjectName.trim()
        val path = currentState.destinationPath.trim()
        // The click is recorded before the busy guard, so ignored clicks are counted too.
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID to "create_project_submit",
                AnalyticsKey.SCREEN to "project_list"
            )
        )

        // isBusy is also true during the first list load, a delete and an add, so submit is
        // ignored while any of those runs, not only during a create.
        if (currentState.isBusy) {
            logger.info { "Ignoring create_project_submit while a creation is in progress" }
            return
        }

        when {
            // The empty checks use the trimmed values, so a name of only spaces fails here with a
            // general error and not a nameError.
            projectName.isEmpty() -> {
                mutableState.update { it.copy(error = "Project name cannot be empty") }
                analytics.track(AnalyticsEvent.ERROR_SHOWN, mapOf(AnalyticsKey.SCREEN to "project_list", AnalyticsKey.ERROR_CATEGORY to "validation", AnalyticsKey.ERROR_MESSAGE_SANITIZED to "Project name cannot be empty"))
                return
            }
            // Reached only when the name is non-empty, because when takes the first matching
            // branch. An empty name and an empty path together report only the name.
            path.isEmpty() -> {
                mutableState.update { it.copy(error = "Project path cannot be empty") }
                analytics.track(AnalyticsEvent.ERROR_SHOWN, mapOf(AnalyticsKey.SCREEN to "project_list", AnalyticsKey.ERROR_CATEGORY to "validation", AnalyticsKey.ERROR_MESSAGE_SANITIZED to "Project path cannot be empty"))
                return
            }
        }

        // The same checks as the live handlers, repeated on the trimmed values, set the
        // field-level error and stop before the repository is called.
        val nameError = DestinationValidator.validateName(projectName)
        if (nameError != null) {
            mutableState.update { it.copy(nameError = nameError, error = null) }
            analytics.track(AnalyticsEvent.ERROR_SHOWN, mapOf(AnalyticsKey.SCREEN to "project_list", AnalyticsKey.ERROR_CATEGORY to "validation", AnalyticsKey.REASON to "project_name_invalid", AnalyticsKey.ERROR_MESSAGE_SANITIZED to nameError))
            return
        }
        // Only a ProjectLocation.Problem stops the submit; any other result of fromPath lets
        // creation go on.
        val rejectedLocation = ProjectLocation.fromPath(path) as? ProjectLocation.Problem
        if (rejectedLocation != null) {
            mutableState.update { it.copy(pathError = rejectedLocation.message, error = null) }
            analytics.track(
                AnalyticsEvent.ERROR_SHOWN,
                mapOf(
                    AnalyticsKey.SCREEN to "project_list",
                    AnalyticsKey.ERROR_CATEGORY to "project_location",
                    AnalyticsKey.REASON to rejectedLocation.reason,
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED to rejectedLocation.message
                )
            )
            // Returning here leaves isBusy false, so the user can correct the path and submit
            // again.
            return
        }

        // Set before launching, so a second click that arrives before the coroutine starts already
        // sees isBusy and is ignored by the guard above.
        mutableState.update { it.copy(isBusy = true) }

        // createProject returns a Result, and fold handles both outcomes without throwing.
        viewModelScope.launch {
            // The trimmed name and path are passed, so stray spaces never reach the repository.
            repository.createProject(projectName, path).fold(
                onSuccess = { project ->
                    pendingSelectionId = project.id
                    mutableState.update {
                        // destinationPath is kept on success, so the next project created in the
                        // same session starts from the folder just used.
                        it.copy(isCreateDialogOpen = false, newProjectName = "", isBusy = false)
                    }
                    syncPendingSelection()
                },
                onFailure = { error ->
                    logger.error(error) { "Failed to create project" }
                    mutableState.update {
                        // The exception message is put into the user-facing error. The dialog
                        // stays open with its input so the user can retry.
                        it.copy(error = "Failed to create project: ${error.message}", isBusy = false)
                    }
                }
            )
        }
    }
    /**
     * Opens the project through the repository and then asks for it to be highlighted. The
     * highlight waits in pendingSelectionId until the observed list contains the id.
     */
    fun selectProject(project: Project) {
        viewModelScope.launch {
            // Suspends until openProject returns; its result is not inspected, so the highlight is
            // requested whatever that call reports.
            repository.openProject(project.id)
            pendingSelectionId = project.id
            syncPendingSelection()
        }
    }

    /**
     * Unlike selectProject, this sets selectedProjectId and not the highlight, and it does so only
     * after openProject has returned.
     */
    fun onProjectSelected(projectId: String) {
        analytics.track(
            AnalyticsEvent.PROJECT_SELECTED,
            mapOf(
                AnalyticsKey.PROJECT_ID to projectId
            )
        )
        // The analytics event is sent at once, while the open and the state change happen later in
        // the coroutine.
        viewModelScope.launch {
            repository.openProject(projectId)
            mutableState.update { it.copy(selectedProjectId = projectId) }
            logger.info { "Selected project: $projectId" }
        }
    }

    /**
     * Deletes through the repository and relies on the observed flow to drop the project from the
     * list. This method only fixes up the selection and the busy flag.
     */
    fun deleteProject(projectId: String) {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID to "delete_project",
                AnalyticsKey.SCREEN to "project_list",
                AnalyticsKey.PROJECT_ID to projectId
            )
        )
        viewModelScope.launch {
            // Set inside the coroutine, so a submit that runs between the launch and this update
            // is not yet blocked by it.
            mutableState.update { it.copy(isBusy = true) }

            // The suspend call returns a Result; failures come back as values and do not throw out
            // of this coroutine.
            val deleteResult = repository.deleteProject(projectId)
            
            // Each branch resets isBusy itself, so the flag is cleared on both outcomes.
            deleteResult.fold(
                onSuccess = {
                    logger.info { "Deleted project: $projectId" }
                    analytics.track(
                        AnalyticsEvent.PROJECT_DELETED,
                        mapOf(
                            AnalyticsKey.PROJECT_ID to projectId
                        )
                    )
                    if (mutableState.value.selectedProjectId == projectId) {
                        // The selection is cleared only when it pointed at the deleted project;
                        // deleting another project leaves the current selection alone.
                        mutableState.update { it.copy(selectedProjectId = null) }
                    }
                    mutableState.update { it.copy(isBusy = false) }
                },
                onFailure = { error ->
                    logger.error(error) { "Failed to delete project" }
                    val errorProperties = mapOf(
                        AnalyticsKey.SCREEN to "project_list",
                        AnalyticsKey.ERROR_CATEGORY to "project_delete",
                        AnalyticsKey.ERROR_TYPE to error::class.simpleName,
                        AnalyticsKey.ERROR_MESSAGE_SANITIZED to error.message
                    )
                    analytics.track(AnalyticsEvent.ERROR_REPORTED, errorProperties)
                    analytics.track(error, errorProperties, AnalyticsEvent.ERROR_REPORTED)
                    mutableState.update { 
                        // The failure is sent twice, once as a plain event with properties and
                        // once with the throwable attached, before it is shown to the user.
                        it.copy(
                            error = "Failed to delete project: ${error.message}",
                            isBusy = false
                        )
                    }
                }
            )
        }
    }

    /**
     * Opens a modal Swing folder picker from the calling thread and blocks until the user closes
     * it. An approved real folder is then passed through onProjectPathChanged, so it is checked
     * exactly like typed input.
     */
    fun browseProjectPath() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID to "browse_project_path",
                AnalyticsKey.SCREEN to "project_list"
            )
        )

        // A new chooser is built for each call, so no picker state carries over between browses.
        val chooser = JFileChooser()
        // DIRECTORIES_ONLY limits the picker to folders, so the user cannot pick a file.
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        // The picker starts at the current destination path text.
        chooser.currentDirectory = File(mutableState.value.destinationPath)

        analytics.track(
            AnalyticsEvent.DIALOG_OPENED,
            mapOf(
                AnalyticsKey.DIALOG_ID to "project_path_picker",
                AnalyticsKey.SCREEN to "project_list"
            )
        )

        // showDialog returns APPROVE_OPTION only when the user confirms; cancelling, closing the
        // window or an error gives another value.
        val result = chooser.showDialog(null, "Select Folder")

        // Each outcome sends its own DIALOG_CLOSED reason, selected or cancelled, so the open and
        // close events pair up.
        if (result == JFileChooser.APPROVE_OPTION) {
            // Read only after approval.
            val selectedFile = chooser.selectedFile
            analytics.track(
                AnalyticsEvent.DIALOG_CLOSED,
                mapOf(
                    AnalyticsKey.DIALOG_ID to "project_path_picker",
                    AnalyticsKey.SCREEN to "project_list",
                    AnalyticsKey.CLOSE_REASON to "selected"
                )
            )
            // Only accept a selection that is a real filesystem folder; a missing or
            // virtual selection shows feedback instead.
            if (selectedFile == null || !chooser.fileSystemView.isFileSystem(selectedFile)) {
                // This message is not a ProjectLocation result. It is set straight into pathError
                // and replaces whatever that field held.
                val message =
                    "That item isn't a folder on your disk — open a drive or folder and pick one inside it"
                // destinationPath is left unchanged, so the field keeps its earlier value next to
                // this error.
                mutableState.update { it.copy(pathError = message, error = null) }
                // Tagged with the same project_location category as rejected typed paths, with its
                // own virtual_folder reason.
                analytics.track(
                    AnalyticsEvent.ERROR_SHOWN,
                    mapOf(
                        AnalyticsKey.SCREEN to "project_list",
                        AnalyticsKey.ERROR_CATEGORY to "project_location",
                        AnalyticsKey.REASON to "virtual_folder",
                        AnalyticsKey.ERROR_MESSAGE_SANITIZED to message
                    )
                )
                // Returning here skips onProjectPathChanged, so the rejected item never becomes
                // the destination.
                return
            }
            // The absolute path is passed, so the stored destination does not depend on the
            // process's working directory.
            onProjectPathChanged(selectedFile.absolutePath)
        } else {
            analytics.track(
                AnalyticsEvent.DIALOG_CLOSED,
                mapOf(
                    AnalyticsKey.DIALOG_ID to "project_path_picker",
                    AnalyticsKey.SCREEN to "project_list",
                    AnalyticsKey.CLOSE_REASON to "cancelled"
                )
            )
        }
    }

    /**
     * Lets the user pick a folder that should already hold a project and passes it to
     * addExistingProjectFromPath, which also handles a folder with no project database.
     */
    fun addExistingProject() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID to "add_existing_project",
                AnalyticsKey.SCREEN to "project_list"
            )
        )

        // Set up like browseProjectPath, except that it starts in the app's projects directory and
        // not at the current destination field.
        val chooser = JFileChooser()
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.dialogTitle = "Select Existing Project Folder"
        // AppPaths.projectsDirectory() decides where the picker first opens.
        chooser.currentDirectory = AppPaths.projectsDirectory()

        analytics.track(
            AnalyticsEvent.DIALOG_OPENED,
            mapOf(
                AnalyticsKey.DIALOG_ID to "existing_project_picker",
                AnalyticsKey.SCREEN to "project_list"
            )
        )

        // showOpenDialog blocks until the user closes the picker.
        val result = chooser.showOpenDialog(null)

        if (result == JFileChooser.APPROVE_OPTION) {
            // Turned into a string path here, so the path-based method below can also be called
            // directly with no picker.
            val selectedFolder = chooser.selectedFile.absolutePath
            analytics.track(
                AnalyticsEvent.DIALOG_CLOSED,
                mapOf(
                    AnalyticsKey.DIALOG_ID to "existing_project_picker",
                    AnalyticsKey.SCREEN to "project_list",
                    AnalyticsKey.CLOSE_REASON to "selected"
                )
            )
            // Called straight after the close event, so the analytics order is picker closed, then
            // add started.
            addExistingProjectFromPath(selectedFolder)
        } else {
            analytics.track(
                AnalyticsEvent.DIALOG_CLOSED,
                mapOf(
                    AnalyticsKey.DIALOG_ID to "existing_project_picker",
                    AnalyticsKey.SCREEN to "project_list",
                    AnalyticsKey.CLOSE_REASON to "cancelled"
                )
            )
        }
    }

    /**
     * Adds a folder as a project. On success the project is opened, selected and queued for
     * highlight. A MissingProjectDatabaseException is not shown as an error; it stores the folder
     * in pendingInPlaceInitPath, which initializeProjectHere or dismissInPlaceInitOffer consumes
     * later.
     */
    fun addExistingProjectFromPath(path: String) {
        analytics.track(
            AnalyticsEvent.PROJECT_EXISTING_ADD_STARTED,
            mapOf(
                AnalyticsKey.PROJECT_FOLDER_NAME to File(path).name
            )
        )
        // Only the folder's last path element is sent to analytics, not the full path.
        viewModelScope.launch {
            // A stale error is cleared when the add starts, so an earlier failure does not stay on
            // screen while this one runs.
            mutableState.update { it.copy(isBusy = true, error = null) }

            // The suspend call returns a Result, so each failure, including a missing database,
            // arrives as a value in onFailure.
            val addResult = repository.addExistingProject(path)

            // Both branches clear isBusy, and the in-place offer branch does too, so no outcome
            // leaves the screen locked.
            addResult.fold(
                onSuccess = { project ->
                    logger.info { "Added existing project: ${project.name}" }
                    analytics.track(
                        AnalyticsEvent.PROJECT_EXISTING_ADDED,
                        mapOf(
                            AnalyticsKey.PROJECT_ID to project.id,
                            AnalyticsKey.PROJECT_NAME to project.name
                        )
                    )
                    repository.openProject(project.id)
                    mutableState.update {
                        // The selection is set right away, while the highlight below waits until
                        // the observed list contains the new project.
                        it.copy(
                            selectedProjectId = project.id,
                            error = null,
                            isBusy = false
                        )
                    }
                    pendingSelectionId = project.id
                    syncPendingSelection()
                },
                onFailure = { error ->
                    if (error is MissingProjectDatabaseException) {
                        // error.path is the folder the exception reports, and it is the value
                        // saved for the offer below.
                        logger.info { "No Ipek project in ${error.path}; offering in-place init" }
                        // Two events record the same moment, the offer and the dialog opening, so
                        // either can be used for reporting.
                        analytics.track(
                            AnalyticsEvent.PROJECT_INPLACE_INIT_OFFERED,
                            mapOf(
                                AnalyticsKey.SCREEN to "project_list",
                                AnalyticsKey.PROJECT_FOLDER_NAME to File(error.path).name
                            )
                        )
                        // The dialog id here must match the one sent by initializeProjectHere and
                        // dismissInPlaceInitOffer so the open and close events pair up.
                        analytics.track(
                            AnalyticsEvent.DIALOG_OPENED,
                            mapOf(
                                AnalyticsKey.DIALOG_ID to "inplace_init_offer",
                                AnalyticsKey.SCREEN to "project_list"
                            )
                        )
                        // A non-null pendingInPlaceInitPath stands for an open offer; no error is
                        // set because a missing project database is treated as an expected case.
                        mutableState.update {
                            it.copy(
                                pendingInPlaceInitPath = error.path,
                                isBusy = false,
                                error = null
                            )
                        }
                    } else {
                        // Each failure other than a missing database ends up here.
                        logger.error(error) { "Failed to add existing project" }
                        // The error class name and message go to analytics, and the throwable
                        // itself is sent as well.
                        val props = mapOf(
                            AnalyticsKey.SCREEN to "project_list",
                            AnalyticsKey.ERROR_CATEGORY to "project_add_existing",
                            AnalyticsKey.ERROR_TYPE to error::class.simpleName,
                            AnalyticsKey.ERROR_MESSAGE_SANITIZED to error.message
                        )
                        // Sent as a plain event first, then with the throwable, just as in
                        // deleteProject.
                        analytics.track(AnalyticsEvent.ERROR_REPORTED, props)
                        // Same properties as the line above, sent again with the throwable
                        // attached.
                        analytics.track(error, props, AnalyticsEvent.ERROR_REPORTED)
                        // The exception message is shown to the user in the general error.
                        mutableState.update { 
                            it.copy(
                                error = "Failed to add project: ${error.message}",
                                isBusy = false
                            )
                        }
                    }
                }
            )
        }
    }

    /**
     * Accepts the in-place offer. With no pending path it returns before sending any analytics, so
     * a stray call does nothing.
     */
    fun initializeProjectHere() {
        // The path is captured before the coroutine clears it in state, so the repository still
        // gets the folder the user accepted.
        val path = mutableState.value.pendingInPlaceInitPath ?: return
        analytics.track(
            AnalyticsEvent.DIALOG_CLOSED,
            mapOf(
                AnalyticsKey.DIALOG_ID to "inplace_init_offer",
                AnalyticsKey.SCREEN to "project_list",
                AnalyticsKey.CLOSE_REASON to "accepted"
            )
        )
        // Clearing the pending path and setting busy in one update closes the offer and locks the
        // screen at the same moment.
        viewModelScope.launch {
            // If the setup then fails, the offer does not come back; the user sees the general
            // error and has to add the folder again to be offered it anew.
            mutableState.update { it.copy(pendingInPlaceInitPath = null, isBusy = true) }
            // On success it follows the same open, select and highlight steps as
            // addExistingProjectFromPath.
            repository.initializeProjectInPlace(path).fold(
                onSuccess = { project ->
                    analytics.track(
                        AnalyticsEvent.PROJECT_INPLACE_INITIALIZED,
                        mapOf(
                            AnalyticsKey.PROJECT_ID to project.id,
                            AnalyticsKey.PROJECT_NAME to project.name
                        )
                    )
                    repository.openProject(project.id)
                    mutableState.update {
                        // Busy is cleared in the same update that selects the new project.
                        it.copy(selectedProjectId = project.id, error = null, isBusy = false)
                    }
                    pendingSelectionId = project.id
                    syncPendingSelection()
                },
                onFailure = { error ->
                    logger.error(error) { "Failed to initialize project in folder" }
                    val props = mapOf(
                        AnalyticsKey.SCREEN to "project_list",
                        AnalyticsKey.ERROR_CATEGORY to "project_inplace_init",
                        AnalyticsKey.ERROR_TYPE to error::class.simpleName,
                        AnalyticsKey.ERROR_MESSAGE_SANITIZED to error.message
                    )
                    analytics.track(AnalyticsEvent.ERROR_REPORTED, props)
                    analytics.track(error, props, AnalyticsEvent.ERROR_REPORTED)
                    mutableState.update {
                        // The failure is reported twice like the other repository failures, then
                        // shown under its own message prefix.
                        it.copy(
                            error = "Failed to create project here: ${error.message}",
                            isBusy = false
                        )
                    }
                }
            )
        }
    }

    /**
     * Clears only the general error; nameError and pathError stay until their fields change.
     */
    fun clearError() {
        mutableState.update { it.copy(error = null) }
    }

    /**
     * Declining the offer only forgets the path; the folder stays unadded and nothing is created.
     */
    fun dismissInPlaceInitOffer() {
        analytics.track(
            AnalyticsEvent.DIALOG_CLOSED,
            mapOf(
                AnalyticsKey.DIALOG_ID to "inplace_init_offer",
                AnalyticsKey.SCREEN to "project_list",
                AnalyticsKey.CLOSE_REASON to "dismissed"
            )
        )
        // With the pending path null, initializeProjectHere would now return at once.
        mutableState.update { it.copy(pendingInPlaceInitPath = null) }
    }

    /**
     * Each opening resets the three options to fixed defaults: settings on, installed plugins and
     * plugin sources off. Choices from an earlier opening are not kept.
     */
    fun showCleanupDialog() {
        analytics.track(
            AnalyticsEvent.DIALOG_OPENED,
            mapOf(
                AnalyticsKey.DIALOG_ID to "cleanup",
                AnalyticsKey.SCREEN to "project_list",
                AnalyticsKey.TRIGGER to "show_cleanup_dialog"
            )
        )
        // Any general error is cleared as the dialog opens.
        mutableState.update { 
            it.copy(
                isCleanupDialogOpen = true,
                error = null,
                cleanupSettings = true,
                cleanupInstalledPlugins = false,
                cleanupPluginSources = false
            )
        }
    }

    /**
     * Closing keeps the option flags as they are, but the next showCleanupDialog resets them
     * anyway.
     */
    fun dismissCleanupDialog() {
        analytics.track(
            AnalyticsEvent.DIALOG_CLOSED,
            mapOf(
                AnalyticsKey.DIALOG_ID to "cleanup",
                AnalyticsKey.SCREEN to "project_list",
                AnalyticsKey.CLOSE_REASON to "dismissed"
            )
        )
        // isCleaning is left alone, so closing the dialog while a cleanup runs does not clear that
        // flag.
        mutableState.update { it.copy(isCleanupDialogOpen = false, error = null) }
    }

    /**
     * Checkbox setters only change state; nothing runs until executeCleanup.
     */
    fun setCleanupSettings(enabled: Boolean) {
        mutableState.update { it.copy(cleanupSettings = enabled) }
    }

    /**
     * Same pattern as setCleanupSettings for the installed-plugins option.
     */
    fun setCleanupInstalledPlugins(enabled: Boolean) {
        mutableState.update { it.copy(cleanupInstalledPlugins = enabled) }
    }

    /**
     * Same pattern for the plugin-sources option.
     */
    fun setCleanupPluginSources(enabled: Boolean) {
        mutableState.update { it.copy(cleanupPluginSources = enabled) }
    }

    /**
     * Runs the chosen cleanup steps in a fixed order, then waits about three seconds and exits the
     * app. Any failure stops the chain and shows an error instead of exiting.
     */
    fun executeCleanup() {
        // The option flags sent here are read at click time, before the coroutine starts.
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID to "execute_cleanup",
                AnalyticsKey.SCREEN to "project_list",
                AnalyticsKey.CLEANUP_SETTINGS to mutableState.value.cleanupSettings,
                AnalyticsKey.CLEANUP_INSTALLED_PLUGINS to mutableState.value.cleanupInstalledPlugins,
                AnalyticsKey.CLEANUP_PLUGIN_SOURCES to mutableState.value.cleanupPluginSources
            )
        )
        // The work runs in viewModelScope, so it is cancelled along with the view model.
        viewModelScope.launch {
            // isCleaning is separate from isBusy, so the submit guard does not see a running
            // cleanup.
            mutableState.update { it.copy(isCleaning = true, error = null) }
            // The snapshot is taken after the update, so later checkbox changes during the run do
            // not change which steps execute.
            val currentState = mutableState.value

            // Steps that already finished are not undone when a later one fails.
            try {
                // Run the selected cleanup operations one after another
                if (currentState.cleanupSettings) {
                    // getOrThrow turns a failed Result into an exception, so the first failing
                    // step skips the ones after it and jumps to the catch block. For example, if
                    // settings succeed and installed plugins fail, plugin sources never run.
                    cleanupUseCase.cleanAppSettings().getOrThrow()
                }
                // Runs only when this option was on in the snapshot.
                if (currentState.cleanupInstalledPlugins) {
                    cleanupUseCase.cleanInstalledPlugins().getOrThrow()
                }
                // Last in the fixed order, after settings and installed plugins.
                if (currentState.cleanupPluginSources) {
                    cleanupUseCase.cleanPluginSources().getOrThrow()
                }
                
                // With all three options off this branch is still reached, so the app exits
                // without having cleaned anything.
                logger.info { "Cleanup completed successfully. Closing app..." }
                // The same snapshot flags are sent as at the click, since the snapshot is fixed
                // for the run.
                analytics.track(
                    AnalyticsEvent.CLEANUP_COMPLETED,
                    mapOf(
                        AnalyticsKey.CLEANUP_SETTINGS to currentState.cleanupSettings,
                        AnalyticsKey.CLEANUP_INSTALLED_PLUGINS to currentState.cleanupInstalledPlugins,
                        AnalyticsKey.CLEANUP_PLUGIN_SOURCES to currentState.cleanupPluginSources
                    )
                )
                
                // Close the application after cleanup
                withTimeoutOrNull(3000L) {
                    // The loop never ends by itself; withTimeoutOrNull cancels it at 3000 ms and
                    // returns null, so the net effect is a pause of about three seconds before
                    // exiting.
                    while (true) { delay(3000L) }
                }
                // On this path isCleaning is never reset, because the app is expected to end here.
                exitHandler.exit(0)
            } catch (e: Exception) {
                // The catch also covers exceptions thrown by analytics tracking in the try block.
                logger.error(e) { "Cleanup failed" }
                // These properties use the same keys as the other error reports.
                val props = mapOf(
                    AnalyticsKey.SCREEN to "project_list",
                    AnalyticsKey.ERROR_CATEGORY to "cleanup",
                    AnalyticsKey.ERROR_TYPE to e::class.simpleName,
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED to e.message
                )
                // Sent twice, as a plain event and then with the exception attached.
                analytics.track(AnalyticsEvent.ERROR_REPORTED, props)
                // The second call attaches the exception itself.
                analytics.track(e, props, AnalyticsEvent.ERROR_REPORTED)
                // Resetting isCleaning here is what makes the screen usable again after a failure;
                // the dialog's open flag is not changed.
                mutableState.update { 
                    it.copy(
                        error = "Cleanup failed: ${e.message}",
                        isCleaning = false
                    )
                }
            }
        }
    }

}
