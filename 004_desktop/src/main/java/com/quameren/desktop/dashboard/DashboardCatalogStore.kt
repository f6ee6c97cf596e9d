/*
 * Keeps a project's list of dashboards in a JSON catalog file under the project root and applies
 * create, rename, delete, restore and run-health visibility changes to it. Every public operation
 * reads the catalog under the process-wide lock: it rereads the file through loadCatalog, passes
 * the entries through normalizeDashboards, and, when something changes, writes the whole list back
 * through saveCatalog. saveCatalog validates the list again and replaces the file by way of a
 * temporary file. Normalization always supplies a project-dashboard entry, hidden until used, so
 * saved lists are never empty and that entry counts toward MAX_DASHBOARDS. The built-in run health
 * dashboard is never stored; it is built for listings and rejected as a catalog id.
 */
package com.quameren.desktop.dashboard

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Persists the project's dashboard catalog. `.ipek/dashboards.json` names which dashboards exist.
 * Thread-safe within this process: all stores share one catalog lock.
 */
class DashboardCatalogStore(
    private val projectRoot: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val idSource: () -> String = { UUID.randomUUID().toString().take(8) },
) {
    // Fixed path under projectRoot; checkStoragePath rechecks it for symbolic links and
    // containment before every read and write.
    private val catalogFile = File(projectRoot, ".ipek/dashboards.json")

    // Includes hidden entries, and the hidden default when the file lacks it, so callers get every
    // id the store accepts rather than only the shown ones.
    fun listDashboards(): List<DashboardDescriptor> = synchronized(catalogLock) {
        normalizeDashboards(loadCatalog())
    }

    /** Run health first unless it is hidden, followed by the visible project dashboards. */
    fun listVisibleDashboards(): List<DashboardDescriptor> {
        synchronized(catalogLock) {
            val catalog = loadCatalog()
            val dashboards = normalizeDashboards(catalog).filter { it.isVisible() }
            // The hidden flag only takes effect while some project dashboard is visible; if the
            // last visible one is deleted or its files vanish, run health reappears first even
            // though the flag stays set.
            return if (catalog.runHealthHidden && dashboards.isNotEmpty()) {
                dashboards
            } else {
                listOf(runHealthDescriptor()) + dashboards
            }
        }
    }

    fun setRunHealthHidden(hidden: Boolean) {
        synchronized(catalogLock) {
            val catalog = loadCatalog()
            if (hidden) {
                // A hidden entry whose files still exist counts here, so run health can't be
                // hidden while no other dashboard would show.
                require(normalizeDashboards(catalog).any { it.isVisible() }) {
                    "Run health is the only dashboard in this project. Add another dashboard before removing it."
                }
            }
            // Skips the write when the flag already matches; the saved list may include a default
            // entry that normalization just added.
            if (catalog.runHealthHidden != hidden) {
                saveCatalog(normalizeDashboards(catalog), runHealthHidden = hidden)
            }
        }
    }

    // Run health isn't in the catalog, so it is looked up in the visible listing and yields null
    // while it is hidden behind other dashboards.
    fun findDashboard(id: String): DashboardDescriptor? = if (id == RUN_HEALTH_DASHBOARD_ID) {
        listVisibleDashboards().firstOrNull { it.id == id }
    } else {
        listDashboards().firstOrNull { it.id == id }
    }

    fun requireDashboard(id: String): DashboardDescriptor {
        require(id != RUN_HEALTH_DASHBOARD_ID) {
            "Run health (dashboardId $RUN_HEALTH_DASHBOARD_ID) is Ipek's built-in dashboard: " +
                "it has no source and can't be changed. Call create_dashboard to add a new " +
                "dashboard and use the dashboardId it returns."
        }
        // Hidden entries, including the added default, still resolve here; only unknown ids fail.
        return listDashboards().firstOrNull { it.id == id }
            ?: throw IllegalArgumentException(
                "Dashboard '$id' does not exist. Call list_dashboards to choose an available dashboard."
            )
    }

    fun createDashboard(title: String): DashboardDescriptor {
        synchronized(catalogLock) {
            val catalog = loadCatalog()
            val dashboards = normalizeDashboards(catalog)
            val safeTitle = validateTitle(title)
            // A tombstone is the default entry that is hidden and has no files on disk; a hidden
            // default whose files still exist counts as visible and is not reused.
            val tombstone = dashboards.firstOrNull {
                it.id == PROJECT_DASHBOARD_ID && !it.isVisible()
            }
            if (tombstone != null) {
                // Reuse the hidden default dashboard entry instead of adding a new one.
                val revision = Math.addExact(tombstone.lifecycleRevision, 1)
                val descriptor = tombstone.copy(
                    title = safeTitle,
                    updatedAt = clock(),
                    lifecycleRevision = revision,
                    hidden = false,
                )
                saveCatalog(
                    dashboards.map { if (it.id == PROJECT_DASHBOARD_ID) descriptor else it },
                    runHealthHidden = catalog.runHealthHidden,
                )
                return descriptor
            }
            // The count includes the default entry, so at most four other dashboards can sit
            // beside it.
            require(dashboards.size < MAX_DASHBOARDS) { "A project may have at most $MAX_DASHBOARDS dashboards." }
            // Example: 'Sales & Ops!' lowercases to 'sales & ops!', each run of other characters
            // becomes '-' giving 'sales-ops-', and trimming gives 'sales-ops'; a title with no
            // letters or digits, such as '!!!', yields 'dashboard'.
            val slug = safeTitle.lowercase()
                .replace(Regex("[^a-z0-9]+"), "-")
                .trim('-')
                .take(40)
                .ifBlank { "dashboard" }
            // Up to 20 ids are generated lazily, and the first that is non-blank and unused wins;
            // with the default idSource a result looks like 'sales-ops-3f2a9c1b'.
            val descriptor = (
                generateSequence { generateId(slug) }
                    .take(20)
                    .firstOrNull { candidate ->
                        candidate.isNotBlank() && dashboards.none { it.id == candidate }
                    }
                    ?: throw IllegalArgumentException("Dashboard id generation could not produce a unique id.")
                )
                .let { DashboardDescriptor(it, safeTitle, clock()) }
            // saveCatalog then checks the new id against its directory name through
            // validateDescriptor.
            saveCatalog(dashboards + descriptor, runHealthHidden = catalog.runHealthHidden)
            return descriptor
        }
    }

    fun renameDashboard(dashboardId: String, title: String): DashboardDescriptor {
        synchronized(catalogLock) {
            // Fails for run health and unknown ids before any change; the nested synchronized on
            // the same lock is reentrant.
            requireDashboard(dashboardId)
            val safeTitle = validateTitle(title)
            val now = clock()
            // Keeps the id, creation time, revision and hidden flag, so renaming a hidden entry
            // leaves it hidden.
            val renamed = { current: DashboardDescriptor ->
                DashboardDescriptor(
                    id = current.id,
                    title = safeTitle,
                    createdAt = current.createdAt,
                    updatedAt = now,
                    lifecycleRevision = current.lifecycleRevision,
                    hidden = current.hidden,
                )
            }
            val catalog = loadCatalog()
            // Assigned inside the map; the existence check under the same lock means the entry is
            // present in this reread list.
            lateinit var result: DashboardDescriptor
            val dashboards = normalizeDashboards(catalog).map { existing ->
                if (existing.id == dashboardId) renamed(existing).also { result = it } else existing
            }
            // Writes even when the title is unchanged, so updatedAt still moves.
            saveCatalog(dashboards, catalog.runHealthHidden)
            return result
        }
    }

    /** Hides the default dashboard rather than erasing it; other dashboards are removed entirely. */
    fun deleteDashboard(dashboardId: String): Boolean {
        synchronized(catalogLock) {
            require(dashboardId != RUN_HEALTH_DASHBOARD_ID) {
                "Run health (dashboardId $RUN_HEALTH_DASHBOARD_ID) is Ipek's built-in dashboard: " +
                    "it has no source and can't be changed. Call create_dashboard to add a new " +
                    "dashboard and use the dashboardId it returns."
            }
            val catalog = loadCatalog()
            val dashboards = normalizeDashboards(catalog)
            // Unknown ids return false instead of throwing.
            val target = dashboards.firstOrNull { it.id == dashboardId } ?: return false
            // The default id is never removed, only tombstoned under its default title, so
            // createDashboard can later reuse it with a higher revision.
            if (dashboardId == PROJECT_DASHBOARD_ID) {
                val revision = Math.addExact(target.lifecycleRevision, 1)
                val tombstone = target.copy(
                    title = DEFAULT_DASHBOARD_TITLE,
                    updatedAt = clock(),
                    lifecycleRevision = revision,
                    hidden = true,
                )
                saveCatalog(
                    dashboards.map { if (it.id == dashboardId) tombstone else it },
                    runHealthHidden = catalog.runHealthHidden,
                )
            } else {
                // Removing any other entry can't empty the list, because normalization always
                // keeps the default entry.
                saveCatalog(
                    dashboards.filterNot { it.id == dashboardId },
                    runHealthHidden = catalog.runHealthHidden,
                )
            }
            return true
        }
    }

    /**
     * Registers a dashboard from a checkpoint again. An entry still in the catalog is unhidden;
     * a missing one is added.
     */
    fun restoreDashboard(dashboardId: String, title: String): DashboardDescriptor {
        synchronized(catalogLock) {
            require(dashboardId != RUN_HEALTH_DASHBOARD_ID) {
                "Run health (dashboardId $RUN_HEALTH_DASHBOARD_ID) is Ipek's built-in dashboard: " +
                    "it has no source and can't be changed. Call create_dashboard to add a new " +
                    "dashboard and use the dashboardId it returns."
            }
            val catalog = loadCatalog()
            val dashboards = normalizeDashboards(catalog)
            val existing = dashboards.firstOrNull { it.id == dashboardId }
            if (existing != null) {
                // Checks the stored flag, not isVisible: an entry not flagged hidden is returned
                // unchanged without a write.
                if (!existing.hidden) return existing
                // Unlike createDashboard's reuse, restoring keeps the lifecycleRevision and
                // createdAt.
                val restored = existing.copy(
                    title = validateTitle(title),
                    updatedAt = clock(),
                    hidden = false,
                )
                saveCatalog(
                    dashboards.map { if (it.id == dashboardId) restored else it },
                    runHealthHidden = catalog.runHealthHidden,
                )
                return restored
            }
            // Only reached for ids other than the default, because normalization always provides
            // that entry.
            require(dashboards.size < MAX_DASHBOARDS) {
                "The dashboard checkpoint cannot be restored because this project already has " +
                    "$MAX_DASHBOARDS dashboards."
            }
            // Applies validateDescriptor's directory-name rule before the new entry is built.
            require(projectRoot.dashboardDir(dashboardId).name == dashboardId)
            val descriptor = DashboardDescriptor(
                dashboardId,
                validateTitle(title),
                clock(),
            )
            saveCatalog(dashboards + descriptor, catalog.runHealthHidden)
            return descriptor
        }
    }

    private fun loadCatalog(): DashboardCatalog {
        checkStoragePath()
        // A missing file reads as an empty catalog, which normalization turns into the hidden
        // default alone.
        val file = catalogFile.takeIf { it.isFile } ?: return DashboardCatalog()
        // Files over 64 KiB (65,536 bytes) are rejected before being read.
        require(file.length() <= 64L * 1024L) { "The dashboard catalog is too large." }
        return try {
            DashboardStore.jsonFormat().decodeFromString<DashboardCatalog>(file.readText(Charsets.UTF_8))
        } catch (exception: Throwable) {
            throw IllegalArgumentException("The dashboard catalog is invalid.", exception)
        }
    }

    private fun normalizeDashboards(catalog: DashboardCatalog): List<DashboardDescriptor> {
        // Titles are checked in trimmed form but kept as stored.
        val dashboards = catalog.dashboards.map(::validateDescriptor)
        val ids = HashSet<String>()
        // HashSet.add returns false for a repeat, so ids [a, b, a] filter to [a, b]; 2 is not 3,
        // and the check fails.
        require(dashboards.filter { ids.add(it.id) }.size == dashboards.size) {
            "Dashboard ids in the catalog must be unique."
        }
        val normalized = if (dashboards.any { it.id == PROJECT_DASHBOARD_ID }) {
            dashboards
        } else {
            listOf(defaultProjectDashboard()) + dashboards
        }
        // Checked after the prepend, so a file holding five entries without the default fails.
        require(normalized.size <= MAX_DASHBOARDS) { "A project may have at most $MAX_DASHBOARDS dashboards." }
        return normalized
    }

    private fun DashboardDescriptor.isVisible(): Boolean =
        !hidden || projectRoot.hasDashboardFiles(id)

    private fun saveCatalog(dashboards: List<DashboardDescriptor>, runHealthHidden: Boolean) {
        checkStoragePath()
        // Normalized lists always contain the default entry, so callers in this class pass at
        // least one.
        require(dashboards.size in 1..MAX_DASHBOARDS)
        dashboards.forEach(::validateDescriptor)
        val body = DashboardStore.jsonFormat().encodeToString(
            DashboardCatalog(dashboards, runHealthHidden)
        )
        catalogFile.parentFile.mkdirs()
        // The temporary file sits in the catalog's own directory so the move stays on one file
        // system and can be atomic, letting readers see either the old or the new catalog.
        val temporary = Files.createTempFile(catalogFile.parentFile.toPath(), ".dashboards.", ".tmp")
        try {
            Files.writeString(temporary, body, Charsets.UTF_8)
            try {
                Files.move(
                    temporary,
                    catalogFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (moveFailure: Throwable) {
                // When the atomic move throws, a plain replacing move is tried; its own failure
                // propagates.
                Files.move(temporary, catalogFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failed write or move it removes the leftover file.
            Files.deleteIfExists(temporary)
        }
    }

    private fun checkStoragePath() {
        val root = projectRoot.absoluteFile.toPath().normalize()
        val storageDirectory = File(projectRoot, ".ipek")
        // isSymbolicLink returns false for paths that don't exist yet, so a project without .ipek
        // passes.
        require(
            !Files.isSymbolicLink(storageDirectory.toPath()) && !Files.isSymbolicLink(catalogFile.toPath())
        ) { "Dashboard catalog storage cannot use symbolic links." }
        // normalize resolves '.' and '..' by text alone, without following links.
        require(catalogFile.absoluteFile.toPath().normalize().startsWith(root)) {
            "The dashboard catalog escaped the project folder."
        }
    }

    private fun validateDescriptor(descriptor: DashboardDescriptor): DashboardDescriptor {
        require(descriptor.id != RUN_HEALTH_DASHBOARD_ID) { "The dashboard catalog contains an invalid id." }
        // The default id maps to the directory name 'dashboard'; any other id must equal the name
        // of the directory dashboardDir gives for it.
        val expectedDirectory = if (descriptor.id == PROJECT_DASHBOARD_ID) {
            "dashboard"
        } else descriptor.id
        require(projectRoot.dashboardDir(descriptor.id).name == expectedDirectory) { "The dashboard catalog contains an invalid id." }
        validateTitle(descriptor.title)
        return descriptor
    }

    private fun validateTitle(title: String): String = title.trim().also {
        // Example: '  Ops  ' is trimmed to 'Ops' and returned; an all-space title trims to empty
        // and fails.
        require(it.isNotEmpty() && it.length <= 60 && !it.contains('\n') && !it.contains('\r')) {
            "Dashboard titles must contain 1 to 60 characters on one line."
        }
    }

    private fun defaultProjectDashboard() =
        DashboardDescriptor(PROJECT_DASHBOARD_ID, DEFAULT_DASHBOARD_TITLE, 0L, 0L, hidden = true)

    private fun generateId(slug: String): String {
        // Example: '3F2A-9c1b' becomes '3f2a9c1b'; a source that yields no letters or digits
        // throws.
        val suffix = idSource().lowercase().replace(Regex("[^a-z0-9]"), "")
            .take(DASHBOARD_ID_LENGTH)
            .ifEmpty { throw IllegalArgumentException("Dashboard id generation failed.") }
        return "$slug-$suffix".take(64).trimEnd('-')
    }

    companion object {
        private const val RUN_HEALTH_DASHBOARD_ID = "run-health"
        private const val PROJECT_DASHBOARD_ID = "project-dashboard"
        private const val DEFAULT_DASHBOARD_TITLE = "Dashboard"
        /**
         * Counts the default entry as well as created ones.
         */
        const val MAX_DASHBOARDS = 5
        private const val DASHBOARD_ID_LENGTH = 8

        /** Shared by every store in this process. */
        private val catalogLock = Any()

        /**
         * Built fresh on each call and never written to the catalog, whose validation rejects this
         * id.
         */
        fun runHealthDescriptor(): DashboardDescriptor =
            DashboardDescriptor(RUN_HEALTH_DASHBOARD_ID, "Run health", 0L, 0L)
    }
}
