/*
 * Shows a tutorial checklist panel whose checked state is stored in SettingsRepository through
 * TutorialChecklist helpers. TutorialChecklistPanel holds the set of checked ids and a map of
 * expanded rows. It counts completed items across ChecklistRegistry.items, reports that progress
 * to the caller, and draws one TutorialSectionCard per registry section. Each card builds a
 * TutorialItemRow per item and decides whether it shows as checked and whether its checkbox is
 * locked because a project is open. A checkbox change is written to settings first, and the set is
 * then reloaded from settings, so the panel shows what was stored rather than a local edit.
 */
package com.quameren.desktop.ui.tutorial

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.ui.draggable

@Composable
fun TutorialChecklistPanel(
    settingsRepository: SettingsRepository,
    projectOpen: Boolean,
    onClose: () -> Unit,
    onNavigate: (ChecklistItem) -> Unit,
    onProgressChanged: (done: Int, total: Int) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // The set is read from settings once, on first composition, because remember has no key. After
    // that it reloads only when a project opens or a checkbox changes.
    var checkedIds by remember {
        mutableStateOf(loadCheckedIds(settingsRepository))
    }
    // Maps item id to expanded, and a missing id counts as collapsed. Being a snapshot state map,
    // a write from any row recomposes the rows that read it. This state lives only in composition
    // and is never written to settings.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }

    // Keyed on projectOpen, so the block runs on first composition and again each time the flag
    // changes. It acts only when the flag is true. The reload after markProjectOpened picks up
    // whatever that call stored.
    LaunchedEffect(projectOpen) {
        if (projectOpen) {
            TutorialChecklist.markProjectOpened(settingsRepository)
            checkedIds = loadCheckedIds(settingsRepository)
        }
    }

    // Completion is decided by isCompleted, which also receives projectOpen. The count therefore
    // comes from the registry items and is not simply the size of checkedIds.
    val done = ChecklistRegistry.items.count { item ->
        isCompleted(item, projectOpen, checkedIds)
    }
    val total = ChecklistRegistry.items.size
    // Guards against dividing by zero when the registry is empty. For example, 3 done out of 12
    // gives 0.25f for the progress bar.
    val progress = if (total == 0) 0f else done.toFloat() / total.toFloat()

    // Keyed on both counts, so the caller is told once at first composition and then only when
    // done or total actually changes, not on every recomposition.
    LaunchedEffect(done, total) {
        onProgressChanged(done, total)
    }

    Surface(
        modifier = modifier.fillMaxHeight(),
        tonalElevation = 3.dp,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.fillMaxSize()) {
            TopAppBar(
                title = {
                    Text("Checklist $done/$total")
                },
                modifier = Modifier.draggable(),
                navigationIcon = {
                    Icon(Icons.Default.CheckCircle, contentDescription = null)
                },
                actions = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.Close, contentDescription = "Collapse")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                )
                // This hint matches the row logic below: only items flagged
                // autoCompletedWhenProjectOpen are completed without a click.
                Text(
                    text = "Use this checklist while exploring Larkwell. Checks are manual except the open project step.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            HorizontalDivider()

            // weight(1f) gives the list whatever height the bar and header leave. Because padding
            // comes after verticalScroll, the padding scrolls along with the content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // All sections share one checkedIds set and one expansion map, so expanding or
                // checking an item in one section is keyed only by the item id.
                ChecklistRegistry.sections.forEach { section ->
                    TutorialSectionCard(
                        section = section,
                        projectOpen = projectOpen,
                        checkedIds = checkedIds,
                        expanded = expanded,
                        onCheckedChange = { item, checked ->
                            TutorialChecklist.setItemChecked(
                                settings = settingsRepository,
                                key = item.id,
                                checked = checked,
                            )
                            checkedIds = loadCheckedIds(settingsRepository)
                        },
                        onNavigate = onNavigate,
                    )
                }
            }
        }
    }
}

/**
 * Draws a section title and then one row per item, working out each row's checked and locked state
 * from the values the panel passes in.
 */
@Composable
private fun TutorialSectionCard(
    section: TutorialSection,
    projectOpen: Boolean,
    checkedIds: Set<String>,
    expanded: MutableMap<String, Boolean>,
    onCheckedChange: (ChecklistItem, Boolean) -> Unit,
    onNavigate: (ChecklistItem) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = section.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        section.items.forEach { item ->
            val checked = isCompleted(
                item = item,
                projectOpen = projectOpen,
                completedIds = checkedIds,
            )
            // Forced applies only while a project is open. When projectOpen turns false, the same
            // item becomes editable again and shows whatever isCompleted returns.
            val forced = item.autoCompletedWhenProjectOpen && projectOpen
            // The toggle treats a missing entry as false, so the first tap stores true. onNavigate
            // is built only when the item has a target, and null hides the "Show me" button.
            TutorialItemRow(
                item = item,
                checked = checked,
                forced = forced,
                expanded = expanded[item.id] == true,
                onToggleExpanded = { expanded[item.id] = !(expanded[item.id] ?: false) },
                onCheckedChange = { nextChecked -> onCheckedChange(item, nextChecked) },
                onNavigate = item.target?.let { { onNavigate(item) } },
            )
        }
    }
}

@Composable
private fun TutorialItemRow(
    item: ChecklistItem,
    checked: Boolean,
    forced: Boolean,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    onNavigate: (() -> Unit)?,
) {
    // Checked rows get a translucent primary container tint. Unchecked rows use the low surface
    // container colour, and both keep the same outline.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (checked) {
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f)
        } else {
            MaterialTheme.colorScheme.surfaceContainerLow
        },
        border = androidx.compose.foundation.BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Column(Modifier.fillMaxWidth()) {
            // Tapping anywhere on the row toggles expansion. The Checkbox consumes its own clicks,
            // so checking an item does not also expand it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggleExpanded)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A forced item gets no change callback and is disabled, so the user cannot
                // uncheck a step that is auto-completed while a project is open.
                Checkbox(
                    checked = checked,
                    onCheckedChange = if (forced) null else onCheckedChange,
                    enabled = !forced,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = item.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = if (checked) FontWeight.Medium else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Icon(
                    imageVector = if (expanded) {
                        Icons.Default.KeyboardArrowUp
                    } else {
                        Icons.Default.KeyboardArrowDown
                    },
                    contentDescription = if (expanded) "Collapse" else "Expand",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The detail block is composed only while expanded, so collapsed rows contain just the
            // header line.
            if (expanded) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(
                            start = 58.dp,
                            end = 12.dp,
                            bottom = 12.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        text = item.detail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // This note appears only for forced items, explaining why their checkbox is
                    // disabled.
                    if (forced) {
                        Text(
                            text = "Completed automatically because a project is open.",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The button hands the item back through the panel's onNavigate. It is shown
                    // only for items whose target was non-null when the card built the row.
                    if (onNavigate != null) {
                        TextButton(onClick = onNavigate) {
                            Text(
                                "Show me",
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Every read of checked state in this panel goes through here. It returns
 * TutorialChecklist.getVisibleItemIds for the given repository.
 */
private fun loadCheckedIds(settingsRepository: SettingsRepository): Set<String> {
    return TutorialChecklist.getVisibleItemIds(settingsRepository)
}
