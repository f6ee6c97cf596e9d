package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour marquer une classe comme un worker plugin.
 *
 * Cette annotation doit être appliquée à la classe principale du worker.
 *
 * Exemple d'utilisation :
 * ```kotlin
 * @WorkerPlugin(
 *     id = "image-processor",
 *     name = "Image Processor",
 *     description = "Processes images using ML models",
 *     icon = "image_search",
 *     color = 0xFF2196F3
 * )
 * class Worker : BaseWorker<Parameters>() {
 *     // ...
 * }
 * ```
 *
 * @property id Identifiant unique du worker
 * @property name Nom affiché dans l'interface
 * @property description Description du worker
 * @property icon Nom de l'icône Material Icons (ex: "image_search", "analytics")
 * @property color Couleur au format ARGB (ex: 0xFF2196F3 pour bleu)
 * @property category Catégorie du worker (pour organisation dans l'UI)
 * @property usesDatastore Indique si le worker utilise un datastore
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WorkerPlugin(
    val id: String,
    val name: String,
    val description: String,
    val icon: String = "extension",
    val color: Long = 0xFF9E9E9EL,
    val category: String = "General",
    val usesDatastore: Boolean = false
)
