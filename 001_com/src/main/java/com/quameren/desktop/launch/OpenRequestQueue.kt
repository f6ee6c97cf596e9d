package com.quameren.desktop.launch

import com.quameren.desktop.platform.FeatureFlags
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * Process-wide queue of [OpenRequest]s.
 *
 * Requests may be queued before any window exists; [dequeue] hands them out oldest first.
 * Updates are atomic, so the queue can be used from any thread.
 */
object OpenRequestQueue {
    private val logger = KotlinLogging.logger {}

    /**
     * An `ipek://template/<id>` link, in any letter case. [FeatureFlags.isUpdateAvailable]
     * is only consulted once the link matches.
     */
    private val templatePattern = Regex(
        """^ipek://template/([A-Za-z0-9][A-Za-z0-9._-]{0,199})/?$""",
        RegexOption.IGNORE_CASE,
    )

    private val pendingRequests = MutableStateFlow<List<OpenRequest>>(emptyList())

    /** Pending open requests, oldest first. */
    val requests: StateFlow<List<OpenRequest>> = pendingRequests.asStateFlow()

    /**
     * Volatile so a hook set on one thread is seen by enqueue calls made on other threads.
     */
    @Volatile private var onChanged: (() -> Unit)? = null

    /** Register the hook fired after each [enqueue], replacing any previous one. */
    fun setOnChanged(callback: (() -> Unit)?) {
        onChanged = callback
    }

    /**
     * The openable target named by [raw], or `null` when it is neither an enabled template
     * link nor an existing `.ipekproj` file.
     *
     * A template link is only recognised while [FeatureFlags.isUpdateAvailable] is on;
     * otherwise it is tried as a file path.
     */
    fun parseOpenTarget(raw: String): OpenRequest? {
        val trimmed = raw.trim()

        val templateMatch = templatePattern.matchEntire(trimmed)
        // With the flag off, a matching link falls through to the file check and yields a request
        // only if that string names an existing .ipekproj file.
        if (templateMatch != null) {
            if (FeatureFlags.isUpdateAvailable) {
                return OpenRequest.Template(templateMatch.groupValues[1])
            }
        }
        // File(URI) throws on a malformed or non-file URI; runCatching turns that into null
        // instead of an exception.
        val file = runCatching {
            if (trimmed.startsWith("file:", ignoreCase = true)) File(URI(trimmed)) else File(trimmed)
        }.getOrNull() ?: return null
        // Directories and other extensions are rejected; case is ignored, so Plan.IPEKPROJ passes.
        if (!file.isFile || !file.extension.equals("ipekproj", ignoreCase = true)) return null
        return OpenRequest.PackageFile(file.absoluteFile)
    }

    /**
     * Keep only the entries of [args] that are openable project packages or template links.
     *
     * When [FeatureFlags.isAnalyticsEnabled] is off, any such entries are logged as ignored
     * and an empty list is returned.
     */
    fun filterOpenable(args: Array<String>): List<String> {
        val keep = args.filter { parseOpenTarget(it) != null }
        // An empty result is returned without logging, whatever the flag.
        if (keep.isEmpty() || FeatureFlags.isAnalyticsEnabled) return keep
        logger.info { ignoredArgsMessage(keep) }
        return emptyList()
    }

    /**
     * Queue the file named by a raw command-line [arg], or silently ignore it when
     * [arg] is not an openable target.
     */
    fun openFromArgument(arg: String) {
        parseOpenTarget(arg)?.let(::enqueue)
    }

    /**
     * Queue [request], then fire the hook set by [setOnChanged], swallowing its errors.
     *
     * The request is logged and dropped when [FeatureFlags.isAnalyticsEnabled] is off;
     * template links are also dropped while [FeatureFlags.isUpdateAvailable] is off.
     */
    fun enqueue(request: OpenRequest) {
        if (!FeatureFlags.isAnalyticsEnabled) {
            logger.info { ignoredOpenMessage(request) }
            return
        }
        // Dropped requests never fire the hook.
        if (request is OpenRequest.Template && !FeatureFlags.isUpdateAvailable) return
        pendingRequests.update { it + request }
        // The hook runs only after the request is in the queue, and an exception from it leaves
        // the request queued.
        runCatching { onChanged?.invoke() }
    }

    /** Remove and return the oldest pending request, or `null` when the queue is empty. */
    fun dequeue(): OpenRequest? {
        var head: OpenRequest? = null
        // The lambda can rerun when another thread changes the list first, so head is reassigned
        // on each try and ends as the element actually removed.
        pendingRequests.getAndUpdate { current ->
            head = current.firstOrNull()
            current.drop(1)
        }
        return head
    }

    private fun describeTarget(target: OpenRequest): String = when (target) {
        is OpenRequest.PackageFile -> "a .ipekproj file"
        is OpenRequest.Template -> "template link '${target.templateId}'"
    }

    private fun ignoredArgsMessage(keep: List<String>): String =
        "Ignoring ${keep.size} project package or template argument(s): project packages are off in this build"

    private fun ignoredOpenMessage(request: OpenRequest): String =
        "Ignoring a request to open ${describeTarget(request)}: project packages are off in this build"
}
