package com.quameren.desktop.lifecycle

import com.quameren.desktop.platform.FeatureFlags
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Queue of document-open requests: `.ipekproj` files and `ipek://template/` links. When project
 * packages are off in the build, requests are logged and dropped instead of queued.
 */
object OpenRequestQueue {
    private val logger = KotlinLogging.logger {}
    /**
     * Template ids are 1 to 200 characters starting with a letter or digit, then letters, digits,
     * '.', '_' or '-'; one trailing slash is allowed.
     */
    private val templatePattern = Regex(
        "^ipek://template/([A-Za-z0-9][A-Za-z0-9._-]{0,199})/?$",
        RegexOption.IGNORE_CASE,
    )
    private val pendingRequests = MutableStateFlow<List<OpenRequest>>(emptyList())

    /** Pending requests, oldest first. */
    val requests: StateFlow<List<OpenRequest>> = pendingRequests.asStateFlow()

    /**
     * Volatile so a listener set on one thread is seen by enqueue on another.
     */
    @Volatile
    private var onChanged: (() -> Unit)? = null

    /** Sets the listener that is notified after a request has been enqueued. */
    fun setOnChanged(onChanged: (() -> Unit)?) {
        this.onChanged = onChanged
    }

    fun parseRequest(input: String): OpenRequest? {
        val value = input.trim()
        // Template links are checked first, so they never reach file parsing.
        templatePattern.matchEntire(value)?.let { match ->
            return OpenRequest.Template(match.groupValues[1])
        }
        // Malformed URIs and non-file URIs throw here; any failure means the input is not a
        // request.
        val file = runCatching {
            if (value.startsWith("file:", ignoreCase = true)) File(URI(value)) else File(value)
        }.getOrNull() ?: return null
        // The file must exist as a regular file now; the extension match ignores case, so
        // "Plan.IPEKPROJ" passes.
        if (!file.isFile || !file.extension.equals("ipekproj", ignoreCase = true)) return null
        return OpenRequest.PackageFile(file.absoluteFile)
    }

    /**
     * Returns the arguments that parse as open requests, or an empty list when project packages
     * are off.
     */
    fun filterArguments(args: Array<String>): List<String> {
        val requests = args.filter { parseRequest(it) != null }
        // Logs only when something would actually be dropped.
        if (requests.isNotEmpty() && !FeatureFlags.isAnalyticsEnabled) {
            logger.info { ignoredArgumentsMessage(requests) }
            return emptyList()
        }
        return requests
    }

    /** Parses then enqueues; see [enqueue]. */
    fun submit(input: String) {
        parseRequest(input)?.let(::enqueue)
    }

    /**
     * Enqueues [request], then notifies the listener; a failing listener is ignored. Logged and
     * dropped when project packages are off.
     */
    fun enqueue(request: OpenRequest) {
        if (!FeatureFlags.isAnalyticsEnabled) {
            logger.info { openRequestMessage(request) }
            return
        }
        // update retries on contention, so concurrent enqueues all land; appending keeps oldest
        // first.
        pendingRequests.update { requests -> requests + request }
        // The listener runs after the state changes; its exceptions never escape enqueue.
        onChanged?.let { runCatching(it) }
    }

    /** Takes the oldest pending request, or null when none is waiting. */
    fun poll(): OpenRequest? {
        var taken: OpenRequest? = null
        // The lambda may rerun on contention; taken keeps the value from the committed attempt.
        pendingRequests.update { requests ->
            taken = requests.firstOrNull()
            requests.drop(1)
        }
        return taken
    }

    private fun ignoredArgumentsMessage(requests: List<String>): String =
        "Ignoring ${requests.size} project package or template argument(s): project packages are off in this build"

    private fun openRequestMessage(request: OpenRequest): String =
        "Ignoring a request to open ${describeRequest(request)}: project packages are off in this build"

    private fun describeRequest(request: OpenRequest): String = when (request) {
        is OpenRequest.PackageFile -> "a .ipekproj file"
        is OpenRequest.Template -> "template link '${request.templateId}'"
    }
}
