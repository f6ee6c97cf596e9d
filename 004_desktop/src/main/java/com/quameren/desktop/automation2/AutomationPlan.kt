package com.quameren.desktop.automation2

/**
 * A validated automation plan (requirements and their digest). One class serves both the
 * hand-off and the import screens; it is parsed and checked by `handoff.PlanValidator`.
 */
typealias AutomationPlan = com.quameren.desktop.handoff.AutomationPlan
