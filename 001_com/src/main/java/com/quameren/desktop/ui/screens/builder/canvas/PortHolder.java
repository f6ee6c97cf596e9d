/*
 * Mutable holder that pairs a nullable TokenCards port with a nullable label. Both start null, and
 * the setters replace each one independently without checking it against the other.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import org.jetbrains.annotations.Nullable;

final class PortHolder {
    @Nullable
    private TokenCards port;
    @Nullable
    private String label;

    @Nullable
    public final TokenCards getPort() {
        return this.port;
    }

    public final void setPort(@Nullable TokenCards tokenCards) {
        this.port = tokenCards;
    }

    @Nullable
    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(@Nullable String str) {
        this.label = str;
    }
}
