/*
 * Defines the fixed set of field names that analytics events carry, each constant holding the
 * exact string used as the field's name. Callers build an event's fields by pairing a constant
 * with a value through to or one of its aliases, which returns a Kotlin Pair of that string and
 * the value; getKey and getValue hand back the bare string. The pairing methods read only the
 * stored string, never the constant's Java name, so renaming a constant leaves the emitted field
 * name unchanged, while editing its string renames the field.
 */
package com.quameren.desktop.analytics;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * values() and ordinal() follow declaration order, which is not sorted by name; inserting a
 * constant mid-list shifts the ordinal of every constant after it, so append new keys at the end
 * if any code persists or compares ordinals.
 */
public enum AnalyticsKey {
    ACTION_ID("action_id"),
    AGENT_SURFACE("agent_surface"),
    APP_VERSION("app_version"),
    ARGUMENT_KEYS("argument_keys"),
    ARCH("arch"),
    ARTIFACT_COUNT_BUCKET("artifact_count_bucket"),
    ATTACHMENT_COUNT_BUCKET("attachment_count_bucket"),
    ATTACHMENT_EXTENSIONS("attachment_extensions"),
    ATTACHMENT_ID("attachment_id"),
    BINDING_TYPE("binding_type"),
    BLOCKED("blocked"),
    BUILD_CHANNEL("build_channel"),
    BUILD_EXIT_CODE("build_exit_code"),
    BUILD_STATUS("build_status"),
    BUILD_GRADLE_CHARS_BUCKET("build_gradle_chars_bucket"),
    BUTTON_ID("button_id"),
    CATALOG_AVAILABILITY("catalog_availability"),
    CATCH_UP("catch_up"),
    CLEANUP_INSTALLED_PLUGINS("cleanup_installed_plugins"),
    CLEANUP_PLUGIN_SOURCES("cleanup_plugin_sources"),
    CLEANUP_SETTINGS("cleanup_settings"),
    CLIENT_FAMILY("client_family"),
    CLOSE_REASON("close_reason"),
    CODE_CHARS_BUCKET("code_chars_bucket"),
    /**
     * A raw count and its bucketed form are separate keys, as with CONNECTION_COUNT here and
     * CONNECTION_COUNT_BUCKET below; nothing in this enum ties a value type or range to either, so
     * the caller decides which value goes with which key.
     */
    CONNECTION_COUNT("connection_count"),
    CONNECTION_COUNT_BUCKET("connection_count_bucket"),
    CONNECTION_TOPOLOGY("connection_topology"),
    CONTROL_CONNECTION_COUNT("control_connection_count"),
    CONTROL_COUNT("control_count"),
    CONTROL_PRESENTATION("control_presentation"),
    CRASH_CATEGORY("crash_category"),
    DAYS_SINCE_INSTALL("days_since_install"),
    DESTRUCTIVE("destructive"),
    DIAGNOSTIC_MODE("diagnostic_mode"),
    DIALOG_ID("dialog_id"),
    DRAFT_ID("draft_id"),
    DURATION_BUCKET("duration_bucket"),
    DRY_RUN("dry_run"),
    EMPTY_STATE_ID("empty_state_id"),
    ENABLED("enabled"),
    ENABLED_CONNECTION("enabled_connection"),
    ENTRY_POINT("entry_point"),
    EVENT_SEQ("event_seq"),
    ERROR_CATEGORY("error_category"),
    ERROR_MESSAGE_SANITIZED("error_message_sanitized"),
    ERROR_TYPE("error_type"),
    EXTENSION("extension"),
    FAILED_STAGE("failed_stage"),
    FAILURE_KIND("failure_kind"),
    FALLBACK("fallback"),
    FLOW_ID("flow_id"),
    WORKFLOW_PACKAGE_VERSION("workflow_package_version"),
    DEPENDENCY_COUNT("dependency_count"),
    DEPENDENCY_DOWNLOAD_COUNT("dependency_download_count"),
    SAMPLE_FILE_COUNT("sample_file_count"),
    REQUIRED_CREDENTIAL_COUNT("required_credential_count"),
    FEEDBACK_TEXT("feedback_text"),
    FEEDBACK_CONTACT("feedback_contact"),
    FEEDBACK_CATEGORY("feedback_category"),
    FEEDBACK_ID("feedback_id"),
    FEEDBACK_SUMMARY_SANITIZED("feedback_summary_sanitized"),
    FILE_COUNT_BUCKET("file_count_bucket"),
    FILE_SIZE_BUCKET("file_size_bucket"),
    /**
     * FILENAME and FILENAMES are distinct field names, as are ROUTE_SOURCE_KIND and
     * ROUTE_SOURCE_KINDS, and WORKER_TYPE_ID and WORKER_TYPES; pairing a value with the wrong one
     * files it under a different field rather than failing.
     */
    FILENAME("filename"),
    FILENAMES("filenames"),
    FIRST_CONNECTION("first_connection"),
    FIRST_OPEN("first_open"),
    FIX_LOOP_COUNT_BUCKET("fix_loop_count_bucket"),
    FOLDER_COUNT_BUCKET("folder_count_bucket"),
    FROM_SCREEN("from_screen"),
    FROM_VERSION("from_version"),
    GENERATED_FILES_BUCKET("generated_files_bucket"),
    GRADLE_SOURCE("gradle_source"),
    INPUT_BINDING_COUNT("input_binding_count"),
    INPUT_BINDING_COUNT_BUCKET("input_binding_count_bucket"),
    INPUT_PORT_ID("input_port_id"),
    INPUT_PORT_KEYS("input_port_keys"),
    INPUT_TOKENS_BUCKET("input_tokens_bucket"),
    INSTALL_ID("install_id"),
    IS_DEBUG("is_debug"),
    IS_RELATIVE("is_relative"),
    IS_REQUIRED("is_required"),
    JOIN_COUNT("join_count"),
    ITEM_ID("item_id"),
    ITEM_COUNT_BUCKET("item_count_bucket"),
    ITEM_FAILED_BUCKET("item_failed_bucket"),
    ITEMIZATION_MODE("itemization_mode"),
    JDK_DETECTED("jdk_detected"),
    LISTING_COUNT("listing_count"),
    LOCALE_LANGUAGE("locale_language"),
    MARKETPLACE_STATE("marketplace_state"),
    MESSAGE_COUNT_BUCKET("message_count_bucket"),
    MILESTONE("milestone"),
    MODE("mode"),
    MODEL("model"),
    MUTATION_LOG("mutation_log"),
    MUTATION_STATUS("mutation_status"),
    EXCLUSIVE_INPUT_GROUP_COUNT("exclusive_input_group_count"),
    OVERLAP_ANALYZED("overlap_analyzed"),
    NAV_ITEM_ID("nav_item_id"),
    OS_FAMILY("os_family"),
    OS_MAJOR("os_major"),
    OUTPUT_PORT_ID("output_port_id"),
    OUTPUT_PORT_KEYS("output_port_keys"),
    OUTPUT_TOKENS_BUCKET("output_tokens_bucket"),
    OVERLAP_POLICY("overlap_policy"),
    PANEL_VIEW("panel_view"),
    PARAM_COUNT("param_count"),
    PARAM_KEYS("param_keys"),
    PARAM_TYPE("param_type"),
    PINNED_ARTIFACT_COUNT_BUCKET("pinned_artifact_count_bucket"),
    PINNED_ARTIFACT_ID("pinned_artifact_id"),
    PROJECT_FOLDER_NAME("project_folder_name"),
    PROJECT_ID("project_id"),
    PROJECT_NAME("project_name"),
    PREVIOUS_SESSION_ID("previous_session_id"),
    PREVIOUS_STATE("previous_state"),
    PATCH_OPERATION_COUNT("patch_operation_count"),
    PATCH_OPERATION_TYPES("patch_operation_types"),
    PROGRESS_PERCENT("progress_percent"),
    PROMPT_LENGTH_BUCKET("prompt_length_bucket"),
    PROVIDER("provider"),
    PURPOSE("purpose"),
    REASON("reason"),
    RESULT("result"),
    ROUTE_CLAUSE_COUNT("route_clause_count"),
    ROUTE_COUNT("route_count"),
    ROUTE_OUTCOME("route_outcome"),
    ROUTE_PATH_COUNT("route_path_count"),
    ROUTE_SOURCE_KIND("route_source_kind"),
    ROUTE_SOURCE_KINDS("route_source_kinds"),
    RULE_COUNT("rule_count"),
    RULE_TYPES("rule_types"),
    RELATED_TOOLS("related_tools"),
    SEVERITY("severity"),
    SAVED_KEY_PRESENT("saved_key_present"),
    SCHEMA_VERSION("schema_version"),
    SCREEN("screen"),
    SCREEN_TITLE("screen_title"),
    SELECTED_MODE("selected_mode"),
    SESSION_ID("session_id"),
    SETTING_ID("setting_id"),
    SETTINGS_SECTION("settings_section"),
    SOURCE("source"),
    STATUS("status"),
    SOURCE_EVENT("source_event"),
    SOURCE_COUNT_BUCKET("source_count_bucket"),
    SOURCE_WORKER_ID("source_worker_id"),
    STATIC_INFO("static_info"),
    STOP_REASON("stop_reason"),
    SURFACE("surface"),
    TAG("tag"),
    TARGET_STATE("target_state"),
    TARGET_WORKER_ID("target_worker_id"),
    TEMPLATE_ID("template_id"),
    TEMPLATE_SURFACE("template_surface"),
    TEXT_CAPTURE_ENABLED("text_capture_enabled"),
    THREAD_ID("thread_id"),
    THREAD_TYPE("thread_type"),
    TO_SCREEN("to_screen"),
    TO_VERSION("to_version"),
    TOAST_ID("toast_id"),
    TOOL_CALL_ID("tool_call_id"),
    TOOL_CATEGORY("tool_category"),
    TOOL_NAME("tool_name"),
    TOOLCHAIN_FAILURE("toolchain_failure"),
    TRIGGER("trigger"),
    USED_DEFAULT("used_default"),
    USED_TOOL("used_tool"),
    HAS_SUGGESTED_CAPABILITY("has_suggested_capability"),
    HAS_WORKAROUND("has_workaround"),
    VALIDATION_STATUS("validation_status"),
    WARNING("warning"),
    WARNING_COUNT_BUCKET("warning_count_bucket"),
    WAS_UPDATE("was_update"),
    ADD_SURFACE("add_surface"),
    WORKER_CATEGORY("worker_category"),
    WORKER_COUNT("worker_count"),
    WORKER_COUNT_BUCKET("worker_count_bucket"),
    WORKER_DEFINITION_ID("worker_definition_id"),
    WORKER_DESCRIPTION("worker_description"),
    WORKER_DISPLAY_NAME("worker_display_name"),
    /**
     * Its string is the camel-case workerId, while every other constant uses lowercase words
     * joined by underscores that match its own name; any consumer matching this field must use
     * that exact spelling, and deriving the name by rule from the constant would give worker_id
     * instead.
     */
    WORKER_ID("workerId"),
    WORKER_INSTANCE_ID("worker_instance_id"),
    WORKER_PLUGIN_ID("worker_plugin_id"),
    WORKER_PLUGIN_NAME("worker_plugin_name"),
    WORKER_README("worker_readme"),
    WORKER_SOURCE("worker_source"),
    WORKER_TYPE_ID("worker_type_id"),
    WORKER_TYPES("worker_types"),
    WORKER_VERSION("worker_version"),
    WORKFLOW_ID("workflow_id"),
    WORKFLOW_NAME("workflow_name"),
    WORKFLOW_RUN_ID("workflow_run_id"),
    WORKSPACE("workspace"),
    PRESET("preset"),
    WORKFLOW_COUNT("workflow_count"),
    BUNDLED_WORKER_COUNT("bundled_worker_count"),
    DASHBOARD_COUNT("dashboard_count"),
    DASHBOARDS_ACTIVATED("dashboards_activated"),
    INCLUDE_DOCUMENT("include_document"),
    INCLUDE_FILES("include_files"),
    INCLUDE_DATA("include_data"),
    DATA_BYTES("data_bytes"),
    PACKAGE_BYTES("package_bytes"),
    BLANKED_COUNT("blanked_count"),
    TEMPLATE_VERSION("template_version"),
    PACKAGE_FORMAT_VERSION("package_format_version"),
    ROWS("rows"),
    DAYS_SINCE_IMPORT("days_since_import");
    /**
     * Set once by the constructor from each constant's literal and never reassigned; it is the
     * only per-constant state.
     */
    @NotNull
    private final String key;
    private static final EnumEntries<AnalyticsKey> ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Keeps the literal exactly as written, with no trimming or case change, so a typo in a
     * constant's string goes straight into every event that uses it.
     */
    AnalyticsKey(String key) {
        this.key = key;
    }

