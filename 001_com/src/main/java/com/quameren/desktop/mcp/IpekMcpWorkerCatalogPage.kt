package com.quameren.desktop.mcp

/** A bounded page of the worker catalog plus cursor metadata for the next page. */
internal data class IpekMcpWorkerCatalogPage(
    val workers: List<IpekMcpWorkerCatalogSummary>,
    val total: Int,
    val offset: Int,
    val nextOffset: Int?
)
