package com.quameren.desktop.dashboard

import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.mcp.SourceTextEdit
import com.quameren.desktop.mcp.SourceTextEdits
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A project's dashboard files. The companion holds the JSON format the dashboard files are
 * written in and the key derivation the dashboard caches use.
 *
 * One store handles one dashboard of one project: its source and declaration under
 * `.ipek/dashboards/<id>` (see [dashboardDir]), its build (candidate and active artifact with
 * their manifests, build state and log) under `build/`, and its settings and capability grants,
 * which stay on this computer in [settings] under keys of [databaseId] and [dashboardId].
 * A manifest counts as trusted on this computer only when its artifact hash was recorded here.
 */
class DashboardStore(
    private val databaseId: String,
    private val projectRoot: File,
    private val settings: SettingsRepository?,
    val dashboardId: String,
) {
    /** The project the dashboard belongs to. */
    val id: String get() = databaseId

    val directory: File get() = projectRoot.dashboardDir(dashboardId)
    val sourceDir: File get() = File(directory, "source")
    val mainFile: File get() = File(sourceDir, "Dashboard.kt")
    private val declarationFile: File get() = File(directory, "dashboard.json")
    private val buildDir: File get() = File(directory, "build")
    private val activeManifestFile: File get() = File(buildDir, "active-manifest.json")
    private val candidateManifestFile: File get() = File(buildDir, "candidate-manifest.json")
    private val stateFile: File get() = File(buildDir, "state.json")

    /** Refuses links in the dashboard storage, then creates its folders. */
    fun initialize() {
        projectRoot.checkStorageSafe(dashboardId)
        sourceDir.mkdirs()
        buildDir.mkdirs()
    }

    /** Removes the dashboard's whole folder; links in it are refused first. */
    fun deleteDirectory(): Boolean {
        projectRoot.checkStorageSafe(dashboardId)
        return !directory.exists() || directory.deleteRecursively()
    }

    /** Writes the source and its declaration. */
    fun write(source: String, declaration: DashboardAuthoringDeclaration) {
        initialize()
        validateDeclaration(declaration)
        writeAtomically(mainFile, source.toByteArray(Charsets.UTF_8))
        writeAtomically(
            declarationFile,
            format.encodeToString(DashboardAuthoringDeclaration.serializer(), declaration).toByteArray(Charsets.UTF_8),
        )
    }

    fun declaration(): DashboardAuthoringDeclaration =
        declarationFile.takeIf(File::isFile)?.let {
            format.decodeFromString(DashboardAuthoringDeclaration.serializer(), it.readText(Charsets.UTF_8))
        } ?: DashboardAuthoringDeclaration()

    /** The source with its declaration; the revision changes whenever either changes. */
    fun loadSource(): DashboardSourceSnapshot {
        require(mainFile.isFile) { "Dashboard.kt does not exist yet." }
        return sourceSnapshot()
    }

    /** What is on disk now; an absent source reads as empty. */
    fun sourceSnapshot(): DashboardSourceSnapshot {
        val source = if (mainFile.isFile) mainFile.readText(Charsets.UTF_8) else ""
        val declaration = declaration()
        return DashboardSourceSnapshot(source, declaration, keyOf(source + "\u001F" + declarationDigest(declaration)))
    }

    fun hasSource(): Boolean = mainFile.isFile

    /** Writes the first Dashboard.kt, keeping the declaration as it stands. */
    fun createAuthoredSource(content: String): DashboardSourceSnapshot {
        require(!mainFile.exists()) { "Dashboard source already exists." }
        write(content, declaration())
        return sourceSnapshot()
    }

    /** Replaces Dashboard.kt when it still has the content hash the caller read. */
    fun replaceSource(content: String, expectedHash: String): DashboardSourceSnapshot {
        requireUnchanged(expectedHash)
        write(content, declaration())
        return sourceSnapshot()
    }

    /** Applies exact text edits to Dashboard.kt when it still has the content hash the caller read. */
    fun applyEdits(edits: List<SourceTextEdit>, expectedHash: String): DashboardSourceSnapshot {
        val current = requireUnchanged(expectedHash)
        write(SourceTextEdits.apply(current.source, edits, "Dashboard.kt"), current.declaration)
        return sourceSnapshot()
    }

    /** Replaces the declaration, leaving the source as it is. */
    fun updateDeclaration(declaration: DashboardAuthoringDeclaration): DashboardSourceSnapshot {
        validateDeclaration(declaration)
        initialize()
        writeAtomically(
            declarationFile,
            format.encodeToString(DashboardAuthoringDeclaration.serializer(), declaration).toByteArray(Charsets.UTF_8),
        )
        return sourceSnapshot()
    }

    private fun requireUnchanged(expectedHash: String): DashboardSourceSnapshot {
        val current = sourceSnapshot()
        require(mainFile.isFile) { "Dashboard source does not exist yet; use create_dashboard_source." }
        require(current.sourceFingerprint == expectedHash) {
            "Dashboard.kt changed since it was read (expected hash $expectedHash, now ${current.sourceFingerprint}). " +
                "Read it again with get_dashboard_source."
        }
        return current
    }

    /** Keeps the generated build script beside the build log. */
    fun recordBuildScript(script: String) {
        initialize()
        writeAtomically(File(buildDir, "build.gradle.kts"), script.toByteArray(Charsets.UTF_8))
    }

    fun buildState(): DashboardBuildState =
        stateFile.takeIf(File::isFile)?.let {
            runCatching { format.decodeFromString(DashboardBuildState.serializer(), it.readText(Charsets.UTF_8)) }.getOrNull()
        } ?: DashboardBuildState()

    private fun saveState(state: DashboardBuildState) {
        initialize()
        writeAtomically(stateFile, format.encodeToString(DashboardBuildState.serializer(), state).toByteArray(Charsets.UTF_8))
    }

    /** Starts a new build: the pending status is building and the last build's log is gone. */
    fun resetBuild() {
        File(buildDir, "build.log").delete()
        saveState(buildState().copy(pendingStatus = "building", pendingMessage = null, updatedAt = System.currentTimeMillis()))
    }

    /** Stores a built candidate with its build log. */
    fun saveCandidate(jar: File, manifest: DashboardTrustedManifest, buildLog: String) {
        record(jar, manifest, emptyMap())
        writeAtomically(File(buildDir, "build.log"), buildLog.toByteArray(Charsets.UTF_8))
    }

    /** Keeps the validation warnings of the last build's pages as its pending message. */
    fun setWarnings(warnings: Set<DashboardValidationIssue>) {
        if (warnings.isEmpty()) return
        saveState(buildState().copy(pendingMessage = warnings.joinToString("\n") { it.message }))
    }

    /** The log of the last build, or null when none ran. */
    fun buildLog(): String? = File(buildDir, "build.log").takeIf(File::isFile)?.readText(Charsets.UTF_8)

    /** The recorded candidate manifest as stored, trusted on this computer or not. */
    fun candidateManifest(): DashboardTrustedManifest? = storedManifest(candidateManifestFile)

    /** The active manifest as stored, trusted on this computer or not. */
    fun activeManifest(): DashboardTrustedManifest? = storedManifest(activeManifestFile)

    private fun storedManifest(file: File): DashboardTrustedManifest? =
        file.takeIf(File::isFile)?.let {
            runCatching { format.decodeFromString(DashboardTrustedManifest.serializer(), it.readText(Charsets.UTF_8)) }.getOrNull()
        }

    /** Marks the pending build failed with [message]; [code] names the failed rule when there is one. */
    fun recordFailure(message: String, code: String) {
        saveState(
            buildState().copy(
                pendingStatus = "failed",
                pendingMessage = if (code.isBlank()) message else "$message ($code)",
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Stores a built candidate (its artifact and manifest) and trusts its artifact hash on this
     * computer. The rendered outputs are previews only and are not kept.
     */
    fun record(jar: File, manifest: DashboardTrustedManifest, outputs: Map<String, DashboardRenderOutput>) {
        require(manifest.artifactHash == expectedArtifactHash(manifest)) { "Dashboard manifest integrity check failed." }
        require(jarHashOf(jar.readBytes()) == manifest.jarHash) { "Dashboard artifact integrity check failed." }
        initialize()
        Files.copy(jar.toPath(), artifactFile(manifest).toPath(), StandardCopyOption.REPLACE_EXISTING)
        writeAtomically(
            candidateManifestFile,
            format.encodeToString(DashboardTrustedManifest.serializer(), manifest).toByteArray(Charsets.UTF_8),
        )
        settings?.putString(key("trusted", manifest.artifactHash), "true")
        saveState(
            buildState().copy(
                pendingStatus = "candidate",
                pendingMessage = "${outputs.size} page(s) rendered.",
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /** The recorded candidate when this computer trusts it and its artifact is present. */
    fun recordedManifest(): DashboardTrustedManifest? = trustedManifest(candidateManifestFile)

    /** The active manifest when this computer trusts it and its artifact is present. */
    fun currentManifest(): DashboardTrustedManifest? = trustedManifest(activeManifestFile)

    /** Makes the recorded candidate the active build and returns it. */
    fun finishedManifest(): DashboardTrustedManifest {
        val candidate = recordedManifest() ?: throw IllegalStateException("No trusted dashboard candidate is recorded.")
        val previous = currentManifest()
        writeAtomically(
            activeManifestFile,
            format.encodeToString(DashboardTrustedManifest.serializer(), candidate).toByteArray(Charsets.UTF_8),
        )
        candidateManifestFile.delete()
        if (previous != null && previous.artifactHash != candidate.artifactHash) artifactFile(previous).delete()
        saveState(
            DashboardBuildState(
                activeSourceHash = candidate.sourceHash,
                activeJarHash = candidate.jarHash,
                activeArtifactHash = candidate.artifactHash,
                activeCapabilityHash = candidate.capabilityHash,
                sdkVersion = candidate.sdkVersion,
            ),
        )
        return candidate
    }

    /** The artifact file of [manifest] in the build folder. */
    fun artifactFile(manifest: DashboardTrustedManifest): File =
        File(buildDir, "dashboard-${manifest.artifactHash.take(32)}.jar")

    private fun trustedManifest(file: File): DashboardTrustedManifest? {
        val manifest = storedManifest(file) ?: return null
        if (manifest.dashboardId != dashboardId || manifest.artifactHash != expectedArtifactHash(manifest)) return null
        if (settings?.getStringOrNull(key("trusted", manifest.artifactHash)) != "true") return null
        return manifest.takeIf { artifactFile(it).isFile }
    }

    /** The stored value of a setting, else its declared default. */
    fun settingValue(propertyName: String, manifest: DashboardTrustedManifest): String? {
        val parameter = manifest.parameters.firstOrNull { it.propertyName == propertyName }
        return settings?.getStringOrNull(key("setting", propertyName)) ?: parameter?.defaultValue
    }

    fun setSetting(propertyName: String, value: String) {
        settings?.putString(key("setting", propertyName), value)
    }

    /** The stored value of a secret setting, or null when none is stored. */
    fun readSecret(propertyName: String): String? = settings?.getStringOrNull(key("setting", propertyName))

    /** A setting an action step names (an HTTP header or body), as saved on the settings page; refused when it has no value. */
    fun actionSetting(propertyName: String): String =
        currentManifest()?.let { settingValue(propertyName, it) } ?: DashboardActionStepExecutor.secureLinkResolver()(propertyName)

    /** A secret an action step names, as saved on the settings page; refused when none is stored. */
    fun actionSecret(propertyName: String): String =
        readSecret(propertyName) ?: DashboardActionStepExecutor.GUARDED_PATH_RESOLVER(propertyName)

    /** Stores a secret setting; null removes it. */
    fun storeSecret(propertyName: String, value: String?) = storeParameter(propertyName, value)

    /** Stores a setting; null removes it, so its declared default applies again. */
    fun storeParameter(propertyName: String, value: String?) {
        if (value == null) settings?.remove(key("setting", propertyName)) else setSetting(propertyName, value)
    }

    /** Grants or withdraws starting [workflow]; only workflows [manifest] declares are kept. */
    fun setWorkflowEnabled(manifest: DashboardTrustedManifest, workflow: String, enabled: Boolean) =
        setGranted("workflows", manifest.runsWorkflows, workflow, enabled)

    /** Grants or withdraws HTTPS requests to [host]; only hosts [manifest] declares are kept. */
    fun setHostEnabled(manifest: DashboardTrustedManifest, host: String, enabled: Boolean) =
        setGranted("hosts", manifest.networkHosts, host, enabled)

    /** Grants or withdraws Project DB writes; a manifest that declares none cannot be granted them. */
    fun setDatastoreWrite(manifest: DashboardTrustedManifest, enabled: Boolean) {
        settings?.putString(key("grant", "datastore"), (enabled && manifest.datastoreWrite).toString())
    }

    private fun setGranted(name: String, declared: List<String>, value: String, enabled: Boolean) {
        val current = settings?.getStringOrNull(key("grant", name))?.lines()?.filter(String::isNotBlank).orEmpty()
        val updated = (if (enabled) current + value else current - value).distinct().filter { it in declared }
        settings?.putString(key("grant", name), updated.joinToString("\n"))
    }

    /** The values of the secret settings, which rendered output must never show. */
    fun availabilityOf(manifest: DashboardTrustedManifest): DashboardAvailability =
        DashboardAvailability.Available(
            manifest.parameters.filter { it.secret }.mapNotNull { settingValue(it.propertyName, manifest) }.filter(String::isNotEmpty),
        )

    /** The capabilities the user granted on this computer, limited to those [manifest] declares. */
    internal fun grantsFor(manifest: DashboardTrustedManifest): DashboardActionPermissions {
        fun list(name: String): Set<String> =
            settings?.getStringOrNull(key("grant", name))?.lines()?.filter(String::isNotBlank)?.toSet().orEmpty()
        return DashboardActionPermissions(
            runsWorkflows = list("workflows").intersect(manifest.runsWorkflows.toSet()),
            datastoreWrite = manifest.datastoreWrite && settings?.getStringOrNull(key("grant", "datastore")) == "true",
            networkHosts = list("hosts").intersect(manifest.networkHosts.toSet()),
        )
    }

    private fun key(vararg parts: String): String = dashboardKey(databaseId, dashboardId, "store", *parts)

    private fun writeAtomically(target: File, bytes: ByteArray) {
        target.parentFile.mkdirs()
        val temp = File(target.parentFile, ".${target.name}.tmp")
        temp.writeBytes(bytes)
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        private val format = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }

        /** The JSON format of the dashboard catalog and the files beside it. */
        fun jsonFormat(): Json = format

        /** A stable key for [value]: the SHA-256 of its UTF-8 bytes as lowercase hex. */
        fun keyOf(value: String): String = digestOf(value.toByteArray(Charsets.UTF_8))

        /** The SHA-256 of [bytes] as lowercase hex. */
        fun digestOf(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** The hash of a dashboard artifact's bytes. */
        fun jarHashOf(bytes: ByteArray): String = digestOf(bytes)

        /** The hash of the declared capabilities: workflows, hosts, link hosts, datastore writes. */
        fun capabilityHashOf(
            runsWorkflows: List<String>,
            networkHosts: List<String>,
            evidenceLinkHosts: List<String>,
            datastoreWrite: Boolean,
        ): String = keyOf(
            listOf(
                runsWorkflows.sorted().joinToString(","),
                networkHosts.sorted().joinToString(","),
                evidenceLinkHosts.sorted().joinToString(","),
                datastoreWrite.toString(),
            ).joinToString("\u001F"),
        )

        /** The hash of every manifest field but the artifact hash itself. */
        fun expectedArtifactHash(manifest: DashboardTrustedManifest): String =
            keyOf(format.encodeToString(DashboardTrustedManifest.serializer(), manifest.copy(artifactHash = "")))

        fun declarationDigest(declaration: DashboardAuthoringDeclaration): String =
            keyOf(format.encodeToString(DashboardAuthoringDeclaration.serializer(), declaration))

        /** The Dashboard.kt a new data dashboard (model "data") starts from: one dataset and one page that draws it. */
        fun starterSource(): String = """
            |import com.quameren.dashboard.sdk.*
            |
            |class Dashboard : DashboardView() {
            |    override fun data(ctx: DataContext): DashboardData = DashboardData(
            |        listOf(
            |            PublicationDataset(
            |                id = "notes", title = "Notes", idColumn = "id",
            |                columns = listOf(PublicationColumn("id", PublicationColumnType.INTEGER), PublicationColumn("text", PublicationColumnType.TEXT)),
            |                rows = listOf(mapOf("id" to 1, "text" to "Edit Dashboard.kt: return this project's data from data() with ctx.query(...).")),
            |            ),
            |        ),
            |        ctx.now,
            |    )
            |
            |    override fun javascript() = "ipek.dashboard({ pages: { overview: { data: ['notes'], render: function (v) {" +
            |        " return v.h('main', { class: 'page' }, [v.h('h1', { class: 'title' }, 'Overview')," +
            |        " v.rows('notes').map(function (r) { return v.h('p', { class: 'panel', key: r._id }, r.text); })]);" +
            |        " } } } });"
            |}
            |""".trimMargin()

        /** Rejects a declaration without pages or with a blank, repeated or malformed page or setting. */
        fun validateDeclaration(declaration: DashboardAuthoringDeclaration) {
            require(declaration.entryClass.matches(Regex("[A-Za-z_][A-Za-z0-9_.]*"))) { "The entry class name is invalid." }
            require(declaration.pages.isNotEmpty()) { "A dashboard declares at least one page." }
            require(declaration.pages.all { it.matches(Regex("[a-z0-9][a-z0-9-]{0,63}")) }) {
                "Page ids use lowercase letters, digits and dashes."
            }
            require(declaration.pages.distinct().size == declaration.pages.size) { "Page ids must be unique." }
            val names = declaration.parameters.map { it.propertyName }
            require(names.distinct().size == names.size) { "Setting names must be unique." }
        }
    }
}
