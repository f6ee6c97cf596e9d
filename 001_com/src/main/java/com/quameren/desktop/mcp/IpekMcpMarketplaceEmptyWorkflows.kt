/*
 * Supplies an empty workflow list; being private, it is callable only within this file.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.Workflow

private suspend fun emptyMarketplaceWorkflows(): List<Workflow> = emptyList()
