package com.quameren.desktop.domain.models.builder;

/** Classification of an edge, derived from its endpoints. */
public enum EdgeKind {
    /**
     * A switch over EdgeKind must handle all three constants.
     */
    CONDITION,
    ROUTE,
    JOIN_PATHS
}
