/*
 * Thrown when the host cannot run managed processes; it extends IllegalStateException and always
 * uses one fixed message.
 */
package com.quameren.workerplugin.sdk.runtime

class ManagedProcessUnavailableException : IllegalStateException(
    "Managed process execution is unavailable in this host. Update Ipek before running this worker."
)
