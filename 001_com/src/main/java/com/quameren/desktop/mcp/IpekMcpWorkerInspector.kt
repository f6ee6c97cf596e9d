/*
 * Builds redacted, read-only views of worker plugins by merging three sources: installed package
 * manifests, types registered in the runtime registry, and editable source plugins. Every id is
 * reduced to a canonical base plugin id, so a package and all of its versioned runtime types meet
 * under one key. listCatalog returns a filtered, paged list of summaries. getWorkerContract
 * resolves one plugin version to its parameters, output fields and ports. versionFacts compares
 * the registered, built and draft states, and the toPreview converters pass free text through the
 * redactor before it leaves the class.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.assistant.SecretRedactor
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.workerplugins.identity.CatalogWorkerPolicy
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import com.quameren.desktop.workerplugins.schema.OutputField
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort

/**
 * Holds no mutable state of its own; each public call reads the registry, package manager and
 * source manager afresh, so results reflect their state at call time.
 */
class IpekMcpWorkerInspector(
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val packageManager: WorkerPluginPackageManager,
    private val sourceManager: WorkerPluginSourceManager,
    private val redactor: SecretRedactor = SecretRedactor(),
) {
    /**
     * Lists every plugin known as a package or as a registered type, sorted by canonical id, then
     * filters and pages the result. The query is matched against the already redacted display name
     * and description, so redacted text cannot be found by searching.
     */
    internal suspend fun listCatalog(
        query: String?,
        offset: Int,
        limit: Int,
    ): IpekMcpWorkerCatalogPage {
        val packages = packageManager.listPackages()
        val registeredTypes = workerTypeRegistry.list()
        val editableIds = editableSourceIds()
        // associateBy keeps only the last package when two manifests canonicalize to the same id,
        // while groupBy keeps every registered type, so all versions of one plugin land in one
        // list.
        val packageByBaseId = packages.associateBy { WorkerIdResolver.canonicalPluginId(it.manifest.workerPluginId) }
        val typesByBaseId = registeredTypes.groupBy { WorkerIdResolver.canonicalPluginId(WorkerVersionKey.basePluginId(it.id)) }
        // A null or blank query becomes an empty string, which turns the filter below into a
        // pass-through.
        val searchQuery = query?.trim()?.lowercase().orEmpty()

        // The set union lists a plugin that is both installed and registered only once, and
        // sorting keeps the order stable between calls, which offset paging depends on.
        val summaries = (packageByBaseId.keys + typesByBaseId.keys)
            .sorted()
            .map { pluginId ->
                val manifest = packageByBaseId[pluginId]?.manifest
                val relatedTypes = typesByBaseId[pluginId].orEmpty()
                // The manifest's latest version picks the matching registered type; without a
                // match, selectType falls back to the highest registered version.
                val preferredType = selectType(relatedTypes, manifest?.latestVersion)
                val schema = preferredType?.schema
                // Display name and description prefer the manifest over the registered type and
                // end with the plugin id or an empty string.
                val displayName = manifest?.displayName ?: preferredType?.displayName ?: pluginId
                val description = manifest?.description ?: preferredType?.description ?: ""
                // Category takes the opposite order: the schema's metadata wins over the manifest,
                // and "General" is the last fallback.
                val category = schema?.metadata?.category ?: manifest?.category ?: "General"

                // latestVersion uses the manifest value only when it is positive. For example, a
                // manifest latest of 0 with registered versions 2 and 5 reports 5.
                IpekMcpWorkerCatalogSummary(
                    pluginId = pluginId,
                    displayName = redactor.redact(displayName),
                    description = redactor.redact(description),
                    category = category,
                    latestVersion = manifest?.latestVersion?.takeIf { it > 0 }
                        ?: relatedTypes.mapNotNull { WorkerVersionKey.versionNumber(it.id) }.maxOrNull(),
                    installedVersions = manifest?.versions?.map { it.versionNumber }?.sorted().orEmpty(),
                    registeredRuntimeIds = relatedTypes.map { it.id }.sorted(),
                    editableSource = pluginId in editableIds,
                    contractAvailable = schema != null,
                    parameterCount = schema?.paramFields?.size ?: 0,
                    inputPortCount = schema?.effectiveInputPorts()?.size ?: 0,
                    outputPortCount = schema?.effectiveOutputPorts()?.size ?: 0,
                )
            }
            .filter { summary ->
                searchQuery.isBlank() || listOf(
                    summary.pluginId,
                    summary.displayName,
                    summary.description,
                    summary.category,
                ).any { it.lowercase().contains(searchQuery) }
            }

        // An offset below 0 becomes 0, and one past the end becomes the size, which yields an
        // empty page and a null nextOffset.
        val safeOffset = offset.coerceIn(0, summaries.size)
        // A limit of 0 or less becomes 1, and anything above MaxCatalogPageSize becomes 100.
        val safeLimit = limit.coerceIn(1, MaxCatalogPageSize)
        val page = summaries.drop(safeOffset).take(safeLimit)
        // Example: with 250 matches, offset 200 and limit 500, the limit becomes 100 and the page
        // holds 50. The next offset would be 250, which is not below 250, so it is null and ends
        // paging.
        val nextOffset = (safeOffset + page.size).takeIf { it < summaries.size }

        return IpekMcpWorkerCatalogPage(
            workers = page,
            total = summaries.size,
            offset = safeOffset,
            nextOffset = nextOffset,
        )
    }

    /**
     * Accepts either a base id or a runtime id that carries a version. An explicit
     * requestedVersion overrides the version parsed from the id. Returns null when the plugin is
     * unknown to both the package manager and the registry, or when the chosen version exists in
     * neither.
     */
    suspend fun getWorkerContract(
        workerTypeId: String,
        requestedVersion: Int? = null,
    ): IpekMcpWorkerContract? {
        // Null when the id does not parse as a runtime id, which leaves the version choice to the
        // manifest or the registry.
        val requestedExactVersion = WorkerVersionKey.parseRuntimeId(workerTypeId)?.versionNumber
        val pluginId = WorkerIdResolver.canonicalPluginId(WorkerVersionKey.basePluginId(workerTypeId))
        val manifest = packageManager.getPackage(pluginId)?.manifest
        val registeredTypes = workerTypeRegistry.list()
            .filter { WorkerIdResolver.canonicalPluginId(WorkerVersionKey.basePluginId(it.id)) == pluginId }
        if (manifest == null && registeredTypes.isEmpty()) return null
        val effectiveVersion = requestedVersion ?: requestedExactVersion
        val hasManifestVersion = manifest?.versions.orEmpty().any { it.versionNumber == effectiveVersion }
        val hasRegisteredVersion = registeredTypes.any { WorkerVersionKey.versionNumber(it.id) == effectiveVersion }
        // An explicitly requested version must exist either as a package version or as a registered type.
        if (effectiveVersion != null && !hasManifestVersion && !hasRegisteredVersion) return null
        // The chosen version comes from the request first, then from a positive manifest latest
        // version, then from the highest registered version. It is null only when none of these
        // exists.
        val latestVersion = effectiveVersion
            ?: manifest?.latestVersion?.takeIf { it > 0 }
            ?: registeredTypes.mapNotNull { WorkerVersionKey.versionNumber(it.id) }.maxOrNull()
        // A requested version that exists only in the manifest has no registered type. Without a
        // request, selectType may return the highest registered type, and schema and sdkVersion
        // then come from that type.
        val registeredType = if (effectiveVersion != null) {
            registeredTypes.firstOrNull { WorkerVersionKey.versionNumber(it.id) == effectiveVersion }
        } else {
            selectType(registeredTypes, latestVersion)
        }
        // Null when the manifest lacks this version, for example a version that is only
        // registered. Status and schemaHash are then null too.
        val versionInfo = manifest?.versions?.firstOrNull { it.versionNumber == latestVersion }
        val editableIds = editableSourceIds()
        val schema = registeredType?.schema

        // Without a registered type, the runtime id is built from pluginId and the version, so a
        // version that exists only in the manifest still gets an id.
        return IpekMcpWorkerContract(
            pluginId = pluginId,
            runtimeWorkerTypeId = registeredType?.id ?: latestVersion?.let { WorkerVersionKey.runtimeId(pluginId, it) },
            versionNumber = latestVersion,
            versionStatus = versionInfo?.status?.name,
            displayName = redactor.redact(manifest?.displayName ?: registeredType?.displayName ?: pluginId),
            description = redactor.redact(manifest?.description ?: registeredType?.description ?: ""),
            category = schema?.metadata?.category ?: manifest?.category ?: "General",
            sdkVersion = registeredType?.sdkVersion ?: versionInfo?.sdkVersion,
            schemaHash = versionInfo?.schemaHash,
            installed = manifest != null,
            registered = registeredType != null,
            editableSource = pluginId in editableIds,
            sourceState = when {
                // Editable source takes precedence over an installed package when both apply.
                pluginId in editableIds -> "editable_source"
                manifest != null -> "installed_package"
                else -> "registered_only"
            },
            contractAvailable = schema != null,
            parameters = schema?.paramFields.orEmpty().sortedBy { it.order }.map { it.toPreview() },
            outputFields = schema?.outputFields.orEmpty().map { it.toPreview() },
            inputPorts = schema?.effectiveInputPorts().orEmpty().map { it.toPreview() },
            outputPorts = schema?.effectiveOutputPorts().orEmpty().map { it.toPreview() },
        )
    }

    /**
     * Collects version facts for one plugin. latestInstalled is the highest registered version,
     * and latestBuilt is the highest manifest version with BUILT status. Any failure reading the
     * manifest collapses into a null latestBuilt instead of an exception.
     */
    internal suspend fun versionFacts(workerTypeId: String): IpekMcpWorkerVersionFacts {
        val pluginId = WorkerIdResolver.canonicalPluginId(WorkerVersionKey.basePluginId(workerTypeId))
        val registeredVersion = workerTypeRegistry.list()
            .filter { WorkerIdResolver.canonicalPluginId(WorkerVersionKey.basePluginId(it.id)) == pluginId }
            .mapNotNull { WorkerVersionKey.versionNumber(it.id) }
            .maxOrNull()
        val builtVersion = runCatching { packageManager.getPackage(pluginId)?.manifest }
            .getOrNull()
            ?.versions
            .orEmpty()
            .filter { it.status == WorkerPluginVersionStatus.BUILT }
            .maxOfOrNull { it.versionNumber }
        val editableIds = editableSourceIds()
        // Compares the editable draft with the sources of the latest built version; null when unknown.
        val draftDiffersFromLatestBuiltVersion = if (pluginId in editableIds && builtVersion != null) {
            // Any failure while loading the draft or the built sources yields null, meaning
            // unknown, and so does a missing draft through return@runCatching null.
            runCatching {
                val draft = sourceManager.loadPlugin(pluginId) ?: return@runCatching null
                val builtSource = packageManager.readVersionSource(pluginId, builtVersion)
                // A draft without build script code is compared as the default script for this
                // plugin id, and a null plugin code is compared as an empty string. A draft that
                // never set these fields therefore does not count as changed for that reason
                // alone.
                val draftBuildGradleCode = draft.buildGradleCode
                    ?: IpekMcpWorkerSourceService.defaultBuildGradleCode(pluginId)
                draft.workerPluginCode.orEmpty() != builtSource.pluginCode ||
                    draftBuildGradleCode != builtSource.buildGradleCode
            }.getOrNull()
        } else {
            null
        }
        return IpekMcpWorkerVersionFacts(
            latestInstalled = registeredVersion,
            latestBuilt = builtVersion,
            editableSource = pluginId in editableIds,
            sourceChangedSinceLatestBuild = draftDiffersFromLatestBuiltVersion,
        )
    }

    /**
     * Canonical ids of source plugins, excluding catalog workers, so a catalog worker never
     * reports editable source even when its source is present.
     */
    private suspend fun editableSourceIds(): Set<String> =
        sourceManager.listPlugins()
            .map { WorkerIdResolver.canonicalPluginId(it.workerPluginId) }
            .filter { !CatalogWorkerPolicy.isCatalogWorker(it) }
            .toSet()

    /**
     * Looks up the schema of one exact registered version. Unlike the other lookups, it applies no
     * basePluginId step to workerTypeId before building the runtime id.
     */
    fun registeredSchema(workerTypeId: String, version: Int): WorkerPluginSchema? =
        workerTypeRegistry.find(
            WorkerVersionKey.runtimeId(
                pluginId = WorkerIdResolver.canonicalPluginId(workerTypeId),
                versionNumber = version,
            )
        )?.schema

    // Prefers the exact version, otherwise the registered type with the highest version number.
    private fun selectType(
        registeredTypes: List<WorkerType>,
        preferredVersion: Int?,
    ): WorkerType? {
        preferredVersion?.let { version ->
            registeredTypes.firstOrNull { WorkerVersionKey.versionNumber(it.id) == version }?.let { return it }
        }
        // Types whose id has no version number rank as Int.MIN_VALUE, so any versioned type beats
        // them; an empty list returns null.
        return registeredTypes.maxByOrNull { WorkerVersionKey.versionNumber(it.id) ?: Int.MIN_VALUE }
    }

    /**
     * For a password string, the default is withheld entirely and the field is flagged sensitive;
     * other text defaults and descriptions are redacted. Numeric and boolean defaults are rendered
     * with toString, a list has no default, and only string and input-reference fields pass on
     * required.
     */
    private fun ParamField.toPreview(): IpekMcpParamPreview = when (this) {
        is ParamField.String -> IpekMcpParamPreview(
            propertyName = propertyName,
            displayName = displayName,
            kind = "string",
            description = redactor.redact(description),
            defaultValue = if (password) null else defaultValue?.let(redactor::redact),
            required = required,
            advanced = advanced,
            order = order,
            sensitive = password,
        )
        is ParamField.Int -> IpekMcpParamPreview(
            propertyName = propertyName,
            displayName = displayName,
            kind = "int",
            description = redactor.redact(description),
            defaultValue = defaultValue.toString(),
            advanced = advanced,
            order = order,
        )
        is ParamField.Float -> IpekMcpParamPreview(
            propertyName = propertyName,
            displayName = displayName,
            kind = "float",
            description = redactor.redact(description),
            defaultValue = defaultValue.toString(),
            advanced = advanced,
            order = order,
        )
        is ParamField.Boolean -> IpekMcpParamPreview(
            propertyName = propertyName,
            displayName = displayName,
            kind = "boolean",
            description = redactor.redact(description),
            defaultValue = defaultValue.toString(),
            advanced = advanced,
            order = order,
        )
        is ParamField.Enum -> IpekMcpParamPreview(
            propertyName = propertyName,
            displayName = displayName,
            kind = "enum",
            description = redactor.redact(description),
            defaultValue = redactor.redact(defaultValue),
            advanced = advanced,
            order = order,
            options = options,
        )
        is ParamField.List -> IpekMcpParamPreview(
            propertyName = propertyName,
            displayName = displayName,
            kind = "list",
            description = redactor.redact(description),
            advanced = advanced,
            order = order,
        )
        is ParamField.InputReference -> IpekMcpParamPreview(
            propertyName = propertyName,
            displayName = displayName,
            kind = "input_reference",
            description = redactor.redact(description),
            required = required,
            advanced = advanced,
            order = order,
            options = acceptedWorkerTypes,
        )
    }

    /**
     * Only the description is redacted; the name and subfolder pattern are copied as they are.
     */
    private fun OutputField.toPreview(): IpekMcpOutputFieldPreview = IpekMcpOutputFieldPreview(
        propertyName = propertyName,
        displayName = displayName,
        description = redactor.redact(description),
        subfolderPattern = subfolderPattern,
    )

    /**
     * Enum values are exported by name, and allowed sources are sorted so the output stays stable.
     * The description is redacted only when present.
     */
    private fun WorkerInputPort.toPreview(): IpekMcpInputPortPreview = IpekMcpInputPortPreview(
        id = id,
        label = label,
        description = description?.let(redactor::redact),
        kind = kind.name,
        cardinality = cardinality.name,
        acceptedFormats = acceptedFormats.map { it.toPreview() },
        required = required,
        allowedSources = allowedSources.map { it.name }.sorted(),
    )

    private fun WorkerOutputPort.toPreview(): IpekMcpOutputPortPreview = IpekMcpOutputPortPreview(
        id = id,
        label = label,
        description = description?.let(redactor::redact),
        kind = kind.name,
        cardinality = cardinality.name,
        producedFormats = producedFormats.map { it.toPreview() },
        required = required,
        path = path,
    )

    /**
     * Format data is copied without redaction.
     */
    private fun ArtifactFormat.toPreview(): IpekMcpArtifactFormatPreview = IpekMcpArtifactFormatPreview(
        id = id,
        extensions = extensions,
        schema = schema,
        displayName = displayName,
    )

    private companion object {
        // Upper bound on the page size that listCatalog coerces the requested limit into.
        const val MaxCatalogPageSize = 100
    }
}
