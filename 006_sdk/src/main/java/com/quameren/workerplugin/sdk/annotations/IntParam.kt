package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour créer un paramètre numérique entier (Int).
 *
 * Exemple d'utilisation :
 * ```kotlin
 * data class Parameters(
 *     @IntParam(
 *         name = "batch_size",
 *         description = "Number of images to process at once",
 *         defaultValue = 32,
 *         min = "1",
 *         max = "128",
 *         step = 1
 *     )
 *     val batchSize: Int = 32,
 *
 *     @IntParam(
 *         name = "worker_count",
 *         description = "Number of parallel workers",
 *         defaultValue = 4,
 *         min = "1",
 *         max = "16",
 *         step = 1
 *     )
 *     val workerCount: Int = 4
 * )
 * ```
 *
 * @param name Nom du paramètre (utilisé comme clé dans le JSON)
 * @param description Description pour le tooltip et la documentation
 * @param defaultValue Valeur par défaut
 * @param min Valeur minimale autorisée, sous forme de texte (default = "")
 * @param max Valeur maximale autorisée, sous forme de texte (default = "")
 * @param step Pas d'incrémentation du slider (default = 1)
 * @param order Ordre d'affichage
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class IntParam(
    val name: String,
    val description: String = "",
    val defaultValue: Int = 0,
    val min: String = "",
    val max: String = "",
    val step: Int = 1,
    val order: Int = Int.MAX_VALUE
)
