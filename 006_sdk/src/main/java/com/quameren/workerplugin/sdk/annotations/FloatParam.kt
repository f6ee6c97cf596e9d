package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour créer un paramètre numérique décimal (Float/Double).
 *
 * Exemple d'utilisation :
 * ```kotlin
 * data class Parameters(
 *     @FloatParam(
 *         name = "threshold",
 *         description = "Detection threshold",
 *         defaultValue = 0.5f,
 *         min = 0f,
 *         max = 1f,
 *         step = 0.01f,
 *         decimals = 2
 *     )
 *     val threshold: Float = 0.5f,
 *
 *     @FloatParam(
 *         name = "scale_factor",
 *         defaultValue = 1.0f,
 *         min = 0.1f,
 *         max = 10.0f,
 *         step = 0.1f,
 *         decimals = 1
 *     )
 *     val scaleFactor: Float = 1.0f
 * )
 * ```
 *
 * @param name Nom du paramètre (utilisé comme clé dans le JSON)
 * @param description Description pour le tooltip et la documentation
 * @param defaultValue Valeur par défaut
 * @param min Valeur minimale autorisée (default = -Float.MAX_VALUE)
 * @param max Valeur maximale autorisée (default = Float.MAX_VALUE)
 * @param step Pas d'incrémentation du slider (default = 0.1)
 * @param decimals Nombre de décimales à afficher (default = 2)
 * @param order Ordre d'affichage
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class FloatParam(
    val name: String,
    val description: String = "",
    val defaultValue: Float = 0f,
    val min: Float = -Float.MAX_VALUE,
    val max: Float = Float.MAX_VALUE,
    val step: Float = 0.1f,
    val decimals: Int = 2,
    val order: Int = Int.MAX_VALUE
)
