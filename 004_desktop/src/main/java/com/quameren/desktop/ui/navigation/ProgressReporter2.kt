/*
 * Returns a block that reports counter over total, read when it runs; for example, 50 of 200
 * reports 0.25.
 */
package com.quameren.desktop.ui.navigation

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal fun progressReporter(
    report: (Float) -> Unit,
    counter: Ref.LongRef,
    total: Long,
): suspend CoroutineScope.() -> Unit = {
    report(counter.element.toFloat() / total)
}
