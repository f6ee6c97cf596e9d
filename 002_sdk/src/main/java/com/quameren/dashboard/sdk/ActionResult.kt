package com.quameren.dashboard.sdk

/**
 * The result of invoking an action.
 */
sealed interface ActionResult {

    /**
     * The action was rejected.
     *
     * @property message an explanation of the rejection.
     */
    data class Rejected(val message: String) : ActionResult

    /**
     * The steps that carry out the action.
     *
     * @property confirm whether the plan asks for confirmation.
     * @property successMessage optional text for a successful run.
     * @property redirect optional navigation for after the plan.
     */
    data class Plan(
        val steps: List<ActionStep>,
        val confirm: Boolean = false,
        val successMessage: String? = null,
        val redirect: Navigation? = null,
    ) : ActionResult {
        /**
         * A plan with no steps cannot be built, even through copy(), which throws
         * IllegalArgumentException; confirm, successMessage and redirect on their own never make a
         * valid plan.
         */
        init {
            require(steps.isNotEmpty()) { "An action plan needs at least one step" }
        }
    }

    /** The action is not supported. */
    data object NotSupported : ActionResult
}
