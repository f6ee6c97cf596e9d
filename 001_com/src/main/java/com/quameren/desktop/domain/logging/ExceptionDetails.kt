package com.quameren.desktop.domain.logging

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Builds a concise descriptor of an exception as log metadata.
 */
object ExceptionDetails {

    /**
     * Descriptor entries: always `exception` (simple class),
     * `exceptionMessage` and the thrown `exceptionClass`, plus the `rootCause`
     * behind wrappers when it differs from the thrown exception, and
     * `exceptionAt` (first plugin frame) when one is found.
     */
    fun describe(throwable: Throwable): Map<String, String> = buildMap {
        put("exception", throwable.javaClass.simpleName)
        put("exceptionMessage", throwable.message.orEmpty())

        // Fully qualified name, unlike the simple name stored under "exception".
        put("exceptionClass", throwable.javaClass.name)

        val rootCause = rootCause(throwable)
        // Identity check: rootCause returns the thrown exception itself when it has no cause.
        if (rootCause !== throwable) {
            put("rootCause", rootCause.javaClass.name)
            put("rootCauseMessage", rootCause.message.orEmpty())
        }

        (originLocation(rootCause) ?: originLocation(throwable))
            ?.let { put("exceptionAt", it) }
    }

    /**
     * Follows the cause chain to its end; bounded on count *and* identity so
     * a cyclic cause chain cannot loop forever.
     */
    private fun rootCause(throwable: Throwable): Throwable {
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current = throwable
        // add() fails on a throwable already visited, which stops cycles; the size cap stops after
        // 32 throwables.
        while (seen.add(current) && seen.size <= 32) {
            current = current.cause ?: return current
        }
        return current
    }

    /**
     * First frame loaded by the plugin class loader, formatted as
     * `Class.method(File:line)`.
     */
    private fun originLocation(throwable: Throwable): String? {
        // Matched by class loader name. Frames whose class loader has no name never match.
        val frame = throwable.stackTrace.firstOrNull { it.classLoaderName == "ipek-plugin" }
            ?: return null
        val location = when {
            frame.fileName == null -> "Unknown Source"
            // A negative line number means the line is unavailable, so only the file name is kept.
            // Example: "a.B.run(B.kt:42)".
            frame.lineNumber >= 0 -> "${frame.fileName}:${frame.lineNumber}"
            else -> frame.fileName
        }
        return "${frame.className}.${frame.methodName}($location)"
    }
}
