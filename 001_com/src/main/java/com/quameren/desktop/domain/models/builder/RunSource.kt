/*
 * Nine serializable run sources, from MANUAL_UI to OTHER, each encoded by its constant name.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
enum class RunSource { MANUAL_UI, IPEK_AI, EXTERNAL_MCP, DASHBOARD, AUTOMATION_RUN_NOW, SCHEDULE, WORKER_TEST, ITEM_REDRIVE, OTHER }
