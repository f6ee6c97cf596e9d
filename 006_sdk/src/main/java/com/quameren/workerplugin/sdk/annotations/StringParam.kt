package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour créer un paramètre de type chaîne de caractères (String).
 *
 * Exemple d'utilisation :
 * ```kotlin
 * data class Parameters(
 *     @StringParam(
 *         name = "model_path",
 *         description = "Path to the trained model file",
 *         defaultValue = "models/default.pt",
 *         required = true
 *     )
 *     val modelPath: String = "models/default.pt",
 *
 *     @StringParam(
 *         name = "api_key",
 *         description = "Your API key",
 *         password = true,
 *         required = true
 *     )
 *     val apiKey: String = ""
 * )
 * ```
 *
 * @param name Nom du paramètre (utilisé comme clé dans le JSON)
 * @param description Description pour le tooltip et la documentation
 * @param defaultValue Valeur par défaut
 * @param multiline Afficher comme une zone de texte multiligne
 * @param placeholder Texte d'indication dans le champ
 * @param password Masquer la valeur (pour mots de passe, clés API)
 * @param required Paramètre obligatoire
 * @param order Ordre d'affichage
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class StringParam(
    val name: String,
    val description: String = "",
    val defaultValue: String = "",
    val multiline: Boolean = false,
    val placeholder: String = "",
    val password: Boolean = false,
    val required: Boolean = false,
    val order: Int = Int.MAX_VALUE
)
