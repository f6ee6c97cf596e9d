/*
 * Five statuses a path can carry once a route has been evaluated.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow;

public enum PathStatus {
    MATCHED,
    MATCHED_OTHERWISE,
    NOT_MATCHED,
    NOT_EVALUATED_AFTER_SELECTION,
    ALSO_MATCHES
}
