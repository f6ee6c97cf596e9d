/*
 * The possible results of one update check, from a found release to a failed request.
 */
package com.quameren.desktop.data.update

sealed interface UpdateStatus {
    data class Available(val info: UpdateInfo) : UpdateStatus
    data object UpToDate : UpdateStatus
    data object Disabled : UpdateStatus
    data object Failed : UpdateStatus
}
