/*
 * Raises a validation result as an exception whose message joins every issue's message with "; ",
 * so issues "a" and "b" give "a; b".
 */
package com.quameren.desktop.automation.schedule

import com.quameren.desktop.automation.model.ScheduleValidationResult

class ScheduleValidationException(private val result: ScheduleValidationResult) :
    IllegalArgumentException(result.issues.joinToString("; ") { it.message })
