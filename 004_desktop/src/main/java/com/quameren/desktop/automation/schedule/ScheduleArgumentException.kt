/*
 * Subclasses IllegalArgumentException, so handlers for that type also catch schedule argument
 * errors.
 */
package com.quameren.desktop.automation.schedule

class ScheduleArgumentException(message: String) : IllegalArgumentException(message)
