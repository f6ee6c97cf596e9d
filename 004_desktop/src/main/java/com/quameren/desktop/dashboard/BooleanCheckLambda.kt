/*
 * Turns the dependencies' interactive check into a suspend call that takes a coroutine scope.
 */
package com.quameren.desktop.dashboard

import kotlinx.coroutines.CoroutineScope

internal class BooleanCheckLambda(private val runner: DashboardRouteDependencies) {
    suspend fun runOnScope(scope: CoroutineScope): Boolean = runner.interactive()
}
