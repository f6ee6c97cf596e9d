package com.quameren.desktop

import java.awt.GraphicsEnvironment
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ErrorReporterTest {

    @Test
    fun `an error that no dialog can be shown for ends in quit, and the next error is reported again`() {
        // Tests run headless, so the crash dialog cannot open; the reporter falls back to quitting.
        assertTrue(GraphicsEnvironment.isHeadless())
        assertEquals(ExitAction.QUIT, ErrorReporter.reportError(null, IllegalStateException("boom")))
        // The re-entrancy guard is cleared after a failed dialog, so a later error takes the same path.
        assertEquals(ExitAction.QUIT, ErrorReporter.reportError(null, RuntimeException("again")))
    }
}
