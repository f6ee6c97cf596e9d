/*
 * Describes one selected item of an iterated input port, bundling its resolved artifact and inputs
 * with position, keys, fingerprint, folder name and attempt.
 */
package com.quameren.desktop.domain.usecases.builder.selection

import com.quameren.workerplugin.sdk.domain.ResolvedArtifact
import com.quameren.workerplugin.sdk.domain.ResolvedWorkerInputs

/**
 * As a data class, equality compares every field, so selections differing only in attempt are
 * unequal.
 */
data class ItemSelection(
    val iteratedInputPortId: String,
    val artifact: ResolvedArtifact,
    val resolvedInputs: ResolvedWorkerInputs,
    val itemId: String,
    val index: Int,
    val count: Int,
    val displayKey: String,
    val sourceKey: String,
    val sourcePath: String,
    val inputFingerprint: String,
    val executionKey: String,
    val folderName: String,
    val attempt: Int,
)
