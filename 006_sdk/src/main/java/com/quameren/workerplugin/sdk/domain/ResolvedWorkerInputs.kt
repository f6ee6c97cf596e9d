package com.quameren.workerplugin.sdk.domain

import java.io.File
import kotlinx.serialization.Serializable

/**
 * Entradas resolvidas do worker, indexadas por porta.
 *
 * Convenção: porta ausente não aparece aqui — `files(portId)` / `folders(portId)`
 * devolvem listas vazias para ela.
 */
@Serializable
data class ResolvedWorkerInputs(
    val ports: Map<String, ResolvedInputPort> = emptyMap(),
) {
    fun artifacts(portId: String): List<ResolvedArtifact> = ports[portId]?.artifacts.orEmpty()

    fun files(portId: String): List<File> =
        artifacts(portId).filter { it.kind == ArtifactKind.FILE }.map { it.asFile() }

    fun folders(portId: String): List<File> =
        artifacts(portId).filter { it.kind == ArtifactKind.FOLDER }.map { it.asFile() }

    /**
     * True for a port present with no artifacts, which artifacts() cannot tell apart from an
     * absent port.
     */
    fun hasPort(portId: String): Boolean = portId in ports

    /**
     * False whenever any port exists, even if every port has an empty artifact list.
     */
    val isEmpty: Boolean get() = ports.isEmpty()

    companion object {
        val EMPTY = ResolvedWorkerInputs()
    }
}
