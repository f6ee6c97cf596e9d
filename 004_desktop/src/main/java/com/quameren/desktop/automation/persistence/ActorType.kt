package com.quameren.desktop.automation.persistence

/**
 * Who changed an automation: the user in the app, an outside AI client over MCP, Ipek's own AI,
 * or the app itself. Stored by constant name in the audit rows.
 */
enum class ActorType {
    USER,
    EXTERNAL_MCP,
    IPEK_AI,
    SYSTEM,
}
