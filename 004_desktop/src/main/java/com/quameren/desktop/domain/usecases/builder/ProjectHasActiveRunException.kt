/*
 * Signals that a project with an active or queued workflow run cannot be deleted, and is also
 * marked Reportable.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.Reportable

class ProjectHasActiveRunException(projectId: String) :
  IllegalStateException(
    "Project '$projectId' has an active or queued workflow run. Stop it before deleting the project."
  ),
  Reportable
