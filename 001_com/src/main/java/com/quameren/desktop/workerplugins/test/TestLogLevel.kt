package com.quameren.desktop.workerplugins.test

/**
 * Test log levels.
 */
enum class TestLogLevel {
    /**
     * Declared from least to most severe; ordinal and compareTo follow this order, so reordering
     * changes comparisons.
     */
    DEBUG,
    INFO,
    WARN,
    ERROR
}
