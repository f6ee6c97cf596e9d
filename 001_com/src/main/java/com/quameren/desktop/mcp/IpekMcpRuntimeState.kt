/*
 * Snapshot of the local server's runtime status, used for display and for client setup.
 */
package com.quameren.desktop.mcp

data class IpekMcpRuntimeState(
    val enabled: Boolean,
    val running: Boolean,
    val host: String,
    val port: Int?,
    val tokenPresent: Boolean,
    val runControlEnabled: Boolean,
    val endpoint: String?,
    val permissions: IpekMcpPermissions = IpekMcpPermissions.default().copy(
        runWorkflows = runControlEnabled
    ),
    val statusMessage: String? = null,
    val allPermissionsEnabled: Boolean = false
) {
    /**
     * Null when there is no endpoint; otherwise a JSON snippet with that endpoint as url and a
     * placeholder, not the real token, in the Authorization header.
     */
    val claudeCodeConfig: String?
        get() = endpoint?.let { serverUrl ->
        """
            {
              "mcpServers": {
                "ipek": {
                  "type": "http",
                  "url": "$serverUrl",
                  "headers": {
                    "Authorization": "Bearer <copy-token-from-ipek-settings>"
                  }
                }
              }
            }
            """.trimIndent()
    }
}
