package com.quameren.desktop.domain.models.builder

/**
 * Outcome of resolving a run's primary output.
 */
sealed interface RunResolution {
    /** A primary output with its artifacts was resolved. */
    data class Resolved(
        val output: ResolvedOutput,
    ) : RunResolution {
        /**
         * Printed names here and below differ from the type names, and text matched against this
         * output uses them.
         */
        override fun toString(): String = "Artifacts(output=$output)"
    }

    /** No output was designated. */
    object Unresolved : RunResolution {
        override fun toString(): String = "NoDesignation"

        /**
         * Any instance is equal to any other, so all must share one fixed hash.
         */
        override fun hashCode(): Int = -965563473

        override fun equals(other: Any?): Boolean = other is Unresolved
    }

    /** The workflow produces no output by design. */
    data class Route(
        val pathLabel: String,
    ) : RunResolution {
        override fun toString(): String = "NoOutputByDesign(pathLabel=$pathLabel)"
    }
}
