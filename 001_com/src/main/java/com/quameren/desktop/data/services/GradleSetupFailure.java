/*
 * Lists the kinds of Gradle setup failure, each pairing a code string with a user-facing message;
 * only the message has a getter.
 */
package com.quameren.desktop.data.services;

import org.jetbrains.annotations.NotNull;

public enum GradleSetupFailure {
    DOWNLOAD("download_failed", "Couldn't download Gradle"),
    BUSY("busy", "Another Gradle download is still running"),
    INSTALL("install_failed", "Gradle downloaded but couldn't be unpacked"),
    RUN("run_failed", "Gradle couldn't start"),
    /**
     * UNKNOWN holds the generic code "failed" and a generic message, unlike the more specific
     * codes above.
     */
    UNKNOWN("failed", "Gradle setup failed");

    @NotNull
    private final String code;
    @NotNull
    private final String message;

    GradleSetupFailure(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @NotNull
    public final String getMessage() {
        return message;
    }
}
