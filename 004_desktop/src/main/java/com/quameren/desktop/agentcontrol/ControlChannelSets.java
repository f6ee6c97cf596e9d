/*
 * Exposes one fixed set of control channels that holds only EXTERNAL_MCP, so UI is never part of
 * it.
 */
package com.quameren.desktop.agentcontrol;

import java.util.Set;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;

public final class ControlChannelSets {
   @NotNull
   private static final Set<AgentControlChannel> channels = SetsKt.setOf(AgentControlChannel.EXTERNAL_MCP);

   @NotNull
   public static final Set<AgentControlChannel> getChannels() {
      return channels;
   }
}
