package com.quameren.desktop.mcp

// Members of the worker source service written against a variant catalog graph, a coordinator
// client and activation/skill types that no file declares, and a JSON listTools of another
// executor interface. The built IpekMcpWorkerSourceService lists the catalog through
// IpekMcpWorkerInspector and its tools as IpekMcpToolDefinition, so this file stays out of the
// build for good.
private class IpekMcpWorkerSourceServiceVariants {
    var variantGraph: IpekMcpWorkerVariantGraph? = null

    /**
     * This call does not go through callTool, so a missing variantGraph surfaces here as a thrown
     * exception rather than as an error result.
     */
    suspend fun catalog(): String = ipekMcpJson.encodeToString(listWorkerCatalog(JsonObject(emptyMap())))

    suspend fun listWorkerCatalog(arguments: JsonObject): IpekMcpWorkerSourceResult {
        // The missing-graph error carries its own code. Inside callTool it becomes an error
        // result.
        val graph = variantGraph
            ?: throw IpekMcpWorkerSourceException(
                "ACTIVATION_CATALOG_UNAVAILABLE",
                "Variant catalog graph is not configured.",
            )
        val entries = graph.activatableCatalogEntries()
            .map { spec -> entry(spec, sourceEntry(spec.packageId)) }
        return createResult(
            action = "list_worker_catalog",
            ok = true,
            message = "${entries.size} activatable variants listed.",
            workerCatalog = entries,
        )
    }

    @Serializable
    data class IpekMcpWorkerTaskStatusResult(
        val action: String,
        val ok: Boolean,
        val message: String,
        val taskId: String,
        val scenarioArtifactRef: IpekMcpArtifactRef? = null,
        val traceArtifactRef: IpekMcpArtifactRef? = null,
        val screenshotArtifactRefs: List<IpekMcpArtifactRef> = emptyList(),
        val failureArtifactRef: IpekMcpArtifactRef? = null,
        val errorCode: String? = null,
    )

    fun activationStatus(json: String): JsonElement? = ipekMcpParseJson(json)

    suspend fun listTools(): JsonElement =
        ipekMcpParseJson("""{"tools":${ipekMcpJson.encodeToString(toolDefinitions)}}""")

    suspend fun prepareWorkerVariant(context: IpekSkillContext): IpekActivationMcpStartResult =
        coordinatorClient().prepareWorkerVariant(context)

    suspend fun workerVariantStatus(jobId: String, context: IpekSkillContext): IpekActivationMcpStatusResult =
        coordinatorClient().workerVariantStatus(jobId, context)

}