    /**
     * Returns the same string that to places first in its pair, for example "session_id" for
     * SESSION_ID.
     */
    @NotNull
    public final String getKey() {
        return this.key;
    }

    // Pairs this key's wire name with the given value.
    @NotNull
    public final <T> Pair<String, T> to(T value) {
        // TuplesKt.to builds a new Pair with this key first and the value second, keeping the
        // value's static type, so SESSION_ID.to(42) gives Pair("session_id", 42) typed
        // Pair<String, Integer>; each call allocates a fresh pair.
        return TuplesKt.to(this.key, value);
    }

    // Callers name the pairing and the wire name in several ways; all of them are the two above.
    @NotNull public final String getValue() { return this.key; }
    /**
     * Each of the ten pairing aliases only forwards to to, so any change to to's behaviour reaches
     * every call form at once and the aliases can never disagree.
     */
    @NotNull public final <T> Pair<String, T> of(T value) { return to(value); }
    @NotNull public final <T> Pair<String, T> pair(T value) { return to(value); }
    @NotNull public final <T> Pair<String, T> withValue(T value) { return to(value); }
    @NotNull public final <T> Pair<String, T> keyed(T value) { return to(value); }
    @NotNull public final <T> Pair<String, T> toPair(T value) { return to(value); }
    @NotNull public final <T> Pair<String, T> field(T value) { return to(value); }
    @NotNull public final <T> Pair<String, T> with(T value) { return to(value); }
    /**
     * Despite its name, text neither converts nor checks its argument; a number passed here stays
     * a number in the pair's second slot.
     */
    @NotNull public final <T> Pair<String, T> text(T value) { return to(value); }
    @NotNull public final <T> Pair<String, T> pairWith(T value) { return to(value); }
    @NotNull public final <T> Pair<String, T> entry(T value) { return to(value); }
}
