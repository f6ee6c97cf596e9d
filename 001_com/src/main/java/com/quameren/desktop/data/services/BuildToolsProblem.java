/*
 * Lists the ways the worker build tools can be unusable. Each constant carries a stable code
 * string, a user-facing message and a recovery hint, all read through getters.
 */
package com.quameren.desktop.data.services;

import org.jetbrains.annotations.NotNull;

public enum BuildToolsProblem {
    MISSING("missing", "Norvik's worker build tools are missing from this installation",
            "Reinstall Norvik from norvik.example to restore them."),
    NO_JDK("jdk_missing", "Norvik's Java runtime has no Java compiler", "Reinstall Norvik from norvik.example to restore it."),
    DAMAGED("damaged", "Norvik's worker build tools are damaged", "Reinstall Norvik from norvik.example to repair them."),
    /**
     * UNPACK_FAILED is the only constant whose hint asks the user to check free disk space and
     * antivirus settings instead of reinstalling.
     */
    UNPACK_FAILED("unpack_failed", "Norvik could not unpack its worker build tools",
            "Check that the disk has about 200 MB free and that your antivirus allows Norvik, then build again.");

    @NotNull
    private final String code;
    @NotNull
    private final String message;
    @NotNull
    private final String hint;

    BuildToolsProblem(String code, String message, String hint) {
        this.code = code;
        this.message = message;
        this.hint = hint;
    }

    @NotNull
    public final String getCode() {
        return code;
    }

    @NotNull
    public final String getMessage() {
        return message;
    }

    @NotNull
    public final String getHint() {
        return hint;
    }
}
