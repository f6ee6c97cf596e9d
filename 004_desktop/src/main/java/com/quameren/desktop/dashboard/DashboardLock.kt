package com.quameren.desktop.dashboard

import kotlinx.coroutines.sync.Mutex

// Process-wide lock for dashboard work.
object DashboardLock { val lock = Mutex() }
