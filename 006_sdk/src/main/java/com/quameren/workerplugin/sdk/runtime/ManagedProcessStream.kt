/*
 * Names which of a process's two output channels, standard output or standard error, something
 * refers to.
 */
package com.quameren.workerplugin.sdk.runtime

enum class ManagedProcessStream {
    STDOUT,
    STDERR,
}
