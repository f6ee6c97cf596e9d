package com.quameren.desktop.data.marketplace.projects

import java.io.File

/**
 * The `.ipekproj` files of the project package export and import: drafts are written through
 * [ProjectPackageWriter], and files are inspected and opened through [ProjectPackageReader].
 */
class ProjectsRepository(
    private val writer: ProjectPackageWriter = ProjectPackageWriter(),
    private val reader: ProjectPackageReader = ProjectPackageReader(),
) {
    /** Writes [draft] to [target]; the writer's own checks throw a [ProjectPackageWriteException]. */
    fun write(draft: ProjectPackageDraft, target: File): ProjectPackageWriteResult = writer.write(draft, target)

    fun inspect(file: File, appVersion: String): ProjectPackageReadResult = reader.inspectFile(file, appVersion)

    /** The caller closes the returned package. */
    fun open(file: File, expectedSha256: String, appVersion: String): OpenedProjectPackage =
        reader.openPackage(file, expectedSha256, appVersion)
}
