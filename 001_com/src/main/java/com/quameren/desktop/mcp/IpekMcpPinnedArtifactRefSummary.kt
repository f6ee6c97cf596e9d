package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * MCP용 PinnedArtifactRef 요약 모델.
 */
@Serializable
public data class IpekMcpPinnedArtifactRefSummary(
  public val runId: String,
  public val workerId: String,
  public val outputPortId: String,
  public val artifactManifestId: String,
)
