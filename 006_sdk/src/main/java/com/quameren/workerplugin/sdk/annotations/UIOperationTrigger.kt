package com.quameren.workerplugin.sdk.annotations

/**
 * Type de déclenchement d'une opération UI.
 */
enum class UIOperationTrigger {
    /**
     * L'opération est déclenchée quand l'utilisateur sélectionne un fichier.
     */
    ON_FILE_SELECTED,

    /**
     * L'opération est déclenchée quand l'utilisateur sélectionne un dossier.
     */
    ON_FOLDER_SELECTED,

    /**
     * L'opération est déclenchée quand un paramètre change.
     */
    ON_PARAMETER_CHANGE,

    /**
     * L'opération n'est déclenchée qu'à la demande de l'utilisateur.
     */
    MANUAL,

    /**
     * Opération sans déclenchement automatique.
     */
    NONE
}
