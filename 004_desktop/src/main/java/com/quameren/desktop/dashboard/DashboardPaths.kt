package com.quameren.desktop.dashboard

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlin.io.path.exists

/**
 * Allows 1 to 64 characters, starting and ending with a letter or digit.
 */
private val ID_PATTERN = Regex("[a-z0-9](?:[a-z0-9-]{0,62}[a-z0-9])?")

/** The on-disk source root for an isolated dashboard. Dashboard ids are a closed slug grammar. */
fun File.dashboardDir(id: String): File {
    require(ID_PATTERN.matches(id)) { "Dashboard ids must use lowercase letters, digits, and dashes." }
    // Only project-dashboard uses .ipek/dashboard; other ids nest under .ipek/dashboards.
    return if (id == "project-dashboard") File(this, ".ipek/dashboard") else File(this, ".ipek/dashboards/$id")
}

/**
 * Unlike dashboardDir, this does not validate the id.
 */
fun dashboardPath(id: String): String =
    if (id == "project-dashboard") ".ipek/dashboard" else ".ipek/dashboards/$id"

/** True when the dashboard has a source file, an active build manifest, or a static preview. */
fun File.hasDashboardFiles(id: String): Boolean = with(dashboardDir(id)) {
    File(this, "source/Dashboard.kt").isFile ||
        File(this, "build/active-manifest.json").isFile ||
        File(this, "static-preview.html").isFile
}

/**
 * Refuses a symbolic link at the dashboard directory or its ancestors under .ipek, and any link
 * inside the dashboard tree, since such a link may resolve outside the project.
 */
fun File.checkStorageSafe(id: String) {
    val project = absoluteFile.toPath().normalize()
    val ipek = project.resolve(".ipek")
    val root = dashboardDir(id).absoluteFile.toPath().normalize()
    // Path.startsWith compares whole name elements, not string prefixes.
    require(root.startsWith(project)) { "The dashboard directory escaped the project folder." }
    val protectedPaths = buildList {
        add(ipek)
        if (id != "project-dashboard") add(ipek.resolve("dashboards"))
        add(root)
    }.distinct()
    protectedPaths.forEach { path ->
        require(!Files.isSymbolicLink(path)) {
            "Dashboard storage cannot use symbolic links. Replace the project-local dashboard link with a directory."
        }
    }
    // A missing directory has nothing to walk.
    if (!root.exists(LinkOption.NOFOLLOW_LINKS)) return
    // Files.walk does not follow links by default, so each link is reported as itself.
    Files.walk(root).use { paths ->
        require(paths.noneMatch { Files.isSymbolicLink(it) }) {
            "Dashboard storage contains a symbolic link and was refused."
        }
    }
}
