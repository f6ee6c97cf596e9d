/*
 * Keeps an MCP server handle in step with persisted MCP settings and publishes the result as one
 * observable runtime state. Each public action first changes the settings store, then starts,
 * stops or restarts the server, and finally calls refresh, which rebuilds the state from a fresh
 * settings snapshot. The running flag and status message are the only state values that do not
 * come from the store. The config and prompt builders read the same store and give null until MCP
 * is enabled, has an endpoint and holds a token. The server handle and the connection tracker are
 * only reset through stop and start.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class IpekMcpController(
    private val settingsStore: IpekMcpSettingsStore,
    private val protocolHandler: IpekMcpProtocolHandler,
    private val connectionTracker: IpekMcpConnectionTracker = IpekMcpConnectionTracker(),
    private val serverFactory: (IpekMcpConfiguration, IpekMcpProtocolHandler) -> IpekMcpServerHandle = { configuration, handler ->
        IpekMcpServer(configuration, handler)
    }
) {
    // The first state comes from the stored settings with running set to false and no message.
    // Construction never starts a server, so a caller must invoke startIfEnabled or enable to get
    // one running.
    private val _state = MutableStateFlow(settingsStore.peek().toRuntimeState(isRunning = false, message = null))
    val state: StateFlow<IpekMcpRuntimeState> = _state.asStateFlow()

    // This is the only live server handle. It is null whenever nothing has been started or after
    // stop, and start always stops and clears any previous handle before making a new one.
    private var server: IpekMcpServerHandle? = null

    // When MCP is off, this only republishes the state with running false, and the previous status
    // message is kept because no new one is passed.
    fun startIfEnabled() {
        if (settingsStore.isEnabled()) {
            start()
        } else {
            refresh(isRunning = false)
        }
    }

    fun enable() {
        // The flag is saved before start so that start's load() sees enabled as true and reports
        // the server as running once it starts.
        settingsStore.setEnabled(true)
        start()
    }

    fun disable() {
        // The server is stopped before the flag is cleared. stop() publishes a state that keeps
        // the old message, and the refresh below then replaces it with the disabled message.
        stop()
        settingsStore.setEnabled(false)
        refresh(isRunning = false, message = "MCP server disabled.")
    }

    fun regenerateToken() {
        settingsStore.regenerateToken()
        // The running server was built from the configuration loaded when it started, so it has to
        // be restarted to pick up the new token. When MCP is off, only the state is refreshed.
        if (settingsStore.isEnabled()) {
            restart(message = "Token regenerated. MCP server restarted.")
        } else {
            refresh(isRunning = false, message = "Token regenerated.")
        }
    }

    /**
     * Stops the server first, then turns MCP off and clears the stored token.
     */
    fun revokeToken() {
        stop()
        settingsStore.setEnabled(false)
        // From here on currentBearerToken and every config builder return null, because enabled is
        // now false.
        settingsStore.revokeToken()
        refresh(isRunning = false, message = "MCP token revoked. Server disabled.")
    }

    fun setRunControlEnabled(enabled: Boolean) {
        setPermissionEnabled(IpekMcpPermission.RUN_WORKFLOWS, enabled)
    }

    /** Turns the switch that allows every permission on or off. */
    fun setAllPermissionsEnabled(enabled: Boolean) {
        // The current running flag is carried over and the server is not restarted. Only the
        // stored setting and the published state change.
        settingsStore.setAllPermissionsEnabled(enabled)
        refresh(
            isRunning = _state.value.running,
            message = if (enabled) {
                "Your AI may now do everything, including anything added in future updates."
            } else {
                "Running, Project DB changes, deleting and publishing are off. " +
                    "Your AI can still plan and build."
            }
        )
    }

    fun setPermissionEnabled(permission: IpekMcpPermission, enabled: Boolean) {
        settingsStore.setPermissionEnabled(permission, enabled)
        // A permission that belongs to a group gets a short message built from the group label,
        // for example a group labelled X gives "X: allowed." or "X: off.". The longer
        // per-permission text below is used only when group is null.
        val group = permission.group
        refresh(
            isRunning = _state.value.running,
            message = group?.label?.plus(": ${if (enabled) "allowed" else "off"}.")
                ?: permissionStatusMessage(permission, enabled)
        )
    }

    /**
     * Current MCP bearer token while MCP is enabled and a token is stored, otherwise null.
     */
    fun currentBearerToken(): String? =
        settingsStore.peek().takeIf { it.enabled && it.tokenPresent }?.let { settingsStore.load().token }

    fun currentClaudeCodeConfig(): String? {
        // The cheap peek() snapshot decides readiness. The full load() that reveals the token
        // happens only inside currentBearerToken, after enabled and tokenPresent have been
        // checked.
        val current = settingsStore.peek().takeIf { it.enabled } ?: return null
        val endpoint = current.endpoint ?: return null
        val token = currentBearerToken() ?: return null
        // Endpoint and token go into the JSON template unchanged. trimIndent then removes the
        // shared indentation and the blank first and last lines.
        return """
        {
          "mcpServers": {
            "ipek": {
              "type": "http",
              "url": "$endpoint",
              "headers": {
                "Authorization": "Bearer $token"
              }
            }
          }
        }
        """.trimIndent()
    }

    // The readiness checks match currentClaudeCodeConfig, but the output here is a TOML table for
    // the Codex config file instead of JSON.
    fun currentCodexConfig(): String? {
        val current = settingsStore.peek().takeIf { it.enabled } ?: return null
        val endpoint = current.endpoint ?: return null
        val token = currentBearerToken() ?: return null
        return """
        [mcp_servers.ipek]
        url = "$endpoint"
        http_headers = { Authorization = "Bearer $token" }
        """.trimIndent()
    }

    /**
     * Connection prompt for Claude Code built from the current config, or null when MCP is not ready.
     */
    fun currentClaudeCodeConnectionPrompt(project: Project? = null): String? {
        // A null config means MCP is not enabled, has no endpoint or has no token, and in that
        // case no prompt is built.
        val config = currentClaudeCodeConfig() ?: return null
        return connectionPrompt(
            agentName = "Claude Code",
            configPath = "~/.claude.json",
            configFormat = "json",
            config = config,
            project = project,
            privacyNotice = "Add mcpServers.ipek at user scope. Keep the bearer token out of " +
                "project .mcp.json files and version control; do not repeat it in your reply."
        )
    }

    fun currentCodexConnectionPrompt(project: Project? = null): String? {
        val config = currentCodexConfig() ?: return null
        // No privacyNotice is passed, so the Codex prompt goes straight from the merge instruction
        // to the fenced config.
        return connectionPrompt(
            agentName = "Codex",
            configPath = "~/.codex/config.toml",
            configFormat = "toml",
            config = config,
            project = project
        )
    }

    /** One connect-and-summarize prompt; agent identity and current config vary. */
    private fun connectionPrompt(
        agentName: String,
        configPath: String,
        configFormat: String,
        config: String,
        project: Project?,
        privacyNotice: String? = null
    ): String = buildString {
        appendLine(
            "Connect this $agentName session to Ipek's localhost MCP server using the configuration below."
        )
        appendLine()
        appendLine(
            "Ipek is a local-first desktop workflow builder and development environment for " +
                "automating repetitive data work across files and APIs. Your AI helps plan and " +
                "build workflows and dashboards; workflows run on this computer, with inputs and " +
                "results you can inspect."
        )
        appendLine()
        appendLine(
            "Merge this Ipek server entry into $configPath, preserving other servers and settings. " +
                "Then connect to it. If a client reload is needed, tell me how to reconnect."
        )
        // The notice is written on the line directly above the code fence, and only when one was
        // given.
        privacyNotice?.let { appendLine(it) }
        // configFormat becomes the fence's language tag, for example json or toml, so the agent
        // can read the block as that format.
        appendLine("```$configFormat")
        appendLine(config)
        appendLine("```")
        // The paragraph about the open project appears only when a project is passed. Without one,
        // the prompt skips straight to the steps.
        project?.let { current ->
            appendLine()
            appendLine(
                "The Ipek project open right now is \"${current.name}\", in ${current.folderPath}. " +
                    "You can read its folders and files there directly, such as workflow run " +
                    "folders. Make changes through Ipek's MCP tools, so Ipek's permissions, " +
                    "revision checks and checkpoints apply."
            )
        }
        appendLine()
        appendLine("Once connected:")
        appendLine(
            "1. Call get_ipek_guide with no arguments. It is Ipek's handbook for AI, bundled with " +
                "the app: how projects, workflows, workers, the Library, the Marketplace, the " +
                "Project DB and the Project document fit together, how to plan an automation " +
                "with me, and the rules that always apply. Some clients shorten MCP server " +
                "instructions, so rely on the guide."
        )
        appendLine(
            "2. Call get_current_project. If a project is open, inspect its Project document " +
                "(start with the index), recordings, workflows, dashboards and Project DB. " +
                "Check which workers are already installed with list_worker_catalog."
        )
        // This is the last appendLine. The trimEnd after the builder removes its trailing newline,
        // so the prompt ends on the text of step 3.
        appendLine(
            "3. Briefly summarize what Ipek can do, which installed workers look useful, and the " +
                "open project's current state. If no project is open, explain that and ask what " +
                "I want to work on. Keep this initial exploration read-only; when I give you a " +
                "task, propose a plan before building or running anything."
        )
    }.trimEnd()

    // These are the same readiness checks as the other builders, but the output is plain labelled
    // lines for any MCP client instead of a client-specific file format.
    fun currentGenericConnectionDetails(): String? {
        val current = settingsStore.peek().takeIf { it.enabled } ?: return null
        val endpoint = current.endpoint ?: return null
        val token = currentBearerToken() ?: return null
        return """
        Ipek MCP
        Transport: Streamable HTTP
        URL: $endpoint
        Authorization: Bearer $token
        Add these details to your MCP client's private, user-level configuration. Keep the token out of project files and version control.
        """.trimIndent()
    }

    // stop is public and is also used by disable, revokeToken and restart. With no server it still
    // clears the tracked connections and republishes running false, keeping the previous message.
    fun stop() {
        server?.stop()
        server = null
        connectionTracker.clear()
        refresh(isRunning = false)
    }

    private fun start(message: String = "MCP server running.") {
        // load() is used here, not peek(), because the server needs the token itself and not just
        // whether one is present.
        val configuration = settingsStore.load()
        // Any earlier handle is stopped first, so at most one server is ever active.
        server?.stop()
        server = null
        // An enabled configuration with a blank token is reported and the method returns before
        // the factory is called, which leaves server null.
        if (configuration.enabled && configuration.token.isBlank()) {
            refresh(isRunning = false, message = "MCP token is missing. Regenerate the token in Settings to start the server.")
            return
        }
        // On failure, server stays null from the reset above. The message falls back to the
        // exception's class name when its message is null, for example "Failed to start MCP
        // server: BindException".
        runCatching {
            serverFactory(configuration, protocolHandler).also { it.start() }
        }.onSuccess { startedServer ->
            server = startedServer
            // The running flag follows the loaded enabled flag, not simply the fact that start()
            // succeeded.
            refresh(isRunning = configuration.enabled, message = message)
        }.onFailure { throwable ->
            refresh(
                isRunning = false,
                message = "Failed to start MCP server: ${throwable.message ?: throwable::class.simpleName.orEmpty()}"
            )
        }
    }

    private fun restart(message: String) {
        // stop publishes a not-running state that keeps the old message, and start then publishes
        // the new outcome. The given message appears only if the start succeeds.
        stop()
        start(message = message)
    }

    private fun refresh(isRunning: Boolean, message: String? = null) {
        // Each refresh reads a new settings snapshot, so the published state always matches the
        // store after the change just made.
        val stored = settingsStore.peek()
        // A null message keeps the previous status text. For example, stop() after "Token
        // regenerated." still shows "Token regenerated.".
        _state.value = stored.toRuntimeState(isRunning = isRunning, message = message ?: _state.value.statusMessage)
    }

    // Every stored field is copied one to one. Only running and statusMessage come from the
    // arguments.
    private fun IpekMcpStoredState.toRuntimeState(isRunning: Boolean, message: String?): IpekMcpRuntimeState {
        return IpekMcpRuntimeState(
            enabled = enabled,
            running = isRunning,
            host = host,
            port = port,
            tokenPresent = tokenPresent,
            runControlEnabled = runControlEnabled,
            endpoint = endpoint,
            permissions = permissions,
            statusMessage = message,
            allPermissionsEnabled = allPermissionsEnabled
        )
    }

    // The when has no else branch, so every IpekMcpPermission constant must be listed here. The
    // text is only used for permissions that have no group.
    private fun permissionStatusMessage(permission: IpekMcpPermission, enabled: Boolean): String = when (permission) {
        IpekMcpPermission.WORKFLOW_AUTHORING -> {
            if (enabled) "Agent workflow editing enabled." else "Agent workflow editing disabled."
        }
        IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS -> {
            if (enabled) "Agent destructive workflow edits enabled." else "Agent destructive workflow edits disabled."
        }
        IpekMcpPermission.WORKFLOW_DELETION -> {
            if (enabled) "Agent workflow deletion enabled." else "Agent workflow deletion disabled."
        }
        IpekMcpPermission.WORKER_SOURCE_AUTHORING -> {
            if (enabled) "Agent worker source editing enabled." else "Agent worker source editing disabled."
        }
        IpekMcpPermission.WORKER_BUILD -> {
            // The enabled text for build and install permissions warns that the AI may run local
            // tooling or load executable code, and the disabled text is a short status.
            if (enabled) {
                "Agent worker builds enabled. Your connected AI may execute local build tooling."
            } else {
                "Agent worker builds disabled."
            }
        }
        IpekMcpPermission.WORKER_INSTALL -> {
            if (enabled) {
                "Agent worker installs enabled. Your connected AI may load executable worker code."
            } else {
                "Agent worker installs disabled."
            }
        }
        IpekMcpPermission.MARKETPLACE_INSTALL -> {
            if (enabled) {
                "Agent Marketplace downloads enabled. Your connected AI may install catalog workers and add workflow packages; per-call confirm fields are agent acknowledgements."
            } else {
                "Agent Marketplace downloads disabled."
            }
        }
        IpekMcpPermission.WORKER_UNINSTALL -> {
            if (enabled) {
                "Agent worker removal enabled. Your connected AI may delete installed worker packages; confirmUninstall is an agent acknowledgement."
            } else {
                "Agent worker removal disabled."
            }
        }
        IpekMcpPermission.RUN_WORKFLOWS -> {
            if (enabled) {
                "Agent run control enabled. Your connected AI may start runs; confirmRun is an agent acknowledgement, not a separate user approval."
            } else {
                "Agent run control disabled."
            }
        }
        // This permission returns the same text whether enabled is true or false, because it no
        // longer controls anything.
        IpekMcpPermission.PLAN_AUTHORING ->
            "The retired Plan workflows permission no longer controls anything. Your AI reads recordings without a toggle."
        IpekMcpPermission.PIN_OUTPUT_ARTIFACTS -> {
            if (enabled) "Agent artifact pinning enabled." else "Agent artifact pinning disabled."
        }
        IpekMcpPermission.FILE_BINDING -> {
            if (enabled) {
                "Agent file binding enabled. Your connected AI can list project files and bind paths inside the project root into workflows."
            } else {
                "Agent file binding disabled."
            }
        }
        IpekMcpPermission.PROJECT_FILE_IO -> {
            if (enabled) {
                "Agent project file access enabled. Your connected AI can read (redacted) and write files inside the project root."
            } else {
                "Agent project file access disabled."
            }
        }
        IpekMcpPermission.ARTIFACT_DOWNLOAD -> {
            if (enabled) {
                "Agent artifact downloads enabled. Your connected AI can read run output bytes (base64, size-capped)."
            } else {
                "Agent artifact downloads disabled."
            }
        }
        IpekMcpPermission.PROJECT_DATASTORE_WRITE -> {
            // Turning this off still leaves inspecting and querying the Project DB available, and
            // the message says so.
            if (enabled) {
                "Agent Project DB changes enabled. Your connected AI can insert, update, and delete " +
                    "rows; schema and destructive changes still require a reviewed preview and take " +
                    "a recovery snapshot first."
            } else {
                "Agent Project DB changes disabled. Inspecting and querying Project DB stays available."
            }
        }
        // The disabled message states that existing schedules keep their current state, so turning
        // this off does not pause or disarm anything.
        IpekMcpPermission.UNATTENDED_AUTOMATION -> {
            if (enabled) {
                "Agent unattended Automation enabled. Your connected AI may arm, pause, resume, or " +
                    "change schedules after an exact preview acknowledgement."
            } else {
                "Agent unattended Automation disabled. Existing schedules keep their current state."
            }
        }
        IpekMcpPermission.OPEN_CLOSE_PROJECTS -> {
            if (enabled) {
                "Agent project open/close enabled. Your connected AI may open a saved project or close the visible project; they cannot create or delete projects."
            } else {
                "Agent project open/close disabled."
            }
        }
        IpekMcpPermission.DASHBOARD_AUTHORING -> {
            if (enabled) {
                "Agent dashboard creation and source editing enabled."
            } else {
                "Agent dashboard creation and source editing disabled."
            }
        }
        IpekMcpPermission.DASHBOARD_BUILD -> {
            if (enabled) {
                "Agent dashboard builds enabled. Your connected AI may compile, preview, and activate local dashboard code."
            } else {
                "Agent dashboard builds disabled."
            }
        }
        IpekMcpPermission.DASHBOARD_PUBLISHING -> {
            // Turning publishing off leaves publisher credentials and existing hosted releases
            // unchanged, as the disabled message says.
            if (enabled) {
                "Agent hosted publishing enabled. Your connected AI may use the separately signed-in publisher after exact destination, audience, generation, policy, and snapshot confirmations."
            } else {
                "Agent hosted publishing disabled. Publisher credentials and existing hosted releases are unchanged."
            }
        }
        // This last branch completes the list of constants in the when.
        IpekMcpPermission.DASHBOARD_DELETION -> {
            if (enabled) "Agent dashboard deletion enabled." else "Agent dashboard deletion disabled."
        }
    }
}
