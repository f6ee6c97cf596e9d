package com.quameren.desktop.dashboard

/**
 * The capabilities the user granted one dashboard on this computer: the workflows it may run, the
 * hosts its HTTP actions may call, and whether it may write to the Project DB.
 */
data class CapabilityGrantSet(
    val allowedWorkflows: Set<String> = emptySet(),
    val allowedHosts: Set<String> = emptySet(),
    val allowsDatastoreWrites: Boolean = false,
)
