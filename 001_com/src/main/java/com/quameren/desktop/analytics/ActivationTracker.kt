/*
 * Records first-time activation milestones from analytics events and stores a timestamp for each
 * one in the preference store. tryActivate asks the companion's mapToMilestone which milestone, if
 * any, an event reaches. It then checks the store and writes the timestamp while holding the
 * instance lock. extractSource is a standalone helper that validates the source property.
 */
package com.quameren.desktop.analytics

import com.quameren.desktop.domain.preferences.PreferenceStore

class ActivationTracker(
    private val store: PreferenceStore,
) {
    /**
     * Each key becomes the suffix of the preference key analytics.activation.<key> that
     * tryActivate reads and writes.
     */
    enum class ActivationMilestone(val key: String) {
        FIRST_WORKER_BUILD("first_worker_build"),
        FIRST_WORKFLOW_RUN("first_workflow_run"),
        FIRST_DASHBOARD_OPENED("first_dashboard_opened"),
        FIRST_AUTOMATION_ENABLED("first_automation_enabled"),
    }

    // Each milestone is reported only once; the stored timestamp marks it as already reached.
    @Synchronized
    fun tryActivate(event: AnalyticsEvent, properties: Map<String, Any?>): ActivationMilestone? {
        val milestone = mapToMilestone(event, properties) ?: return null
        val key = "analytics.activation.${milestone.key}"
        // The read and the write are not atomic in the store, so @Synchronized stops two calls on
        // this instance from both seeing null and both returning the milestone.
        return if (store.getStringOrNull(key) != null) null
        else {
            store.putString(key, System.currentTimeMillis().toString())
            milestone
        }
    }

    companion object {
        private val sourcePattern = Regex("[a-z_]{1,32}")

        /**
         * Accepts only a String of 1 to 32 lowercase letters or underscores: "onboarding_tip"
         * passes, while "Menu", "" or a non-string value gives null.
         */
        fun extractSource(properties: Map<String, Any?>): String? =
            (properties[AnalyticsKey.SOURCE.key] as? String)?.takeIf { sourcePattern.matches(it) }

        fun mapToMilestone(event: AnalyticsEvent, properties: Map<String, Any?>): ActivationMilestone? =
            when (event) {
                AnalyticsEvent.GENERATED_WORKER_BUILD_COMPLETED ->
                    ActivationMilestone.FIRST_WORKER_BUILD
                AnalyticsEvent.WORKFLOW_RUN_COMPLETED ->
                    ActivationMilestone.FIRST_WORKFLOW_RUN
                AnalyticsEvent.DASHBOARD_VIEWED ->
                    ActivationMilestone.FIRST_DASHBOARD_OPENED
                        .takeIf {
                            // has_dashboard must be exactly Boolean true, so a missing value or
                            // the string "true" gives null, and the run-health dashboard never
                            // counts.
                            properties["has_dashboard"] == true &&
                                properties["dashboard_id"] != "run-health"
                        }
                AnalyticsEvent.AUTOMATION_ENABLED ->
                    ActivationMilestone.FIRST_AUTOMATION_ENABLED
                else -> null
            }
    }
}
