/*
 * An IllegalStateException whose message names the project and says its active or queued workflow
 * run must be stopped before the project can be deleted.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsEventMarker

class ProjectHasActiveRunsException(projectName: String) :
    IllegalStateException("Project '$projectName' has an active or queued workflow run. Stop it before deleting the project."),
    AnalyticsEventMarker
