/*
 * Persists the MCP server settings in a PreferenceStore: an on/off flag, a loopback host, a port,
 * an access token and layered permission switches. The port and token are created lazily, by
 * setEnabled(true) or load(), using a shared SecureRandom. Permission checks resolve in a fixed
 * order: the all-permissions switch first, then a group's own stored switch, then that group's
 * member permission keys, and finally the group default. peek() is the read-only snapshot that
 * never writes, while load() can persist a newly generated port as a side effect.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.preferences.PreferenceStore
import java.security.SecureRandom
import java.util.Base64

/**
 * Holds no mutable state of its own, so every read goes straight to the preference store and
 * reflects the latest write.
 */
class IpekMcpSettingsStore(
  private val settingsRepository: PreferenceStore,
) {
  fun isEnabled(): Boolean = settingsRepository.getBoolean(Keys.ENABLED, false)

  fun isRunControlEnabled(): Boolean = isPermissionEnabled(IpekMcpPermission.RUN_WORKFLOWS)

  /**
   * While this flag is true, isGroupEnabled returns true for every group, whatever the group or
   * member keys say.
   */
  fun areAllPermissionsEnabled(): Boolean =
    settingsRepository.getBoolean(Keys.ALL_PERMISSIONS_ENABLED, false)

  /**
   * Folds over every enum entry, so ungrouped permissions come out true and grouped ones take
   * their group's resolved value.
   */
  fun permissions(): IpekMcpPermissions = IpekMcpPermissions.default().let { permissions ->
    IpekMcpPermission.entries.fold(permissions) { current, permission ->
      current.withPermission(permission, isPermissionEnabled(permission))
    }
  }

  /**
   * An ungrouped permission's own key is never consulted here.
   */
  fun isPermissionEnabled(permission: IpekMcpPermission): Boolean {
    val group = permission.group ?: return true
    return isGroupEnabled(group)
  }

  /**
   * Example with no all flag and no group key: if any member key is stored false, the group is
   * off; if no member key is stored at all, the result is `enabledByDefault`. A group with no
   * members evaluates true, because `all` on an empty list is true.
   */
  fun isGroupEnabled(group: IpekMcpPermissionGroup): Boolean {
    if (areAllPermissionsEnabled()) return true
    // contains() is needed because getBoolean's default cannot tell an absent key from a stored
    // false.
    if (settingsRepository.contains(group.settingsKey)) {
      return settingsRepository.getBoolean(group.settingsKey, false)
    }
    val members = IpekMcpPermission.entries.filter { it.group == group }
    return members.all { member ->
      val key = member.settingsKey()
      if (settingsRepository.contains(key)) {
        settingsRepository.getBoolean(key, false)
      } else {
        group.enabledByDefault
      }
    }
  }

  /**
   * Never generates anything. An absent port reads as 0, falls outside the range and becomes null.
   * Only the token's presence is reported.
   */
  fun peek(): IpekMcpStoredState {
    val permissions = permissions()
    return IpekMcpStoredState(
      enabled = isEnabled(),
      host = readHost(),
      port = settingsRepository.getInt(Keys.PORT, 0).takeIf { it in EphemeralPortRange },
      hasToken = !settingsRepository.getStringOrNull(Keys.TOKEN).isNullOrBlank(),
      runControlEnabled = permissions.runWorkflows,
      permissions = permissions,
      allPermissionsEnabled = areAllPermissionsEnabled(),
    )
  }

  /**
   * The port default argument is evaluated before getInt runs, so a missing or out-of-range port
   * is generated and persisted first. A missing token is returned as an empty string.
   */
  fun load(): IpekMcpConfiguration {
    return IpekMcpConfiguration(
      enabled = isEnabled(),
      host = readHost(),
      port = settingsRepository.getInt(Keys.PORT, storedOrGeneratedPort()),
      token = settingsRepository.getStringOrNull(Keys.TOKEN).orEmpty(),
      permissions = permissions(),
    )
  }

  /**
   * Enabling makes sure a port and token exist before the flag is saved. Disabling leaves both in
   * place.
   */
  fun setEnabled(enabled: Boolean) {
    if (enabled) {
      // The return value is discarded; this call runs only to persist a port.
      storedOrGeneratedPort()
      if (settingsRepository.getStringOrNull(Keys.TOKEN).isNullOrBlank()) {
        generateAndStoreToken()
      }
    }
    settingsRepository.putBoolean(Keys.ENABLED, enabled)
  }

  fun setRunControlEnabled(enabled: Boolean) {
    setPermissionEnabled(IpekMcpPermission.RUN_WORKFLOWS, enabled)
  }

  /**
   * Turning the switch off writes false to every group key, so no group falls back to member keys
   * or defaults. Turning it on only sets the flag, and the group keys are ignored while it stays
   * on.
   */
  fun setAllPermissionsEnabled(enabled: Boolean) {
    if (!enabled) {
      IpekMcpPermissionGroup.entries.forEach { group ->
        settingsRepository.putBoolean(group.settingsKey, false)
      }
    }
    settingsRepository.putBoolean(Keys.ALL_PERMISSIONS_ENABLED, enabled)
  }

  /**
   * Toggles a managed subgroup as a single entry. When all permissions are enabled, enabling a
   * subgroup is already satisfied and a no-op; disabling a subgroup turns the all switch off and
   * keeps every other subgroup enabled. With all off, toggling a subgroup persists the subgroup
   * switch.
   */
  fun setGroupEnabled(group: IpekMcpPermissionGroup, enabled: Boolean) {
    if (areAllPermissionsEnabled()) {
      if (enabled) return
      // Other groups get an explicit true rather than being left unset. An unset group would fall
      // back to member keys or defaults once the all flag clears.
      IpekMcpPermissionGroup.entries.forEach { entry ->
        settingsRepository.putBoolean(entry.settingsKey, entry != group)
      }
      settingsRepository.putBoolean(Keys.ALL_PERMISSIONS_ENABLED, false)
    } else {
      settingsRepository.putBoolean(group.settingsKey, enabled)
    }
  }

  /**
   * Ungrouped permissions cannot be switched off, so the call does nothing for them.
   */
  fun setPermissionEnabled(permission: IpekMcpPermission, enabled: Boolean) {
    permission.group?.let { setGroupEnabled(it, enabled) }
  }

  /**
   * Overwrites any existing token and returns the new one.
   */
  fun regenerateToken(): String = generateAndStoreToken()

  /**
   * Afterwards, peek reports hasToken false, load returns an empty token, and the next
   * setEnabled(true) generates a fresh token.
   */
  fun revokeToken() {
    settingsRepository.remove(Keys.TOKEN)
  }

  /**
   * Example: " [::1] " normalizes to "::1" and " LocalHost " to "localhost". Any non-loopback
   * value falls back to DefaultHost when read, and the stored value is not rewritten.
   */
  private fun readHost(): String {
    val host = settingsRepository.getString(Keys.HOST, DefaultHost)
      .trim()
      .removeSurrounding("[", "]")
      .lowercase()
    return host.takeIf { it in LocalOnlyHosts } ?: DefaultHost
  }

  private fun storedOrGeneratedPort(): Int {
    val storedPort = settingsRepository.getInt(Keys.PORT, 0)
    if (storedPort in EphemeralPortRange) return storedPort
    // The bound is 65535 - 49152 + 1 = 16384, and nextInt returns 0..16383, so the port lands in
    // 49152..65535 inclusive.
    val generatedPort =
      EphemeralPortRange.first + secureRandom.nextInt(EphemeralPortRange.last - EphemeralPortRange.first + 1)
    settingsRepository.putInt(Keys.PORT, generatedPort)
    return generatedPort
  }

  private fun generateAndStoreToken(): String {
    val bytes = ByteArray(TokenBytes)
    secureRandom.nextBytes(bytes)
    // 32 random bytes encode to 43 URL-safe characters without padding.
    val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    settingsRepository.putString(Keys.TOKEN, token)
    return token
  }

  /**
   * Group switch keys come from IpekMcpPermissionGroup.settingsKey, not from this object.
   */
  object Keys {
    const val ENABLED = "mcp.enabled"
    const val HOST = "mcp.host"
    const val PORT = "mcp.port"
    const val TOKEN = "mcp.token"
    const val ALL_PERMISSIONS_ENABLED = "mcp.permission.all.enabled"
    const val RUN_CONTROL_ENABLED = "mcp.runControl.enabled"
    const val WORKFLOW_AUTHORING_ENABLED = "mcp.permission.workflowAuthoring.enabled"
    const val DESTRUCTIVE_WORKFLOW_EDITS_ENABLED = "mcp.permission.destructiveWorkflowEdits.enabled"
    const val WORKFLOW_DELETION_ENABLED = "mcp.permission.workflowDeletion.enabled"
    const val WORKER_SOURCE_AUTHORING_ENABLED = "mcp.permission.workerSourceAuthoring.enabled"
    const val WORKER_BUILD_ENABLED = "mcp.permission.workerBuild.enabled"
    const val WORKER_INSTALL_ENABLED = "mcp.permission.workerInstall.enabled"
    const val MARKETPLACE_INSTALL_ENABLED = "mcp.permission.marketplaceInstall.enabled"
    const val WORKER_UNINSTALL_ENABLED = "mcp.permission.workerUninstall.enabled"
    const val PIN_OUTPUT_ARTIFACTS_ENABLED = "mcp.permission.pinOutputArtifacts.enabled"
    const val FILE_BINDING_ENABLED = "mcp.permission.fileBinding.enabled"
    const val PROJECT_FILE_IO_ENABLED = "mcp.permission.projectFileIo.enabled"
    const val ARTIFACT_DOWNLOAD_ENABLED = "mcp.permission.artifactDownload.enabled"
    const val PROJECT_DATASTORE_WRITE_ENABLED = "mcp.permission.projectDatastoreWrite.enabled"
    const val UNATTENDED_AUTOMATION_ENABLED = "mcp.permission.unattendedAutomation.enabled"
    const val OPEN_CLOSE_PROJECTS_ENABLED = "mcp.permission.openCloseProjects.enabled"
    const val DASHBOARD_AUTHORING_ENABLED = "mcp.permission.dashboardAuthoring.enabled"
    const val DASHBOARD_BUILD_ENABLED = "mcp.permission.dashboardBuild.enabled"
    const val DASHBOARD_PUBLISHING_ENABLED = "mcp.permission.dashboardPublishing.enabled"
    const val DASHBOARD_DELETION_ENABLED = "mcp.permission.dashboardDeletion.enabled"
    const val PLAN_AUTHORING_ENABLED = "mcp.permission.planAuthoring.enabled"
  }

  private companion object {
    const val DefaultHost = "127.0.0.1"
    const val TokenBytes = 32
    /**
     * This is the dynamic/private port range. A stored port outside it is treated as absent.
     */
    val EphemeralPortRange = 49152..65535
    /**
     * Hosts are compared after trimming, unbracketing and lowercasing, so entries here must be
     * bare and lowercase.
     */
    val LocalOnlyHosts = setOf("127.0.0.1", "localhost", "::1")
    /**
     * One instance is shared by every store for port and token generation.
     */
    val secureRandom = SecureRandom()
  }
}
