/*
 * Defines the guided-tour content for each navigation item: an icon and an ordered list of steps,
 * each a LibraryItem. stepsFor always puts an intro step with an empty target first, then adds
 * steps written for that item or taken from other screens. For every item except WorkflowManager
 * it ends with a step pointing at the AI connection pill. A step's target id is the key given to
 * createStep, and TourSession.refreshSteps uses it to drop steps whose target is not visible.
 */
package com.quameren.desktop.ui.tour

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
import com.quameren.desktop.ui.components.NavigationIcons
import com.quameren.desktop.ui.navigation.NavItem
import com.quameren.desktop.ui.screens.library.LibraryItems
import com.quameren.desktop.ui.screens.workerdesigner.getWorkerDesignerGeneratedWorkerSpotlightSteps
import com.quameren.desktop.ui.screens.workflow.BuilderGuide

/**
 * Default icon for a tour's intro and for its own steps. This when expression has no else branch,
 * so a new NavItem entry fails to compile until it gets a branch here.
 */
internal fun iconFor(item: NavItem) = when (item) {
    NavItem.Plan -> Icons.AutoMirrored.Filled.FactCheck
    NavItem.Recordings -> Icons.Default.FiberManualRecord
    NavItem.WorkflowManager -> NavigationIcons.Build()
    NavItem.Dashboard -> NavigationIcons.Dashboard()
    NavItem.ProjectData -> Icons.Default.Storage
    NavItem.Builder -> Icons.Default.Code
    NavItem.Library -> Icons.Default.Extension
    NavItem.Settings -> Icons.Default.Settings
}

/**
 * Builds one tour's steps in the order the tour shows them. TourSession filters this list by
 * target visibility but keeps its order, so the order of the add calls below is the order the user
 * sees.
 */
