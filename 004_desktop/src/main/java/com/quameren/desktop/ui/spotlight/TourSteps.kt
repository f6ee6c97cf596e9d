/*
 * Maps each app screen to an icon and to the ordered list of spotlight tour steps shown for it.
 * stepsFor starts with an introduction step titled after the screen label and then appends
 * screen-specific steps, some taken whole from the builder, library and worker-designer tutorial
 * helpers. Every screen except WorkflowManager ends with a step about the AI connection pill.
 * iconFor supplies the default icon for each step, so a screen's steps share its icon unless a
 * step passes its own.
 */
package com.quameren.desktop.ui.spotlight

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.ui.graphics.vector.ImageVector

import com.quameren.desktop.ui.navigation.NavItem as AppScreen
import com.quameren.desktop.ui.navigation.WorkflowIcons
import com.quameren.desktop.ui.screens.builder.BuilderTutorial
import com.quameren.desktop.ui.screens.library.LibraryTutorial
import com.quameren.desktop.ui.screens.workerdesigner.getWorkerDesignerGeneratedWorkerSpotlightSteps

/**
 * The when has no else branch, so adding a screen to NavItem stops compilation here until it gets
 * an icon, and stepsFor relies on this for its default step icon.
 */
fun iconFor(screen: AppScreen): ImageVector = when (screen) {
    AppScreen.Plan -> Icons.AutoMirrored.Filled.FactCheck
    AppScreen.Recordings -> Icons.Default.FiberManualRecord
    AppScreen.WorkflowManager -> WorkflowIcons.workflowIcon
    AppScreen.Dashboard -> WorkflowIcons.insightsIcon
    AppScreen.ProjectData -> Icons.Default.Storage
    AppScreen.Builder -> Icons.Default.Code
    AppScreen.Library -> Icons.Default.Extension
    AppScreen.Settings -> Icons.Default.Settings
}

/**
 * Each step id is the route, an underscore and the key, so a route r with key plan_views gives the
 * id r_plan_views, while the raw key is passed on unchanged as the second argument.
 */
