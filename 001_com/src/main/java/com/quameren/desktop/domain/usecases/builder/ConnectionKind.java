package com.quameren.desktop.domain.usecases.builder;

/** Domain distinction between static connections and config bindings. */
public enum ConnectionKind {
    /**
     * Only two kinds exist, and a binding is never a connection here.
     */
    CONNECTION,
    BINDING
}
