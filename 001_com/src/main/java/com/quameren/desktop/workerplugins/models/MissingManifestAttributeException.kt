package com.quameren.desktop.workerplugins.models

/**
 * ### summary
 * Thrown when a mandatory manifest attribute is missing.
 *
 * ### DE
 * Wird ausgelöst, wenn ein obligatorisches Manifest-Attribut fehlt.
 *
 * ### ZH
 * 当必需的清单属性缺失时抛出。
 */
class MissingManifestAttributeException(
    attribute: String
) : Exception("Required manifest attribute missing: $attribute")
