/*
 * Ends a process together with its recorded descendants. Does nothing when the process is null.
 */
package com.quameren.desktop.workerplugins.runtime

internal suspend fun IpekManagedProcessRunner.terminateKnownProcessTree(
    process: Process?,
    knownDescendants: LinkedHashMap<Long, ProcessHandle>,
) {
    process ?: return
    terminateProcessTree(process, knownDescendants.values)
}
