package com.quameren.workerplugin.sdk.annotations

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputSourceKind

/**
 * Déclare explicitement une entrée attendue par le worker.
 *
 * Exemple d'usage :
 * ```kotlin
 * @WorkerPlugin(id = "roof-3d", name = "Roof 3D", description = "...")
 * @WorkerInput(
 *     id = "top",
 *     label = "Top Orthophoto",
 *     kind = ArtifactKind.FILE,
 *     cardinality = ArtifactCardinality.SINGLE,
 *     acceptedFormats = ["tif", "tiff", "png"]
 * )
 * @WorkerInput(
 *     id = "pcd",
 *     label = "Point Cloud",
 *     kind = ArtifactKind.FILE,
 *     cardinality = ArtifactCardinality.SINGLE,
 *     acceptedFormats = ["pcd", "ply"]
 * )
 * class Worker : BaseWorker<Parameters>()
 * ```
 *
 * @property id Identifiant de l'entrée
 * @property label Libellé affiché dans l'UI
 * @property description Description courte de l'entrée
 * @property kind Type d'entrée attendu
 * @property cardinality Cardinalité de l'entrée
 * @property acceptedFormats Extensions ou formats acceptés quand applicable
 * @property required Indique si l'entrée est obligatoire
 * @property requiredWhenParameter Nom du paramètre qui rend l'entrée obligatoire si sa valeur matche
 * @property requiredWhenEquals Valeur du paramètre qui déclenche l'obligation
 * @property allowedSources Sources autorisées dans l'UI
 */
@Repeatable
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WorkerInput(
    val id: String,
    val label: String,
    val description: String = "",
    val kind: ArtifactKind = ArtifactKind.FILE,
    val cardinality: ArtifactCardinality = ArtifactCardinality.MANY,
    val acceptedFormats: Array<String> = [],
    val required: Boolean = true,
    val requiredWhenParameter: String = "",
    val requiredWhenEquals: String = "",
    val allowedSources: Array<InputSourceKind> = [
        InputSourceKind.USER_FILE,
        InputSourceKind.USER_FOLDER,
        InputSourceKind.WORKER_OUTPUT,
        InputSourceKind.PINNED_ARTIFACT
    ]
)
