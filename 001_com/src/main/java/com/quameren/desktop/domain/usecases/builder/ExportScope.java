package com.quameren.desktop.domain.usecases.builder;

/** User-selected portable export scope. */
public enum ExportScope {
    /**
     * FULL is its own constant, not a combination of GRAPH and CONFIG.
     */
    GRAPH,
    CONFIG,
    FULL
}
