/*
 * Mutable box around one nullable Endpoint that starts null and is read and replaced through its
 * getter and setter.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import org.jetbrains.annotations.Nullable;

final class NodeHolder {
    @Nullable
    private Endpoint node;

    @Nullable
    public final Endpoint getNode() {
        return this.node;
    }

    public final void setNode(@Nullable Endpoint endpoint) {
        this.node = endpoint;
    }
}
