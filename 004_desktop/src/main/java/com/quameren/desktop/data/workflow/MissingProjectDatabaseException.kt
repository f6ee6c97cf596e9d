package com.quameren.desktop.data.workflow

import com.quameren.desktop.analytics.Reportable

/**
 * The selected folder has no `project.db`, so it is not a valid project.
 * [path] is the path that was checked.
 */
class MissingProjectDatabaseException(val path: String) : IllegalArgumentException(
        "No project.db found in selected folder. This is not a valid project."
    ), Reportable
