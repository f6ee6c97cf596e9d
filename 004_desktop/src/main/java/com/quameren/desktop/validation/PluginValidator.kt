package com.quameren.desktop.validation

import com.quameren.desktop.version.RequirementChecker

/** The app-version gate of Marketplace packages, as the workflow package import calls it. */
object PluginValidator {
    /** The reason [currentVersion] does not meet [minAppVersion], or null when it does (or none is set). */
    fun checkMinAppVersion(minAppVersion: String?, currentVersion: String, subjectName: String): String? =
        RequirementChecker.failureMessage(minAppVersion, currentVersion, subjectName)
}
