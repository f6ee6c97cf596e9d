package com.quameren.desktop.ui.navigation

import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel

/**
 * Suspends nothing itself; vm.refreshProjectDb() runs on the caller's dispatcher.
 */
internal suspend fun RefreshProjectDataCoroutine(vm: WorkflowManagerViewModel) {
    vm.refreshProjectDb()
}
