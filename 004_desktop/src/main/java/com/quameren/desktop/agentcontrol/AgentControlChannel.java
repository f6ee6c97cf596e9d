/*
 * Names the two channels an agent can be controlled through.
 */
package com.quameren.desktop.agentcontrol;

public enum AgentControlChannel {
   EXTERNAL_MCP,
   UI
}
