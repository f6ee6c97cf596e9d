/*
 * Carries one marketplace listing's detail: the base item plus optional readme and source text,
 * publisher metadata, port, parameter, dependency and credential lists, and project setup.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only item lacks a default, so decoding requires just that field; absent text becomes null, flags
 * false, lists empty.
 */
@Serializable
data class IpekMcpMarketplaceListingDetail(
    val item: IpekMcpMarketplaceItem,
    val readme: String? = null,
    val readmeTruncated: Boolean = false,
    val sourceCode: String? = null,
    val sourceCodeTruncated: Boolean = false,
    val license: String? = null,
    val publisher: String? = null,
    val author: String? = null,
    val homepage: String? = null,
    val inputPorts: List<String> = emptyList(),
    val outputPorts: List<String> = emptyList(),
    val parameters: List<String> = emptyList(),
    val dependencies: List<IpekMcpWorkflowDependency> = emptyList(),
    val requiredCredentials: List<String> = emptyList(),
    val graphEdges: List<String> = emptyList(),
    val projectSetup: IpekMcpProjectTemplateSetup? = null
)
