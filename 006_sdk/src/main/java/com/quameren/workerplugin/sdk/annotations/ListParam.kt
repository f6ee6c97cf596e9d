package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour créer un paramètre de type liste.
 *
 * Exemple d'utilisation :
 * ```kotlin
 * data class Parameters(
 *     @ListParam(
 *         name = "allowed_extensions",
 *         description = "Allowed file extensions",
 *         minItems = 1,
 *         maxItems = 20,
 *         addButtonLabel = "Add Extension"
 *     )
 *     val allowedExtensions: List<String> = listOf("jpg", "jpeg", "mp4")
 * )
 * ```
 *
 * @param name Nom du paramètre (utilisé comme clé dans le JSON)
 * @param description Description pour le tooltip et la documentation
 * @param minItems Nombre minimum d'éléments requis
 * @param maxItems Nombre maximum d'éléments autorisés (-1 par défaut)
 * @param addButtonLabel Libellé du bouton d'ajout d'élément
 * @param order Ordre d'affichage
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ListParam(
    val name: String,
    val description: String = "",
    val minItems: Int = 0,
    val maxItems: Int = -1,
    val addButtonLabel: String = "Add Item",
    val order: Int = Int.MAX_VALUE
)
