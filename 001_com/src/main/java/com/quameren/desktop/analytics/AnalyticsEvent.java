/*
 * Defines a closed set of analytics events, each constant carrying the snake_case string that
 * getEventName returns. Constants are grouped roughly by feature area: app, dashboards,
 * marketplace, projects, plans, workers and workflows. Many long-running actions come as STARTED,
 * COMPLETED and FAILED triples. Callers pick a constant and read its string; the enum itself sends
 * nothing.
 */
package com.quameren.desktop.analytics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum AnalyticsEvent {
    /**
     * Each event name here is the constant's own name in lower case; getEventName returns this
     * stored string, not name().
     */
    ACTIVATION_MILESTONE_REACHED("activation_milestone_reached"),
    AGENT_FEEDBACK_SUBMITTED("agent_feedback_submitted"),
    ANALYTICS_DIAGNOSTIC_MODE_CHANGED("analytics_diagnostic_mode_changed"),
    APP_CLOSED("app_closed"),
    APP_STARTED("app_started"),
    APP_UPDATED("app_updated"),
    ARTIFACT_OPENED("artifact_opened"),
    ARTIFACT_PINNED("artifact_pinned"),
    ARTIFACT_UNPINNED("artifact_unpinned"),
    AUTOMATION_CREATED("automation_created"),
    AUTOMATION_ENABLED("automation_enabled"),
    BUILDER_EMPTY_SOURCES_VIEWED("builder_empty_sources_viewed"),
    BUILDER_MISSING_SOURCE_VIEWED("builder_missing_source_viewed"),
    BUTTON_CLICKED("button_clicked"),
    CANVAS_ACTION_CLICKED("canvas_action_clicked"),
    CANVAS_SOURCES_DROPPED("canvas_sources_dropped"),
    CLEANUP_COMPLETED("cleanup_completed"),
    CONNECTION_CREATED("connection_created"),
    CONNECTION_REMOVED("connection_removed"),
    CRASH_DETECTED("crash_detected"),
    /**
     * DASHBOARD_PAGE_VIEWED comes before the DASHBOARD_ACTION entries, so declaration order, and
     * thus ordinal and values() order, is not alphabetical.
     */
    DASHBOARD_PAGE_VIEWED("dashboard_page_viewed"),
    DASHBOARD_ACTION_CLICKED("dashboard_action_clicked"),
    DASHBOARD_ACTION_COMPLETED("dashboard_action_completed"),
    DASHBOARD_ACTION_FAILED("dashboard_action_failed"),
    DASHBOARD_CREATED("dashboard_created"),
    DASHBOARD_EDITED("dashboard_edited"),
    DASHBOARD_PROJECTION_REFRESH_FAILED("dashboard_projection_refresh_failed"),
    /**
     * Publication has prepare, publish and sign-in steps; prepare and publish each have started,
     * completed and failed events, while sign-in has only a started one.
     */
    DASHBOARD_PUBLICATION_PREPARE_STARTED("dashboard_publication_prepare_started"),
    DASHBOARD_PUBLICATION_PREPARE_COMPLETED("dashboard_publication_prepare_completed"),
    DASHBOARD_PUBLICATION_PREPARE_FAILED("dashboard_publication_prepare_failed"),
    DASHBOARD_PUBLICATION_PREVIEWED("dashboard_publication_previewed"),
    DASHBOARD_PUBLICATION_PUBLISH_STARTED("dashboard_publication_publish_started"),
    DASHBOARD_PUBLICATION_PUBLISH_COMPLETED("dashboard_publication_publish_completed"),
    DASHBOARD_PUBLICATION_PUBLISH_FAILED("dashboard_publication_publish_failed"),
    DASHBOARD_PUBLICATION_SIGN_IN_STARTED("dashboard_publication_sign_in_started"),
    DASHBOARD_REFRESH_CLICKED("dashboard_refresh_clicked"),
    DASHBOARD_RENDER_COMPLETED("dashboard_render_completed"),
    DASHBOARD_RENDER_FAILED("dashboard_render_failed"),
    DASHBOARD_VALIDATION_WARNED("dashboard_validation_warned"),
    DASHBOARD_VIEWED("dashboard_viewed"),
    DIALOG_CLOSED("dialog_closed"),
    DIALOG_OPENED("dialog_opened"),
    EMPTY_STATE_VIEWED("empty_state_viewed"),
    ERROR_REPORTED("error_reported"),
    ERROR_SHOWN("error_shown"),
    FEEDBACK_SUBMITTED("feedback_submitted"),
    FLOW_CONTROL_ADDED("flow_control_added"),
    /**
     * Generated-worker builds follow the started, completed, failed triple, with installation and
     * validation as separate single events.
     */
    GENERATED_WORKER_BUILD_COMPLETED("generated_worker_build_completed"),
    GENERATED_WORKER_BUILD_FAILED("generated_worker_build_failed"),
    GENERATED_WORKER_BUILD_STARTED("generated_worker_build_started"),
    GENERATED_WORKER_INSTALLED("generated_worker_installed"),
    GENERATED_WORKER_VALIDATION_COMPLETED("generated_worker_validation_completed"),
    INPUT_BINDING_CHANGED("input_binding_changed"),
    INPUT_FILE_ADDED("input_file_added"),
    INPUT_FILE_REMOVED("input_file_removed"),
    INPUT_FOLDER_ADDED("input_folder_added"),
    /**
     * Marketplace install and workflow-add each form a started, completed, failed triple.
     */
    MARKETPLACE_INSTALL_COMPLETED("marketplace_install_completed"),
    MARKETPLACE_INSTALL_FAILED("marketplace_install_failed"),
    MARKETPLACE_INSTALL_STARTED("marketplace_install_started"),
    MARKETPLACE_VIEWED("marketplace_viewed"),
    MARKETPLACE_WORKFLOW_ADD_COMPLETED("marketplace_workflow_add_completed"),
    MARKETPLACE_WORKFLOW_ADD_FAILED("marketplace_workflow_add_failed"),
    MARKETPLACE_WORKFLOW_ADD_STARTED("marketplace_workflow_add_started"),
    NAVIGATION_CLICKED("navigation_clicked"),
    OUTPUT_FOLDER_OPENED("output_folder_opened"),
    PROJECT_CLOSED("project_closed"),
    PROJECT_CREATED("project_created"),
    PROJECT_DELETED("project_deleted"),
    PROJECT_EXISTING_ADD_STARTED("project_existing_add_started"),
    PROJECT_EXISTING_ADDED("project_existing_added"),
    PROJECT_INPLACE_INIT_OFFERED("project_inplace_init_offered"),
    PROJECT_EXPORT_STARTED("project_export_started"),
    PROJECT_EXPORT_COMPLETED("project_export_completed"),
    PROJECT_EXPORT_FAILED("project_export_failed"),
    PROJECT_IMPORT_STARTED("project_import_started"),
    PROJECT_IMPORT_COMPLETED("project_import_completed"),
    PROJECT_IMPORT_FAILED("project_import_failed"),
    /**
     * MARKETPLACE_PROJECT_VIEWED sits among the project events, not with the other MARKETPLACE
     * constants, so look an event up by name rather than by position.
     */
    MARKETPLACE_PROJECT_VIEWED("marketplace_project_viewed"),
    IMPORT_CHECKLIST_COMPLETED("import_checklist_completed"),
    PROJECT_INPLACE_INITIALIZED("project_inplace_initialized"),
    PROJECT_OPENED("project_opened"),
    PROJECT_PLAN_UPDATED("project_plan_updated"),
    /**
     * Plan recording has started, stopped, read and failed events, and transcription completion is
     * a separate event.
     */
    PLAN_HANDOFF_COPIED("plan_handoff_copied"),
    PLAN_RECORDING_FAILED("plan_recording_failed"),
    PLAN_RECORDING_READ("plan_recording_read"),
    PLAN_RECORDING_STARTED("plan_recording_started"),
    PLAN_RECORDING_STOPPED("plan_recording_stopped"),
    PLAN_TRANSCRIPTION_COMPLETED("plan_transcription_completed"),
    /**
     * Speech model downloads add a cancelled outcome to the started, completed, failed set.
     */
    SPEECH_MODEL_DOWNLOAD_CANCELLED("speech_model_download_cancelled"),
    SPEECH_MODEL_DOWNLOAD_COMPLETED("speech_model_download_completed"),
    SPEECH_MODEL_DOWNLOAD_FAILED("speech_model_download_failed"),
    SPEECH_MODEL_DOWNLOAD_STARTED("speech_model_download_started"),
    PROJECT_SELECTED("project_selected"),
    RUN_REPORT_VIEWED("run_report_viewed"),
    ROUTE_EVALUATED("route_evaluated"),
    ROUTE_PREVIEWED("route_previewed"),
    SCREEN_VIEWED("screen_viewed"),
    SETTING_CHANGED("setting_changed"),
    SETTINGS_SECTION_VIEWED("settings_section_viewed"),
    TEMPLATE_APPLIED("template_applied"),
    TEMPLATE_CREATED("template_created"),
    TEMPLATE_DELETED("template_deleted"),
    TOAST_SHOWN("toast_shown"),
    AI_CLIENT_CONNECTED("ai_client_connected"),
    AI_CONNECTION_PROMPT_COPIED("ai_connection_prompt_copied"),
    AI_CONNECTION_PROMPT_FAILED("ai_connection_prompt_failed"),
    TOOL_CALL_COMPLETED("tool_call_completed"),
    TOOL_CALL_FAILED("tool_call_failed"),
    TOOL_CALL_STARTED("tool_call_started"),
    WORKER_ADDED("worker_added"),
    WORKER_CONFIG_CHANGED("worker_config_changed"),
    WORKER_CONFIG_OPENED("worker_config_opened"),
    WORKER_FINGERPRINT_CAPTURED("worker_fingerprint_captured"),
    WORKER_GENERATION_COMPLETED("worker_generation_completed"),
    WORKER_REMOVED("worker_removed"),
    /**
     * Besides the started event, worker runs have four end events: cancelled, completed, failed
     * and partial success.
     */
    WORKER_RUN_CANCELLED("worker_run_cancelled"),
    WORKER_RUN_COMPLETED("worker_run_completed"),
    WORKER_RUN_FAILED("worker_run_failed"),
    WORKER_RUN_PARTIAL_SUCCESS("worker_run_partial_success"),
    WORKER_RUN_STARTED("worker_run_started"),
    WORKER_TEST_COMPLETED("worker_test_completed"),
    WORKER_TOOLCHAIN_UNPACK_COMPLETED("worker_toolchain_unpack_completed"),
    WORKER_TOOLCHAIN_UNPACK_FAILED("worker_toolchain_unpack_failed"),
    WORKFLOW_CREATED("workflow_created"),
    WORKFLOW_OPENED("workflow_opened"),
    WORKFLOW_RENAMED("workflow_renamed"),
    /**
     * WORKFLOW_RUN_CANCEL_CLICKED and WORKFLOW_RUN_CANCELLED are separate constants with separate
     * event names.
     */
    WORKFLOW_RUN_CANCEL_CLICKED("workflow_run_cancel_clicked"),
    WORKFLOW_RUN_CANCELLED("workflow_run_cancelled"),
    WORKFLOW_RUN_CLICKED("workflow_run_clicked"),
    WORKFLOW_RUN_COMPLETED("workflow_run_completed"),
    WORKFLOW_RUN_COORDINATOR_ADMISSION("workflow_run_coordinator_admission"),
    WORKFLOW_RUN_COORDINATOR_TERMINAL("workflow_run_coordinator_terminal"),
    WORKFLOW_RUN_FAILED("workflow_run_failed"),
    WORKFLOW_RUN_STARTED("workflow_run_started"),
    WORKFLOW_SAVED("workflow_saved"),
    WORKFLOW_STRUCTURE_CAPTURED("workflow_structure_captured"),
    /**
     * The last constant ends with a semicolon, so new constants go above it or the semicolon has
     * to move.
     */
    CONTROL_FLOW_VALIDATION_FAILED("control_flow_validation_failed");

    /**
     * Set once in the constructor and never changed afterwards.
     */
    @NotNull
    private final String eventName;
    /**
     * Holds the constants as an EnumEntries list in declaration order, built once when the class
     * loads.
     */
    private static final EnumEntries<AnalyticsEvent> entries = EnumEntriesKt.enumEntries((Enum[]) values());

    AnalyticsEvent(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Returns the stored string as it is, with no transformation.
     */
    @NotNull
    public final String getEventName() {
        return this.eventName;
    }

    /**
     * Clones values(), so each caller gets its own array in declaration order.
     */
    public static AnalyticsEvent[] copyOfValues() {
        try {
            return (AnalyticsEvent[]) values().clone();
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
