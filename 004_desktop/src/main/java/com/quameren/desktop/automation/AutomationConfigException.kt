/*
 * Declares an IllegalStateException subtype that carries only a message and adds no behavior.
 */
package com.quameren.desktop.automation

class AutomationConfigException(message: String) : IllegalStateException(message)
