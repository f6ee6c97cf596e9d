package com.quameren.desktop.domain.usecases.builder

/** A worker ended its run by cancelling; the run then counts as cancelled rather than failed. */
typealias WorkerCancelledException = WorkerSelfCancelledException
