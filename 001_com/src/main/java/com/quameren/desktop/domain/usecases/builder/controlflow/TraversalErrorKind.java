/*
 * Six kinds of error that a traversal step can report.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow;

public enum TraversalErrorKind {
    ARRAY_TRAVERSAL,
    ARBITRARY_MAP_KEY,
    AMBIGUOUS_UNION,
    OBJECT_VALUE,
    UNSUPPORTED_SCALAR,
    LIMIT_EXCEEDED
}
