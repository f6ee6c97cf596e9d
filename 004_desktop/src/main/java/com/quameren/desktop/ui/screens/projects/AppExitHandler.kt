package com.quameren.desktop.ui.screens.projects

/**
 * Ends the application, e.g. after a cleanup that removed its settings.
 */
fun interface AppExitHandler {
    fun exit(status: Int)
}

/** Leaves the application running; the default where no handler is handed in. */
class NoOpAppExitHandler : AppExitHandler {
    override fun exit(status: Int) = Unit
}

/** Ends the running process with the given status. */
class ProcessExitHandler : AppExitHandler {
    override fun exit(status: Int) {
        kotlin.system.exitProcess(status)
    }
}
