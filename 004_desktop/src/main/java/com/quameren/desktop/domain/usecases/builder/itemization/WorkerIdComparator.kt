/*
 * Orders fan-out worker policies by workerId in natural order, which keeps the encoded policy
 * stable.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

class WorkerIdComparator : Comparator<UnattendedFanOutWorkerPolicy> {
        override fun compare(a: UnattendedFanOutWorkerPolicy, b: UnattendedFanOutWorkerPolicy): Int =
            compareValues(a.workerId, b.workerId)
    }
