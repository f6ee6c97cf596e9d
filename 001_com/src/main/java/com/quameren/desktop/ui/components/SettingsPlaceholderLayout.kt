/*
 * Lays out the settings screen in one of two arrangements chosen by available width: a vertical
 * stack below 900 dp, and a side-by-side row at or above it. Both branches place showStatePanel
 * and showProjectSection with the same data and callbacks, so the branches differ only in spacing
 * and sizing modifiers. Each part gets its section from readActiveSection applied to the shared
 * selectedSection state.
 */
package com.quameren.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.preferences.PreferenceStore
import com.quameren.desktop.mcp.IpekMcpAuditEntry
import com.quameren.desktop.mcp.IpekMcpPermission
import com.quameren.desktop.mcp.IpekMcpRuntimeState

/**
 * Carries every input the two parts need; the numbered onAction callbacks, audit entries and
 * toggles are forwarded unchanged under the same names.
 */
class SettingsPlaceholderLayout(
    private val model: AiConnectionModel,
    private val runtimeState: IpekMcpRuntimeState,
    private val onSectionChange: (SettingsSection) -> Unit,
    private val project: Project,
    private val onProjectAction: () -> Unit,
    private val preferences: PreferenceStore,
    private val analytics: AnalyticsTracker,
    private val elapsedMillis: Long,
    private val onToggleEnabled: (Boolean) -> Unit,
    private val onPermissionToggled: (IpekMcpPermission, Boolean) -> Unit,
    private val onAutoStartChange: (Boolean) -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val auditEntries: List<IpekMcpAuditEntry>,
    private val onAction7: () -> Unit,
    private val selectedSection: MutableState<SettingsSection>,
) {
    /**
     * Declared on BoxWithConstraintsScope, so it can only be called inside BoxWithConstraints,
     * which supplies the maxWidth used to pick the branch.
     */
    @Composable
    fun BoxWithConstraintsScope.renderLayout() {
        // Switch point in dp: a 899 dp box takes the column branch, while exactly 900 dp fails the
        // less-than test and gets the row.
        val twoColumnBreakpoint = 900
        if (maxWidth < twoColumnBreakpoint.dp) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // In the stack the panel spans the full width above the project section, with 16
                // dp between them.
                showStatePanel(readActiveSection(selectedSection), model, runtimeState, onSectionChange, Modifier.fillMaxWidth())
                // Modifier.weight(1f) resolves in the Column scope here, so the project section
                // takes all the height left below the panel.
                showProjectSection(
                    project = project,
                    onProjectAction = onProjectAction,
                    section = readActiveSection(selectedSection),
                    preferences = preferences,
                    analytics = analytics,
                    model = model,
                    elapsedMillis = elapsedMillis,
                    runtimeState = runtimeState,
                    onToggleEnabled = onToggleEnabled,
                    onPermissionToggled = onPermissionToggled,
                    onAutoStartChange = onAutoStartChange,
                    onAction1 = onAction1,
                    onAction2 = onAction2,
                    onAction3 = onAction3,
                    onAction4 = onAction4,
                    onAction5 = onAction5,
                    onAction6 = onAction6,
                    auditEntries = auditEntries,
                    onAction7 = onAction7,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The panel is fixed at 300 dp wide and fills the row's height, with 20 dp
                // separating it from the project section.
                showStatePanel(readActiveSection(selectedSection), model, runtimeState, onSectionChange, Modifier.width(300.dp).fillMaxHeight())
                // Here weight(1f) comes from the Row scope and takes the remaining width; these
                // arguments mirror the column branch, so a new parameter must be added to both
                // calls.
                showProjectSection(
                    project = project,
                    onProjectAction = onProjectAction,
                    section = readActiveSection(selectedSection),
                    preferences = preferences,
                    analytics = analytics,
                    model = model,
                    elapsedMillis = elapsedMillis,
                    runtimeState = runtimeState,
                    onToggleEnabled = onToggleEnabled,
                    onPermissionToggled = onPermissionToggled,
                    onAutoStartChange = onAutoStartChange,
                    onAction1 = onAction1,
                    onAction2 = onAction2,
                    onAction3 = onAction3,
                    onAction4 = onAction4,
                    onAction5 = onAction5,
                    onAction6 = onAction6,
                    auditEntries = auditEntries,
                    onAction7 = onAction7,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
    }

}
