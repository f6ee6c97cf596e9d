/*
 * Holds a value either as literal text or by the name of a setting or secret.
 */
package com.quameren.dashboard.sdk

sealed interface ActionValue {
    data class Literal(val value: String) : ActionValue
    data class Setting(val name: String) : ActionValue
    data class Secret(val name: String) : ActionValue
}
