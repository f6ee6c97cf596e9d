package com.quameren.desktop.domain.usecases.builder.controlflow;

import com.quameren.desktop.domain.models.builder.RouteDecisionSource;

import org.jetbrains.annotations.NotNull;

/**
 * Implementations must return a non-null PortOutcome for every source.
 */
public interface RouteDecider {

    /** Obtains the {@link PortOutcome} for the given route decision source. */
    @NotNull
    PortOutcome decide(@NotNull RouteDecisionSource source);
}
