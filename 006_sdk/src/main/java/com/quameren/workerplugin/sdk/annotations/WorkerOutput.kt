package com.quameren.workerplugin.sdk.annotations

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind

/**
 * Déclare explicitement une sortie exposée par le worker dans l'inventaire d'artefacts.
 *
 * Exemple d'usage :
 * ```kotlin
 * @WorkerPlugin(id = "roof-3d", name = "Roof 3D", description = "...")
 * @WorkerOutput(
 *     id = "roof_mesh",
 *     label = "Roof Mesh",
 *     cardinality = ArtifactCardinality.SINGLE,
 *     producedFormats = ["obj"]
 * )
 * @WorkerOutput(
 *     id = "roof_report",
 *     label = "Roof Report",
 *     cardinality = ArtifactCardinality.SINGLE,
 *     producedFormats = ["json"]
 * )
 * class Worker : BaseWorker<Parameters>()
 * ```
 *
 * @property id Identifiant de la sortie
 * @property label Libellé affiché dans l'UI
 * @property description Description courte de la sortie
 * @property kind Type d'artefact produit
 * @property cardinality Cardinalité de la sortie
 * @property producedFormats Extensions ou formats produits quand applicable
 * @property required Indique si la sortie doit obligatoirement exister après le run
 * @property path Chemin logique facultatif de la sortie
 */
@Repeatable
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WorkerOutput(
    val id: String,
    val label: String,
    val description: String = "",
    val kind: ArtifactKind = ArtifactKind.FILE,
    val cardinality: ArtifactCardinality = ArtifactCardinality.MANY,
    val producedFormats: Array<String> = [],
    val required: Boolean = true,
    val path: String = ""
)
