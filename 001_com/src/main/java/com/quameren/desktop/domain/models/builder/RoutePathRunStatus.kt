/*
 * Eight serializable run states; kotlinx serialization encodes each by its constant name, so
 * renaming one changes the stored form.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
enum class RoutePathRunStatus { PENDING, SELECTED, NOT_SELECTED, SUCCEEDED, PARTIAL_SUCCESS, FAILED, BLOCKED, CANCELLED }
