package com.quameren.desktop.version

/**
 * Decides whether a declared minimum Ipek application version is satisfied by the
 * running app. Purely a comparison of [AppVersion]s.
 *
 * The rules, in order:
 *
 *  - no requirement declared (null or blank) → satisfied;
 *  - a requirement that [AppVersion] cannot parse → refused as malformed;
 *  - a current version [AppVersion] cannot parse → refused, because an
 *    incompatibility cannot be confirmed;
 *  - both parse and the current app is older → refused;
 *  - otherwise satisfied.
 */
object RequirementChecker {

    /**
     * Evaluates [currentVersion] against [requirement]. [subject] names what is
     * being installed (a plugin name, a tool), purely for the message.
     */
    fun evaluate(
        requirement: String?,
        currentVersion: String,
        subject: String,
    ): RequirementResult {
        // A blank requirement is checked before parsing, so "  " counts as absent rather than
        // malformed.
        if (requirement.isNullOrBlank()) return RequirementResult.Satisfied

        val required = AppVersion.parse(requirement)
            ?: return RequirementResult.Refused(
                failure = CompatibilityResult.REQUIREMENT_MALFORMED,
                requiredVersion = requirement,
                currentVersion = currentVersion,
                message = "$subject declares an unreadable minimum app version " +
                    "(\"$requirement\"). Ipek cannot tell whether this build can run it, so it was " +
                    "not installed.",
            )

        // The current version is parsed only after the requirement parses, so a malformed
        // requirement is reported even when the current version is also unreadable.
        val current = AppVersion.parse(currentVersion)
            ?: return RequirementResult.Refused(
                failure = CompatibilityResult.CURRENT_VERSION_UNKNOWN,
                requiredVersion = requirement,
                currentVersion = currentVersion,
                message = "$subject requires Ipek $requirement or newer, but this build reports its " +
                    "version as \"$currentVersion\", which cannot be compared. Install it from a " +
                    "released build of Ipek.",
            )

        return if (current < required) {
            RequirementResult.Refused(
                failure = CompatibilityResult.APP_TOO_OLD,
                requiredVersion = requirement,
                currentVersion = currentVersion,
                message = "$subject requires Ipek $requirement or newer. This app is " +
                    "$currentVersion — update Ipek, then try again.",
            )
        } else {
            RequirementResult.Satisfied
        }
    }

    /**
     * The one-line user-facing reason a requirement cannot be met, or null when it
     * is met (or absent).
     */
    fun failureMessage(
        requirement: String?,
        currentVersion: String,
        subject: String,
    ): String? = (evaluate(requirement, currentVersion, subject) as? RequirementResult.Refused)
        ?.message
}
