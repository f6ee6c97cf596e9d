package com.quameren.workerplugin.sdk.annotations

/**
 * Annotation pour marquer une méthode comme une opération UI du worker.
 *
 * Les opérations UI sont exposées dans l'interface de l'application hôte et permettent
 * aux utilisateurs d'interagir avec des fonctionnalités spéciales du worker.
 *
 * Exemples d'utilisation :
 * ```kotlin
 * class Worker : BaseWorker<Parameters>() {
 *
 *     @UIOperation(
 *         id = "select_images",
 *         label = "Select Images Folder",
 *         description = "Choose a folder containing input images",
 *         trigger = UIOperationTrigger.ON_FOLDER_SELECTED,
 *         displayResult = true,
 *         resultFormat = "{0} images selected"
 *     )
 *     fun selectImagesFolder(folder: File): Int {
 *         return folder.listFiles()?.size ?: 0
 *     }
 *
 *     @UIOperation(
 *         id = "preview_model",
 *         label = "Preview Model",
 *         description = "Preview the selected model architecture",
 *         trigger = UIOperationTrigger.ON_FILE_SELECTED,
 *         displayResult = true
 *     )
 *     fun previewModel(modelFile: File): String {
 *         return "Model: ${modelFile.name}, Size: ${modelFile.length() / 1024}KB"
 *     }
 * }
 * ```
 *
 * @param id Identifiant unique de l'opération
 * @param label Libellé affiché dans l'interface
 * @param description Description de l'opération (tooltip)
 * @param trigger Type de déclenchement de l'opération
 * @param displayResult Si true, le retour de la méthode sera affiché dans l'UI
 * @param resultFormat Format de l'affichage du résultat (default = "{0}")
 * @param icon Icône de l'opération (nom Material Icons)
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UIOperation(
    val id: String,
    val label: String,
    val description: String = "",
    val trigger: UIOperationTrigger = UIOperationTrigger.NONE,
    val displayResult: Boolean = false,
    val resultFormat: String = "{0}",
    val icon: String = ""
)
