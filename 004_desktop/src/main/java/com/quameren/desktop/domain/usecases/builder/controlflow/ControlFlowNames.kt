package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup

// The builder screen names the control-flow classes under other names; these join them.

/** Checks a Route's paths and clauses before it is saved ([RouteEvaluator2.findFailure]). */
typealias ConditionEvaluator = RouteEvaluator2

/** The control-flow graph rules of a workflow ([ControlFlowValidator]). */
typealias ControlFlowRules = ControlFlowValidator

/** A Route's decision: a selected path or a failure ([PathOutcome]). */
typealias RouteDecision = PathOutcome

/** An exclusive input group the canvas offers for one worker input ([ControlAction]). */
typealias ControlFlowStep = ControlAction

/** The stored group for this offer, under a new id. */
fun ControlFlowStep.toControl(): WorkflowExclusiveInputGroup = ExclusiveGroupFactory.create(this)
