package com.quameren.desktop.domain.usecases.builder;

/** The concrete producer proposed for a slot or scheduled for the current run. */
public enum SourceKind {
    /**
     * Files and folders are separate kinds, so folder sources must not be treated as USER_FILE.
     */
    USER_FILE,
    USER_FOLDER,
    WORKER_OUTPUT,
    PINNED_ARTIFACT
}
