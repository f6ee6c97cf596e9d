/*
 * Validates a page id and multi-valued route parameters at construction, then derives a stable
 * string key from them.
 */
package com.quameren.dashboard.sdk

public data class DashboardRouteState(
  val page: String,
  val parameters: Map<String, List<String>> = emptyMap(),
) {
  init {
    require(PublicationRules.PAGE_ID.matches(page)) {
      "A dashboard page id must contain 1-80 letters, digits, dashes, or underscores"
    }
    require(parameters.size <= 100) {
      "Too many route parameters"
    }
    parameters.forEach { (key, values) ->
      require(key.isNotBlank() && key.length <= 2000) {
        "Route parameter keys are bounded non-blank strings"
      }
      // Empty value lists are rejected, so every parameter name contributes to canonicalKey.
      require(values.isNotEmpty() && values.all { it.length <= 2000 }) {
        "Route parameter '$key' needs bounded values"
      }
    }
  }

  public fun canonicalKey(): String = buildString {
    append(page)
    // Sorted names make the key independent of map order: page home with {b=[2], a=[1]} yields
    // home, U+001F, a=1, U+001F, b=2.
    parameters.toSortedMap().forEach { (name, values) ->
      values.forEach { value -> append('\u001F').append(name).append('=').append(value) }
    }
  }
}
