package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour créer un paramètre booléen (commutateur).
 *
 * Exemple d'utilisation :
 * ```kotlin
 * data class Parameters(
 *     @BooleanParam(
 *         name = "enable_compression",
 *         description = "Enable GZIP compression",
 *         defaultValue = true,
 *         trueLabel = "Enabled",
 *         falseLabel = "Disabled"
 *     )
 *     val enableCompression: Boolean = true,
 *
 *     @BooleanParam("verbose_logging")
 *     val verboseLogging: Boolean = false
 * )
 * ```
 *
 * @param name Nom du paramètre (utilisé comme clé dans le JSON)
 * @param description Description pour le tooltip et la documentation
 * @param defaultValue Valeur par défaut
 * @param trueLabel Libellé pour la valeur true
 * @param falseLabel Libellé pour la valeur false
 * @param order Ordre d'affichage
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class BooleanParam(
    val name: String,
    val description: String = "",
    val defaultValue: Boolean = false,
    val trueLabel: String = "Yes",
    val falseLabel: String = "No",
    val order: Int = Int.MAX_VALUE
)
