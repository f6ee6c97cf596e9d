package com.quameren.desktop.lifecycle

import com.quameren.desktop.core.HostPlatform
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps macOS from idle-sleeping while a handle is held, by running the
 * built-in `/usr/bin/caffeinate`. Other platforms get a no-op.
 */
open class SleepBlocker(private val enabled: Boolean = true) {
    open fun acquire(): ResourceHandle {
        // When disabled or not on macOS, a no-op handle is returned, so callers never need to
        // branch on the platform.
        if (!enabled || !HostPlatform.isMacOs()) {
            return ResourceHandle { }
        }
        // `-w <our pid>` makes caffeinate exit together with this process.
        val process = runCatching {
            ProcessBuilder(caffeinateArgs(ProcessHandle.current().pid()))
                .redirectErrorStream(true)
                .start()
        }.getOrNull()
            ?: return ResourceHandle { }

        // The flag makes release idempotent, so repeated or concurrent calls destroy the process
        // only once.
        val released = AtomicBoolean(false)
        return ResourceHandle {
            if (released.compareAndSet(false, true)) {
                process.destroy()
                // If the process is still alive right after destroy, it is force-killed.
                if (process.isAlive) process.destroyForcibly()
            }
        }
    }

    companion object {
        /**
         * This shared instance always hands out no-op handles.
         */
        val disabled = SleepBlocker(enabled = false)

        /**
         * `-i` prevents idle sleep; `-w <pid>` ends the assertion when that
         * process exits.
         */
        fun caffeinateArgs(pid: Long): List<String> =
            listOf(
                "/usr/bin/caffeinate",
                "-i",
                "-w",
                pid.toString(),
            )
    }
}
