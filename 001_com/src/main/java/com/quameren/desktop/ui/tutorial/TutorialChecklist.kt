/*
 * Defines the tutorial checklist as fixed literals in code. There are three titled sections
 * holding 12, 7 and 3 items. Each item pairs an id and user-facing text with the Screen it belongs
 * to, and all but one item also name a TourTarget. ChecklistRegistry exposes the data two ways:
 * grouped by section, and flattened into one ordered list. The order of the literals is the step
 * order a new user is meant to follow, and the flat list keeps that order. Nothing here is loaded
 * or mutated at runtime, so changing the tutorial means editing these literals.
 */
package com.quameren.desktop.ui.tutorial

/**
 * Holds the checklist as object state, initialized once on first access to ChecklistRegistry. Only
 * open_project sets autoCompletedWhenProjectOpen to true; every other item leaves that flag at its
 * default. record_optional_context is the single item without a target. Screen and target are
 * chosen separately for each item and need not agree: decide_generation_plan sits on
 * PROJECT_DOCUMENT but points at AI_CONNECTION_PILL. Several targets repeat, for example
 * LIBRARY_MY_WORKERS on three items and RUN_WORKFLOW on two, so a target alone does not identify
 * an item.
 */
object ChecklistRegistry {
    /**
     * All 22 ids below are distinct snake_case strings, but no code here checks for duplicates, so
     * a new item must take an id not already listed. Item order inside a section is the step order
     * shown to the user. Inserting an item therefore shifts the position of every later item, both
     * here and in items. The detail for configure_ai_or_mcp is joined with + across lines only for
     * length; it is still one string. Sections keep list order, with the optional extras placed
     * last.
     */
    val sections: List<TutorialChecklistSection> = listOf(
        TutorialChecklistSection(
            title = "Introduction to Tessel.example",
            items = listOf(
                TutorialChecklistItem(
                    id = "open_project",
                    title = "Open or create a project",
                    detail = "This is completed automatically once a project is open. Tessel keeps workflows, runs, logs, and generated files inside the active project.",
                    screen = Screen.WORKFLOW_CANVAS,
                    autoCompletedWhenProjectOpen = true,
                ),
                TutorialChecklistItem(
                    id = "rename_workflow",
                    title = "Rename a workflow to \"My tutorial workflow\"",
                    detail = "Use the workflow name on the canvas to make the tutorial run easy to recognize later.",
                    screen = Screen.WORKFLOW_CANVAS,
                    target = TourTarget.WORKFLOW_NAME,
                ),
                TutorialChecklistItem(
                    id = "run_empty_workflow",
                    title = "Run the workflow before adding workers",
                    detail = "The run should fail or do nothing useful. That teaches where run validation and logs appear before the real example is connected.",
                    screen = Screen.WORKFLOW_CANVAS,
                    target = TourTarget.RUN_WORKFLOW,
                ),
                TutorialChecklistItem(
                    id = "inspect_marketplace",
                    title = "Click + Worker, switch to Marketplace, and inspect it",
                    detail = "+ Worker opens My Workers first. Switch to Marketplace and inspect the two tutorial workers before downloading them.",
                    screen = Screen.WORKFLOW_CANVAS,
                    target = TourTarget.ADD_WORKER,
                ),
                TutorialChecklistItem(
                    id = "download_demo_workers",
                    title = "Download both tutorial workers",
                    detail = "Download World Bank Data Fetcher and Indicator Trend Report Builder. Downloaded workers become yours and appear under My Workers.",
                    screen = Screen.LIBRARY_MARKETPLACE,
                    target = TourTarget.LIBRARY_MARKETPLACE,
                ),
                TutorialChecklistItem(
                    id = "add_demo_workers",
                    title = "Go to My Workers and add both workers",
                    detail = "Add World Bank Data Fetcher first, then Indicator Trend Report Builder. They will appear as nodes on the workflow canvas.",
                    screen = Screen.LIBRARY_MY_WORKERS,
                    target = TourTarget.LIBRARY_MY_WORKERS,
                ),
                TutorialChecklistItem(
                    id = "connect_workers",
                    title = "Connect the workers with a line",
                    detail = "Connect the fetcher's World Bank dataset output to the report builder's World Bank data input. This is the core Tessel workflow pattern: outputs become files, then feed the next worker.",
                    screen = Screen.WORKFLOW_CANVAS,
                    target = TourTarget.WORKFLOW_CANVAS_TAB,
                ),
                TutorialChecklistItem(
                    id = "run_tutorial_workflow",
                    title = "Run the example workflow",
                    detail = "The first worker calls the World Bank API. The second worker turns the normalized JSON into a markdown report, CSV table, and summary JSON.",
                    screen = Screen.WORKFLOW_CANVAS,
                    target = TourTarget.RUN_WORKFLOW,
                ),
                TutorialChecklistItem(
                    id = "see_logs",
                    title = "Open Execution Logs",
                    detail = "Use logs to see which worker ran, what it fetched, and where it wrote outputs.",
                    screen = Screen.WORKFLOW_LOGS,
                    target = TourTarget.LOGS_TAB,
                ),
                TutorialChecklistItem(
                    id = "update_parameter",
                    title = "Open worker settings, update a parameter, and run again",
                    detail = "Try changing the indicator from SP.POP.TOTL to NY.GDP.MKTP.CD, or change the country list. The report summary is recomputed from the new data.",
                    screen = Screen.WORKFLOW_WORKERS,
                    target = TourTarget.WORKFLOW_WORKERS_TAB,
                ),
                TutorialChecklistItem(
                    id = "open_result_canvas",
                    title = "Open the report file from the canvas",
                    detail = "After the run succeeds, inspect the report builder output directly from the canvas node.",
                    screen = Screen.WORKFLOW_CANVAS,
                    target = TourTarget.WORKFLOW_CANVAS_TAB,
                ),
                TutorialChecklistItem(
                    id = "open_result_files",
                    title = "Open the same report from the Files panel",
                    detail = "The Files panel shows the run folders and generated files. This is the audit trail for every workflow run.",
                    screen = Screen.WORKFLOW_CANVAS,
                    target = TourTarget.FILES_PANEL,
                ),
            ),
        ),
        TutorialChecklistSection(
            title = "Using Tessel to the fullest",
            items = listOf(
                TutorialChecklistItem(
                    id = "configure_ai_or_mcp",
                    title = "Connect your AI to Tessel",
                    detail = "Tessel works with the AI you already use (Claude Code, Codex, Cursor, …) over MCP. " +
                        "Turn the connection on and copy the setup into your AI app. Your AI can plan and build " +
                        "right away; running workflows, changing Project DB, deleting work and publishing " +
                        "dashboards need your OK in Settings.",
                    screen = Screen.SETTINGS,
                    target = TourTarget.SETTINGS_AGENT_SETUP,
                ),
                TutorialChecklistItem(
                    id = "ask_ai_about_workflow",
                    title = "Ask your AI about the latest logs and workflow",
                    detail = "In your AI app, try: \"What is my current Tessel workflow doing?\" It can explain the graph and inspect recent logs. The pill at the top right shows it is connected.",
                    screen = Screen.WORKFLOW_CANVAS,
                    target = TourTarget.AI_CONNECTION_PILL,
                ),
                TutorialChecklistItem(
                    id = "decide_generation_plan",
                    title = "Show or describe the workflow you need",
                    detail = "Describe ideas to your AI or add a recording. Your AI keeps the Project document current with context, decisions and open questions; discuss changes in your AI conversation.",
                    screen = Screen.PROJECT_DOCUMENT,
                    target = TourTarget.AI_CONNECTION_PILL,
                ),
                TutorialChecklistItem(
                    id = "record_optional_context",
                    title = "Add an optional recording",
                    detail = "Show a task or explain an idea. Review the recording, then ask your AI to use the relevant evidence. Recording does not change your document or build anything automatically.",
                    screen = Screen.RECORDINGS,
                ),
                TutorialChecklistItem(
                    id = "open_builder",
                    title = "Open Builder for source and build details",
                    detail = "Builder is the source, preview, version, build, and install workspace, where you inspect the code your AI writes.",
                    screen = Screen.BUILDER,
                    target = TourTarget.BUILDER_NEW_SOURCE,
                ),
                TutorialChecklistItem(
                    id = "build_install_worker",
                    title = "Review, build, and install a worker version",
                    detail = "Your AI creates or updates the source. Builder lets you review code and UI preview, build or cancel the build, inspect logs, and install the packaged worker version.",
                    screen = Screen.BUILDER,
                    target = TourTarget.BUILDER_BUILD_BUTTON,
                ),
                TutorialChecklistItem(
                    id = "add_custom_worker",
                    title = "Add that worker to your workflow and run it",
                    detail = "Once installed, the custom worker appears in My Workers and can be added to the same canvas as marketplace workers.",
                    screen = Screen.LIBRARY_MY_WORKERS,
                    target = TourTarget.LIBRARY_MY_WORKERS,
                ),
            ),
        ),
        TutorialChecklistSection(
            title = "Optional",
            items = listOf(
                TutorialChecklistItem(
                    id = "inspect_demo_code",
                    title = "Inspect demo worker code from the Library",
                    detail = "Open the tutorial worker's detail panel and read its source — every worker you download is fully inspectable before you run it.",
                    screen = Screen.LIBRARY_MY_WORKERS,
                    target = TourTarget.LIBRARY_MY_WORKERS,
                ),
                TutorialChecklistItem(
                    id = "pin_outputs",
                    title = "Pin outputs for the next run",
                    detail = "Pin an expensive or slow output so the next run can reuse it instead of calling the first worker again.",
                    screen = Screen.WORKFLOW_CANVAS,
                    target = TourTarget.WORKFLOW_CANVAS_TAB,
                ),
                TutorialChecklistItem(
                    id = "clear_old_runs",
                    title = "Clear old run outputs",
                    detail = "Use the Files panel cleanup action when old run folders are no longer useful. This clears generated run outputs, not your source project files.",
                    screen = Screen.WORKFLOW_CANVAS,
                    target = TourTarget.FILES_PANEL,
                ),
            ),
        ),
    )

    /**
     * Flattens sections in order, so indices run across section boundaries. The first section
     * fills 0..11, the second 12..18 and the third 19..21, giving 22 entries, so items[12] is
     * configure_ai_or_mcp. The list is computed once from sections, and both are vals holding
     * lists built with listOf. This declaration must stay below sections: object properties
     * initialize in source order, and if it were moved above, sections would still be null when
     * flatMap runs and initialization would fail.
     */
    val items: List<TutorialChecklistItem> = sections.flatMap { it.items }
}