internal fun stepsFor(item: NavItem): List<LibraryItem> {
    // The intro text is chosen by an exhaustive when, so every item has one; it becomes the text
    // of the first step.
    val intro = when (item) {
        NavItem.Plan -> "Keep project context, ideas, decisions and questions in one document, maintained by your AI."
        NavItem.Recordings -> "Show a task or explain a change for your AI. Recording adds context; it does not change the plan, build workers, or run workflows on its own."
        NavItem.WorkflowManager -> "Connect workers into workflows for repetitive work over files and APIs. Run with representative inputs, inspect the results, and revise before scheduling."
        NavItem.Dashboard -> "Review workflow activity and project results. Your connected AI can build dashboards that use run history and Project DB."
        NavItem.ProjectData -> "Inspect the structured data your project's workers keep between runs, such as deduplication keys or fetched API records. Run output files remain available in Workflows."
        NavItem.Builder -> "Inspect and build editable worker sources. Your connected AI writes the Kotlin code; you can review the source, build it, and test it here."
        NavItem.Library -> "Find installed workers, saved templates, and published workers or workflows. Inspect what they do before adding them to a workflow."
        NavItem.Settings -> "Manage your AI connection, the permissions you give it, worker build setup, and app information. This tour explains the controls without changing settings."
    }
    return buildList {
        // The empty key gives the intro an empty targetId, which refreshSteps always keeps, and an
        // id made of the route followed by a lone underscore. The title adds " tour" to the item's
        // label.
        add(createStep(item, "", "${item.label} tour", intro, iconFor(item)))
        // Each key below is also the step's on-screen target, so the step survives refreshSteps
        // only while controller.isTargetVisible reports that id visible in
        // "project_tour_viewport".
        when (item) {
            // Plan has six steps in all: the intro, these four and the closing AI connection step.
            // If plan_details is not visible, refreshSteps leaves five.
            NavItem.Plan -> {
                add(
                    createStep(
                        item,
                        "plan_views",
                        "Project overview",
                        "Your AI summarizes the project here. Discuss ideas and changes in your AI conversation.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "plan_add_recording",
                        "Add context",
                        "Open Recordings to demonstrate a task or talk through a requirement. You can also describe the task directly to your AI without recording.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "plan_status",
                        "Open questions",
                        "Your AI lists decisions that need your input. Discuss them in your AI conversation; it keeps this document current.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "plan_details",
                        "Project details",
                        "Expand Details for implementation context, decisions, ideas and known issues. Recording links open the supporting evidence.",
                        iconFor(item)
                    )
                )
            }
            // Recordings has seven steps in all: the intro, these five and the closing step. Their
            // order follows the recording flow of mode, setup, start, controls and review.
            NavItem.Recordings -> {
                add(
                    createStep(
                        item,
                        "record_mode",
                        "Screen or voice",
                        "Keep Record screen checked for a demonstration, or untick it to record only your explanation.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "record_setup",
                        "Complete recording setup",
                        "Download the speech model once and allow the listed permissions. Record stays disabled until the selected mode is ready.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "record_start",
                        "Start when ready",
                        "Press Record explicitly to start the countdown. Completing setup never starts recording for you.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "record_controls",
                        "Recording controls",
                        "Pause to leave something out, resume when ready, and stop to save. This tour does not pause or stop your recording.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "record_timeline",
                        "Review the context",
                        "Inspect the captured moments and narration. Ask your connected AI to read the recording and update your project document.",
                        iconFor(item)
                    )
                )
            }
            NavItem.WorkflowManager -> {
                // The middle steps come from BuilderGuide as they are, followed by a scheduling
                // step that uses the Schedule icon instead of the item's icon. WorkflowManager is
                // the one item without the closing AI connection step, so this scheduling step
                // ends its tour.
                addAll(BuilderGuide.createGuideSteps())
                add(
                    createStep(
                        item,
                        "navigation_automations",
                        "Schedule a tested workflow",
                        "Open Automations to manage schedules and inspect scheduled runs. Velmora runs these automations on this computer.",
                        Icons.Default.Schedule
                    )
                )
            }
            // Dashboard has four steps in all: the intro, these two and the closing step.
            NavItem.Dashboard -> {
                add(
                    createStep(
                        item,
                        "dashboard_tabs",
                        "Project dashboards",
                        "Run health shows failed, partial and quiet runs and what runs next. Add your own dashboards beside it; each has its own source and purpose. Right-click the selected tab to configure its parameters and permissions.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "dashboard_tools",
                        "Inspect and tailor",
                        "Navigate dashboard pages or refresh the view. Copy the sample prompt to ask your AI for charts and tables tailored to your workflows and Project DB. The status line shows how current the data is.",
                        iconFor(item)
                    )
                )
            }
            // ProjectData has five steps in all: the intro, these three and the closing step.
            NavItem.ProjectData -> {
                add(
                    createStep(
                        item,
                        "project_data_actions",
                        "Store tools",
                        "Once a store exists, use these controls to refresh, back it up, or check its integrity. Ask your AI to help design the data your workflow needs.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "project_data_tables",
                        "Tables and owners",
                        "Choose a table and filter by the worker that owns it. Platform tables describe Velmora's own run and automation data.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "project_data_detail",
                        "Inspect stored data",
                        "Browse rows, schema, and table-level provenance, or export data. This view is for inspection; it does not edit cells.",
                        iconFor(item)
                    )
                )
            }
            // Builder adds two steps of its own and then the worker designer's spotlight steps, so
            // its length depends on that list.
            NavItem.Builder -> {
                add(
                    createStep(
                        item,
                        "builder_sources",
                        "Editable sources",
                        "Select a source folder to inspect its code and build history. Installed workers are available separately in Library.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "designer_create_worker",
                        "New worker source",
                        "Create a source workspace here, or ask your connected AI to create one. Starting this tour does not create a worker.",
                        iconFor(item)
                    )
                )
                // These steps are added as they are, so their ids and targets are whatever that
                // function defines, not ones built by createStep.
                addAll(getWorkerDesignerGeneratedWorkerSpotlightSteps())
            }
            // Library's middle steps are the whole LibraryItems.libraryItems list, taken unchanged
            // with their own ids and targets.
            NavItem.Library -> addAll(LibraryItems.libraryItems)
            // Settings has four steps in all: the intro, these two and the closing step.
            NavItem.Settings -> {
                add(
                    createStep(
                        item,
                        "settings_sections",
                        "Settings sections",
                        "Choose AI connection to connect your client and manage its permissions, Worker build setup for dependencies, or About for app information and updates.",
                        iconFor(item)
                    )
                )
                add(
                    createStep(
                        item,
                        "settings_detail",
                        "Review the selected settings",
                        "Only changes you make here affect the app. AI permissions control which actions your connected client can perform in Velmora; keep only the permissions you need enabled.",
                        iconFor(item)
                    )
                )
            }
        }
        // The closing step is shared by every tour except WorkflowManager. It uses the Hub icon
        // and targets the key project_tour_ai_connection. Because the id starts with the item's
        // route, each tour's copy of this step gets a distinct id.
        if (item != NavItem.WorkflowManager) {
            add(
                createStep(
                    item,
                    "project_tour_ai_connection",
                    "Your connected AI",
                    "This pill shows your AI connection and recent activity. Click it to open connection settings; instructions and conversation stay in your AI client.",
                    Icons.Default.Hub
                )
            )
        }
    }
}

/**
 * Turns one step into a LibraryItem. The key is both the suffix of the id and the targetId, so
 * changing a key changes both the step's id and the element it looks for. For example, the key
 * plan_views gives the Plan item's route, an underscore and then plan_views as the id.
 */
private fun createStep(item: NavItem, key: String, title: String, text: String, icon: ImageVector): LibraryItem =
    LibraryItem(
        id = "${item.route}_$key",
        targetId = key,
        title = title,
        text = text,
        imageVector = icon,
    )
