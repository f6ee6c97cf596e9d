package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionContext
import com.quameren.dashboard.sdk.ActionRequest
import com.quameren.dashboard.sdk.ActionResult
import com.quameren.dashboard.sdk.DashboardView
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.datastore.ProjectDbStore
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** The notice or message a dashboard page shows after an action. */
typealias DashboardNotice = DashboardActionMessage

/**
 * The host side of dashboard actions for one dashboard session.
 *
 * A render embeds one action token per form ([issueToken]), bound to the action id, the data
 * revision of the render and the identity of the active view. A submitted form spends its token,
 * asks the view for its action plan and hands the plan to the [projectionReconciler] for
 * preparation. A plan that needs confirmation waits as a pending intent behind a one-time intent
 * token ([loadPendingAction] renders it); a confirmed or confirmation-free plan runs its steps,
 * is recorded in the [auditLog], and leaves a one-time notice for the page it returns to.
 */
class DashboardActions(
    private val dataDirectory: File,
    private val fallbackView: DashboardView,
    private val projectDbStore: ProjectDbStore,
    private val projectionReconciler: ProjectionReconciler,
    private val auditLog: ActionAuditLog,
    analytics: AnalyticsTracker = NoopAnalytics,
    /** The value of a dashboard setting, for the view's [ActionContext]. */
    private val linkResolver: (String) -> String?,
    private val activeView: () -> DashboardView = { fallbackView },
    private val currentIdentity: () -> String,
    private val allowedHosts: () -> Set<String>,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private data class IssuedToken(val actionId: String, val dataRevision: Long?, val identity: String, val issuedAt: Long)

    private val random = SecureRandom()
    private val tokens = ConcurrentHashMap<String, IssuedToken>()
    private val intents = ConcurrentHashMap<String, Pair<DashboardPreparedIntent, Long>>()
    private val notices = ConcurrentHashMap<String, DashboardNotice>()
    private val messages = ConcurrentHashMap<String, DashboardNotice>()

    /** A one-time token for submitting [actionId] from a page rendered at [dataRevision]. */
    fun issueToken(actionId: String, dataRevision: Long?): String {
        prune()
        return newToken().also { tokens[it] = IssuedToken(actionId, dataRevision, currentIdentity(), clock()) }
    }

    /** Handles a form posted to the action route: either a fresh action or the confirmation of a pending one. */
    suspend fun submitRequest(request: DashboardActionRouteRequest): DashboardOutcome {
        val form = runCatching { parseForm(request.encodedFormBody) }.getOrElse {
            return message("Action not completed", "The action request is invalid. Refresh and try again.", refresh = true)
        }
        val parameters = form.filterKeys { !it.startsWith("_ipek_") }
        form["_ipek_intent_token"]?.firstOrNull()?.let { return confirm(request.actionId, it) }
        val revision = form["_ipek_data_revision"]?.firstOrNull()?.let {
            it.toLongOrNull() ?: return message("Action not completed", "The action request is invalid. Refresh and try again.", refresh = true)
        }
        return submitForm(
            actionId = request.actionId,
            raw = parameters,
            intentToken = form["_ipek_action_token"]?.firstOrNull(),
            dataRevision = revision,
            returnState = null,
        )
    }

    /**
     * Spends the action token [intentToken] for [actionId] and runs or holds the view's plan. A
     * [dataRevision] must be the revision the token was issued for.
     */
    suspend fun submitForm(
        actionId: String,
        raw: Map<String, List<String>>,
        intentToken: String?,
        dataRevision: Long?,
        returnState: DashboardReturnState?,
    ): DashboardOutcome {
        val issued = intentToken?.let { tokens.remove(it) }
        if (
            issued == null ||
            issued.actionId != actionId ||
            expired(issued.issuedAt) ||
            issued.identity != currentIdentity() ||
            (dataRevision != null && dataRevision != issued.dataRevision)
        ) {
            return message("Action not completed", "This action form expired. Refresh the dashboard and try again.", refresh = true)
        }
        val parameters = raw.filterKeys { !it.startsWith("_ipek_") }
        val context = object : ActionContext {
            override fun setting(name: String): String? = linkResolver(name)
        }
        val result = runCatching { activeView().handleAction(context, ActionRequest(actionId, parameters)) }.getOrElse {
            record(actionId, parameters, "unknown", "failed", it.message)
            return message("Action not completed", "The dashboard could not handle this action.", refresh = false)
        }
        return when (result) {
            is ActionResult.Rejected -> {
                record(actionId, parameters, "unknown", "rejected", result.message)
                message("Action not completed", result.message, refresh = false)
            }
            ActionResult.NotSupported -> message("Action not completed", "This dashboard does not handle that action.", refresh = false)
            is ActionResult.Plan -> {
                val prepared = try {
                    projectionReconciler.reconcilePlan(result, dataRevision)!!
                } catch (error: DashboardException) {
                    record(actionId, parameters, ActionSafety.actionKindOf(result.steps), "refused", error.code)
                    return failure(error)
                }
                val intent = DashboardPreparedIntent(
                    actionId = actionId,
                    parameters = parameters,
                    plan = result,
                    prepared = prepared,
                    expectedDataRevision = dataRevision,
                    viewIdentity = issued.identity,
                    returnState = returnState,
                )
                if (prepared.requiresConfirmation || result.confirm) {
                    val token = newToken()
                    intents[token] = intent to clock()
                    DashboardOutcome.Confirm(token)
                } else {
                    run(intent)
                }
            }
        }
    }

    /** The confirmation page of a pending intent, or null when it expired or was used. */
    fun loadPendingAction(intentToken: String): DashboardConfirmationPage? {
        val (intent, createdAt) = intents[intentToken] ?: return null
        if (expired(createdAt)) return null
        return DashboardConfirmationPage(
            actionId = intent.actionId,
            intentToken = intentToken,
            lines = intent.prepared.confirmationLines,
            warnings = intent.prepared.warnings,
            returnHref = intent.returnState?.toUrl(),
        )
    }

    /** Takes the message page stored under [handle]; it is shown once. */
    fun findNotice(handle: String): DashboardNotice? = messages.remove(handle)

    /** Takes the notice a redirected page shows; it is shown once. */
    fun findWarning(alt: String): DashboardNotice? = notices.remove(alt)

    /** Takes the message behind a [DashboardOutcome.Message]. */
    fun noticeOf(outcome: DashboardOutcome.Message): DashboardNotice? = messages.remove(outcome.messageToken)

    /** Whether [uri] names a host the dashboard declares for links. */
    fun isAllowedUri(uri: URI): Boolean = uri.host?.lowercase() in allowedHosts().map { it.lowercase() }

    fun openUri(uri: URI) = ActionSafety.openInBrowser(uri)

    private suspend fun confirm(actionId: String, intentToken: String): DashboardOutcome {
        val (intent, createdAt) = intents.remove(intentToken)
            ?: return message("Action not completed", "This confirmation expired or was already used. Refresh the dashboard and try again.", refresh = true)
        if (intent.actionId != actionId || expired(createdAt) || intent.viewIdentity != currentIdentity()) {
            return message("Action not completed", "This confirmation expired or was already used. Refresh the dashboard and try again.", refresh = true)
        }
        return run(intent)
    }

    private suspend fun run(intent: DashboardPreparedIntent): DashboardOutcome {
        val confirmation = try {
            projectionReconciler.reconcileProjection(intent.prepared, intent.expectedDataRevision)!!
        } catch (error: Exception) {
            record(intent.actionId, intent.parameters, intent.prepared.actionKind, "failed", (error as? DashboardException)?.code ?: error.message)
            return failure(error)
        }
        record(intent.actionId, intent.parameters, intent.prepared.actionKind, "completed", null, confirmation.runIds)
        val navigate = intent.prepared.steps.filterIsInstance<DashboardActionStep.NavigateStep>().lastOrNull()
        val target = navigate?.let { DashboardReturnState(it.page, it.parameters.mapValues { (_, v) -> listOf(v) }) }
            ?: intent.plan.redirect?.let { DashboardReturnState(it.page, it.parameters.mapValues { (_, v) -> listOf(v) }) }
            ?: intent.returnState
            ?: DashboardReturnState(RENDER_DEFAULT_PAGE, emptyMap())
        val notice = newToken().also {
            notices[it] = DashboardNotice(
                title = "Action completed",
                message = intent.plan.successMessage ?: "The dashboard action completed.",
                refresh = true,
            )
        }
        return DashboardOutcome.Redirect(page = target.page, noticeToken = notice, stateParameters = target.params)
    }

    private fun failure(error: Throwable): DashboardOutcome {
        val denied = (error as? DashboardException)?.code in ActionSafety.deniedCodes
        return message(
            "Action not completed",
            error.message ?: "The dashboard action could not be completed.",
            refresh = !denied,
            opensSettings = denied,
        )
    }

    private fun message(title: String, text: String, refresh: Boolean, opensSettings: Boolean = false): DashboardOutcome {
        val token = newToken()
        messages[token] = DashboardNotice(title, text, refresh, opensSettings)
        return DashboardOutcome.Message(token)
    }

    private fun record(
        actionId: String,
        parameters: Map<String, List<String>>,
        kind: String,
        outcome: String,
        reason: String?,
        runIds: List<String> = emptyList(),
    ) {
        runCatching {
            auditLog.append(
                DashboardActionLogEntry(
                    timestamp = clock(),
                    actionId = actionId,
                    parameterSummary = parameters.mapValues { (_, values) -> values.take(5).map { it.take(200) } },
                    actionKind = kind,
                    outcome = outcome,
                    reason = reason,
                    runRequestIds = runIds,
                ),
            )
        }
    }

    private fun expired(at: Long): Boolean = clock() - at > TOKEN_LIFETIME_MILLIS

    private fun prune() {
        if (tokens.size < 1_000) return
        tokens.entries.removeIf { expired(it.value.issuedAt) }
        intents.entries.removeIf { expired(it.value.second) }
    }

    private fun newToken(): String =
        ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun parseForm(body: String): Map<String, List<String>> {
        if (body.isBlank()) return emptyMap()
        val entries = body.split('&')
        require(entries.size <= 500)
        val form = linkedMapOf<String, MutableList<String>>()
        for (entry in entries) {
            if (entry.isEmpty()) continue
            val separator = entry.indexOf('=')
            val key = URLDecoder.decode(if (separator < 0) entry else entry.substring(0, separator), StandardCharsets.UTF_8)
            val value = URLDecoder.decode(if (separator < 0) "" else entry.substring(separator + 1), StandardCharsets.UTF_8)
            form.getOrPut(key) { mutableListOf() } += value
        }
        return form
    }

    private companion object {
        const val TOKEN_LIFETIME_MILLIS = 30 * 60 * 1000L
        const val RENDER_DEFAULT_PAGE = "overview"
    }
}
