package com.quameren.desktop

import com.quameren.desktop.platform.OsSupport
import java.awt.EventQueue
import java.awt.Image
import java.awt.Window
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.management.ManagementFactory
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JOptionPane

object ErrorReporter {

    /** Re-entrancy guard: errors thrown while the dialog itself is showing can't open a second dialog. */
    @Volatile
    private var inErrorDialog = false

    /**
     * Shows a modal dialog for an unhandled [throwable] on the event dispatch thread, waits for
     * the user's choice and returns it as an [ExitAction]. Returns [ExitAction.QUIT] if a dialog
     * is already showing or none can be shown.
     */
    fun reportError(window: Window?, throwable: Throwable): ExitAction {
        if (inErrorDialog) return ExitAction.QUIT
        inErrorDialog = true
        return try {
            // One-element array so the chosen action can be written from inside the lambda.
            val decision = arrayOf(ExitAction.QUIT)
            val show = Runnable { showDialog(window, decision, throwable) }
            // invokeAndWait throws when called from the dispatch thread itself, so the dialog runs
            // directly there.
            if (EventQueue.isDispatchThread()) show.run() else EventQueue.invokeAndWait(show)
            decision[0]
        } catch (_: Throwable) {
            // If we can't show a dialog at all, fall back to quitting.
            ExitAction.QUIT
        } finally {
            // Cleared even when the dialog fails, so a later error can still open a dialog.
            inErrorDialog = false
        }
    }

    /**
     * Releases [instanceGuard], starts this program again (the same Java, JVM options, class path,
     * main class and [arguments]), then exits this process. If the new process can't be started,
     * it just exits.
     */
    fun restart(instanceGuard: AutoCloseable, arguments: Array<String>): Nothing {
        runCatching {
            val runtime = ManagementFactory.getRuntimeMXBean()
            // Options from JAVA_TOOL_OPTIONS are among the JVM's arguments, and the child picks them up
            // again from the environment it inherits; given twice, an agent would stop it from starting.
            val inherited = System.getenv("JAVA_TOOL_OPTIONS").orEmpty().split(' ').toSet()
            val java = File(System.getProperty("java.home"), "bin/java").path
            val mainClass = System.getProperty("sun.java.command").substringBefore(' ')
            // Released first, so the new process finds no running instance and opens its window.
            instanceGuard.close()
            // The child inherits this process's standard streams.
            ProcessBuilder(listOf(java) + runtime.inputArguments.filterNot { it in inherited } + listOf("-cp", runtime.classPath, mainClass) + arguments)
                .inheritIO()
                .start()
        }
        // Reached even if starting the new process fails, so this process always exits.
        kotlin.system.exitProcess(0)
    }

    /** The app icon scaled to 64x64, or null if unavailable. */
    private fun loadAppIcon(): Icon? = runCatching {
        val resource = if (OsSupport.isMac()) "icon-mac.png" else "icon.png"
        val loader = Thread.currentThread().contextClassLoader
        // A missing resource or unreadable image yields null, and the dialog then shows the
        // default error icon.
        val bytes = loader?.getResourceAsStream(resource)?.use { it.readBytes() }
            ?: return@runCatching null
        val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return@runCatching null
        ImageIcon(image.getScaledInstance(64, 64, Image.SCALE_SMOOTH))
    }.getOrNull()

    private fun showDialog(parent: Window?, decision: Array<ExitAction>, throwable: Throwable) {
        val summary = buildString {
            append(throwable::class.simpleName ?: "Error")
            val message = throwable.message
            if (!message.isNullOrBlank()) {
                append(": ")
                // Long messages are cut to 300 characters before going into the dialog text.
                append(message.take(300))
            }
        }
        val text = buildString {
            append("Ipek ran into an unexpected error and can't safely continue.\n\n")
            append(summary)
            append("\n\n")
            append("The error has been reported. Restart Ipek to keep going, or quit.")
        }
        val quit = "Quit"
        val restart = "Restart Ipek"
        val choice = JOptionPane.showOptionDialog(
            parent,
            text,
            "Ipek — Unexpected Error",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.ERROR_MESSAGE,
            loadAppIcon(),
            arrayOf<Any>(quit, restart),
            restart,
        )
        // Index 1 is "Restart Ipek" in the options array; closing the dialog returns -1, which
        // counts as quit.
        decision[0] = if (choice == 1) ExitAction.RESTART else ExitAction.QUIT
    }
}
