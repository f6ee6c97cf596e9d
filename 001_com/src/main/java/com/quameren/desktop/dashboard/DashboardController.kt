package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.datastore.CheckpointRepository
import java.net.URI

class DashboardController {

    private val registry = DashboardRegistry()

    private val store = DashboardStore()

    private val activationService = ActivationService()

    private val activeDashboard = ActiveDashboard()

    private val renderCache = LruLongCache()

    private fun currentIdentity(): String = store.currentIdentity()

    /** Holds at most 256 entries and drops the oldest inserted entry once that size is exceeded. */
    private class LruLongCache : LinkedHashMap<String, Long>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean = this.size > 256
    }

    /** Permits an action on a stored handle only when the handle lists the action and the registry accepts its URI. */
    private class UriPermissionChecker(private val controller: DashboardController) : UriPermissions {
        override fun isPermitted(actionId: String, value: String?): Boolean {
            // A null or empty handle value is rejected before any store lookup, so the store is
            // only queried with a real value.
            if (value.isNullOrEmpty()) return false
            val record = controller.store.find(value) ?: return false
            // The action id serves twice: once as the permission name that must appear in the
            // stored record, then as the string parsed into the URI handed to the registry.
            val redactor = actionId
            if (redactor !in record.permissions()) return false
            val uri = RedactionUris.parse(redactor) ?: return false
            // Any exception thrown by the registry check counts as a denial here, while
            // isUriPermitted below lets such exceptions propagate.
            return runCatching { controller.registry.isUriPermitted(uri) }.getOrDefault(false)
        }

        override fun isUriPermitted(uri: URI): Boolean = controller.registry.isUriPermitted(uri)
        override fun recordUri(uri: URI) { controller.registry.recordUri(uri) }
    }


    private suspend fun activate() {
        activationService.activate()
    }

    /**
     * Builds the view from the active entry when one is loaded. Otherwise it uses a cached
     * fallback build or a placeholder view. It then adds status messages, tracks handles and
     * caches the result.
     */
    private suspend fun renderView(viewState: ViewState, view: DashboardRenderer, checkpoint: CheckpointRepository): RenderResult {
        ensureLoaded()
        val activeEntry = entryLoader.current()
        val manifest = activeDashboard.manifest()
        // A build is needed only while one is pending and no manifest exists yet.
        val needsBuild = activeDashboard.pendingBuild() != null && manifest == null
        // A manifest with no loaded entry is treated as broken and throws IllegalStateException.
        check(activeEntry != null || manifest == null) { "The active dashboard could not be loaded." }
        // The latest fallback build is used only when there is neither an active entry nor a
        // manifest.
        val cached = fallbackBuilds.latest().takeIf { activeEntry == null && manifest == null }
        // Activation is awaited only if no cached build exists and activation is required;
        // otherwise the render counts as fresh.
        val fresh = if (cached == null && activationRequired) awaitActivation("render") else true
        val rendered = if (activeEntry == null) {
            cached?.result() ?: view.build(
                dashboardDirectory,
                dashboardName(),
                placeholderView,
                viewState,
                checkpoint,
                placeholderRenderOptions,
                registry::formatLabel,
                "../asset/dashboard.css",
            )
        } else {
            view.build(
                dashboardDirectory,
                dashboardName(),
                activeEntry.toView(),
                viewState,
                checkpoint,
                entryRenderOptions,
                registry::formatLabel,
                "../asset/dashboard.css",
            )
        }
        // The build-needed message takes priority, so a failed status is shown only when no build
        // is pending without a manifest.
        val display = if (needsBuild) {
            rendered.decorate("This dashboard must be built and activated on this computer before it can show. Ask your AI to build and activate it.")
        } else if (activeDashboard.status().pendingStatus == "failed") {
            rendered.decorate(failureMessage(activeEntry != null, cached != null))
        } else {
            rendered
        }
        trackHandles(display.handles())
        if (viewStateCachingEnabled) {
            // A failed cache save is swallowed, so rendering still completes.
            runCatching { viewStateCache.save(viewState, display, currentIdentity()) }
        }
        return finishRender(display, fresh)
    }

    /**
     * Returns null when caching is off or nothing is stored for this state and identity, so
     * callers can fall back to renderView.
     */
    private suspend fun restoreView(viewState: ViewState): RenderResult? {
        if (!viewStateCachingEnabled) return null
        val restored = viewStateCache.restore(viewState, entryRenderOptions, currentIdentity()) ?: return null
        trackHandles(restored.handles())
        return finishRender(restored)
    }

    private suspend fun processRequest(request: DashboardActionRouteRequest): DashboardActionOutcome {
        // Loading must happen before the lookup so the registry holds the current actions.
        ensureLoaded()
        return registry.findAction(request)
    }
}
