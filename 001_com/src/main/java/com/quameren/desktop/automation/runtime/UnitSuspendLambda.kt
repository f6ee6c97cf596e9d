package com.quameren.desktop.automation.runtime

// Suspending no-op action.
internal val unitSuspendLambda: suspend () -> Unit = { }
