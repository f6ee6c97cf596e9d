/*
 * Exposes a fixed set of control channels that holds EXTERNAL_MCP and leaves UI out.
 */
package com.quameren.desktop.agentcontrol;

import java.util.Set;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;

public final class ControlPolicy {

    /**
     * Built once when the class loads and shared by every getChannels call.
     */
    @NotNull
    private static final Set<ControlChannel> channels = SetsKt.setOf(ControlChannel.EXTERNAL_MCP);

    @NotNull
    public static final Set<ControlChannel> getChannels() {
        return channels;
    }
}
