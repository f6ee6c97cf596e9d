/*
 * Only Accepted carries a value; the covariant T lets the three objects serve as any
 * GrantStatus<T>.
 */
package com.quameren.desktop.dashboard

sealed interface GrantStatus<out T> {
    data class Accepted<T>(val value: T) : GrantStatus<T>

    data object UnknownOrSpent : GrantStatus<Nothing>

    data object Mismatch : GrantStatus<Nothing>

    data object Expired : GrantStatus<Nothing>
}
