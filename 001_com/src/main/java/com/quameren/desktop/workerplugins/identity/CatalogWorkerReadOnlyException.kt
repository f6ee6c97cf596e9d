/*
 * Keeps the plugin id; its message is CatalogWorkerPolicy.readOnlyMessage for it.
 */
package com.quameren.desktop.workerplugins.identity

class CatalogWorkerReadOnlyException(val pluginId: String) :
    IllegalStateException(CatalogWorkerPolicy.readOnlyMessage(pluginId))
