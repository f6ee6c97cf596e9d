package com.quameren.dashboard.sdk

/**
 * A request to invoke an action.
 *
 * @property id the identifier of the action.
 * @property parameters the parameters provided for the invocation.
 */
data class ActionRequest(
    val id: String,
    val parameters: Map<String, List<String>> = emptyMap(),
) {
    /** Returns the first value of the named parameter, or `null` if it is absent. */
    fun first(name: String): String? = parameters[name]?.firstOrNull()

    /** Returns all values of the named parameter. */
    fun all(name: String): List<String> = parameters[name].orEmpty()
}