fun stepsFor(screen: AppScreen): List<SpotlightStep> {
    // Step ids are the screen key joined to the step key.
    fun step(key: String, title: String, body: String, icon: ImageVector = iconFor(screen)): SpotlightStep =
        SpotlightStep("${screen.route}_$key", key, title, body, icon)

    // buildList keeps insertion order, so the order of the add and addAll calls below is the order
    // the tour shows its steps.
    return buildList {
        // The intro step has an empty key, so its id is the route followed by a lone underscore;
        // its body text comes from a when that covers every screen without an else branch.
        add(step("", "${screen.label} tour", when (screen) {
            AppScreen.Plan -> "Keep project context, ideas, decisions and questions in one document, maintained by your AI."
            AppScreen.Recordings -> "Show a task or explain a change for your AI. Recording adds context; it does not change the plan, build workers, or run workflows on its own."
            AppScreen.WorkflowManager -> "Connect workers into workflows for repetitive work over files and APIs. Run with representative inputs, inspect the results, and revise before scheduling."
            AppScreen.Dashboard -> "Review workflow activity and project results. Your connected AI can build dashboards that use run history and Project DB."
            AppScreen.ProjectData -> "Inspect the structured data your project's workers keep between runs, such as deduplication keys or fetched API records. Run output files remain available in Workflows."
            AppScreen.Builder -> "Inspect and build editable worker sources. Your connected AI writes the Kotlin code; you can review the source, build it, and test it here."
            AppScreen.Library -> "Find installed workers, saved templates, and published workers or workflows. Inspect what they do before adding them to a workflow."
            AppScreen.Settings -> "Manage your AI connection, the permissions you give it, worker build setup, and app information. This tour explains the controls without changing settings."
        }))
        // Screen-specific steps follow the intro; each tutorial helper's list is inserted whole at
        // the point where its addAll is called.
        when (screen) {
            AppScreen.Plan -> {
                add(step("plan_views", "Project overview", "Your AI summarizes the project here. Discuss ideas and changes in your AI conversation."))
                add(step("plan_add_recording", "Add context", "Open Recordings to demonstrate a task or talk through a requirement. You can also describe the task directly to your AI without recording."))
                add(step("plan_status", "Open questions", "Your AI lists decisions that need your input. Discuss them in your AI conversation; it keeps this document current."))
                add(step("plan_details", "Project details", "Expand Details for implementation context, decisions, ideas and known issues. Recording links open the supporting evidence."))
            }
            AppScreen.Recordings -> {
                add(step("record_mode", "Screen or voice", "Keep Record screen checked for a demonstration, or untick it to record only your explanation."))
                add(step("record_setup", "Complete recording setup", "Download the speech model once and allow the listed permissions. Record stays disabled until the selected mode is ready."))
                add(step("record_start", "Start when ready", "Press Record explicitly to start the countdown. Completing setup never starts recording for you."))
                add(step("record_controls", "Recording controls", "Pause to leave something out, resume when ready, and stop to save. This tour does not pause or stop your recording."))
                add(step("record_timeline", "Review the context", "Inspect the captured moments and narration. Ask your connected AI to read the recording and update your project document."))
                add(step("record_open_plan", "Project document", "Return to your project context and open questions. Your AI updates it when you ask; recording never changes it automatically."))
            }
            AppScreen.WorkflowManager -> {
                // WorkflowManager reuses the builder tutorial steps wholesale, then adds a
                // scheduling step that overrides the default icon with Schedule; that step's id is
                // the route joined to navigation_automations.
                addAll(BuilderTutorial.buildSteps())
                add(step("navigation_automations", "Schedule a tested workflow", "Open Automations to manage schedules and inspect scheduled runs. Tessary runs these automations on this computer.", Icons.Default.Schedule))
            }
            AppScreen.Dashboard -> {
                add(step("dashboard_tabs", "Project dashboards", "Run health shows failed, partial and quiet runs and what runs next. Add your own dashboards beside it; each has its own source and purpose. Right-click the selected tab to configure its parameters and permissions."))
                add(step("dashboard_tools", "Inspect and tailor", "Navigate dashboard pages or refresh the view. Copy the sample prompt to ask your AI for charts and tables tailored to your workflows and Project DB. The status line shows how current the data is."))
            }
            AppScreen.ProjectData -> {
                add(step("project_data_actions", "Store tools", "Once a store exists, use these controls to refresh, back it up, or check its integrity. Ask your AI to help design the data your workflow needs."))
                add(step("project_data_tables", "Tables and owners", "Choose a table and filter by the worker that owns it. Platform tables describe Tessary's own run and automation data."))
                add(step("project_data_detail", "Inspect stored data", "Browse rows, schema, and table-level provenance, or export data. This view is for inspection; it does not edit cells."))
            }
            AppScreen.Builder -> {
                add(step("builder_sources", "Editable sources", "Select a source folder to inspect its code and build history. Installed workers are available separately in Library."))
                add(step("designer_create_worker", "New worker source", "Create a source workspace here, or ask your connected AI to create one. Starting this tour does not create a worker."))
                // The generated-worker steps from the worker designer come after the two Builder
                // steps above.
                addAll(getWorkerDesignerGeneratedWorkerSpotlightSteps())
            }
            AppScreen.Library -> {
                // Library adds no steps of its own here, so everything between the intro and the
                // closing AI step comes from LibraryTutorial.
                addAll(LibraryTutorial.buildTabs())
            }
            AppScreen.Settings -> {
                add(step("settings_sections", "Settings sections", "Choose AI connection to connect your client and manage its permissions, Worker build setup for dependencies, or About for app information and updates."))
                add(step("settings_detail", "Review the selected settings", "Only changes you make here affect the app. AI permissions control which actions your connected client can perform in Tessary; keep only the permissions you need enabled."))
            }
        }
        // Every screen except WorkflowManager ends with the AI connection step and its Hub icon;
        // the WorkflowManager tour ends with its scheduling step instead.
        if (screen != AppScreen.WorkflowManager) {
            add(step(
                "project_tour_ai_connection",
                "Your connected AI",
                "This pill shows your AI connection and recent activity. Click it to open connection settings; instructions and conversation stay in your AI client.",
                Icons.Default.Hub,
            ))
        }
    }
}
