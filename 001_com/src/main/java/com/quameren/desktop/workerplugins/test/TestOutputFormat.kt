package com.quameren.desktop.workerplugins.test

/**
 * Test output formats.
 */
enum class TestOutputFormat {
    /**
     * Reordering or renaming entries changes each format's ordinal and name values.
     */
    JSON,
    CSV,
    XML,
    TEXT
}
