/*
 * Checks dashboard views by loading each page through a snapshot engine against a temporary render
 * server and turning each JSON reply into a DashboardViewRun. checkViews starts the server once
 * and builds one URL per view from the session base, the encoded page and the view's query string.
 * Each fetch is limited by a per-view timeout, narrowed by an optional overall budget, and the
 * server is stopped in a finally block. parseResult maps the reply to a status, errors, warnings
 * and dumps. The companion chooses the views: every page plus route examples found in bundle
 * assets, which parseRoute splits into a page and decoded parameters.
 */
package com.quameren.desktop.dashboard

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * timeoutMillis caps each single page fetch, and checkViews shortens it further when an overall
 * budget is given.
 */
class DashboardViewChecker(
  private val engine: SnapshotSource = DashboardViewCheck,
  private val timeoutMillis: Long = 15_000,
) {

  suspend fun checkViews(
    dataSource: DashboardDataSource,
    views: List<DashboardViewState>,
    remainingMillis: (() -> Long)?,
  ): List<DashboardViewRun> {
    // Returning here skips the engine check, the descriptor lookup and the server start.
    if (views.isEmpty()) return emptyList()
    // A non-null value from currentSnapshotId marks every view engine_unavailable, with that value
    // as the message, and no server is started.
    engine.currentSnapshotId()?.let { message ->
      return views.map {
        DashboardViewRun(
          state = it,
          status = "engine_unavailable",
          errors = listOf(DashboardViewError(kind = "engine", message = message)),
        )
      }
    }
    val descriptor = dataSource.descriptor
      ?: throw IllegalArgumentException("A view check needs a data dashboard.")
    // The render callback always throws, so the server can answer data requests only.
    val deps = DashboardRouteDependencies(
      pages = descriptor.pages,
      render = { error("A view check serves data dashboards only.") },
      data = dataSource,
    )
    val runner = DashboardRenderServer(deps)
    try {
      val session = withContext(Dispatchers.IO) { runner.ensureEndpoint() }
      val runs = ArrayList<DashboardViewRun>(views.size)
      for (view in views) {
        // The budget is read again before each view, and a value of zero or less throws with the
        // number of finished runs and the total.
        val budget = remainingMillis?.invoke()
        if (budget != null && budget <= 0) {
          throw ViewCheckTimeoutException(runs.size, views.size)
        }
        val started = System.nanoTime()
        val url = buildString {
          append(session.buildUrl())
          append("app/")
          append(URLEncoder.encode(view.page, Charsets.UTF_8))
          view.toQueryString().takeIf(String::isNotEmpty)?.let { append('?').append(it) }
        }
        // With a budget, both the coroutine timeout and the engine timeout shrink to fit it:
        // timeoutMillis 15000 and budget 4000 give a 4000 ms fetch, and null when that time runs
        // out.
        val content = try {
          if (budget == null) {
            engine.fetchContent(url, timeoutMillis)
          } else {
            withTimeoutOrNull(budget) {
              engine.fetchContent(url, min(timeoutMillis, budget))
            }
          }
        } catch (error: CancellationException) {
          throw error
        } catch (error: Throwable) {
          // Any other failure is recorded for this view alone, and the loop goes on to the next
          // one.
          logger.warn(error) { "Dashboard view check could not load the page" }
          runs += DashboardViewRun(
            state = view,
            status = "engine_unavailable",
            errors = listOf(DashboardViewError(kind = "engine", message = error.message ?: error::class.simpleName)),
          )
          continue
        }
        // A null result while the overall budget is spent aborts the whole check. A null result
        // with budget left is recorded as a timeout for this view.
        if (content == null && remainingMillis != null && remainingMillis() <= 0) {
          throw ViewCheckTimeoutException(runs.size, views.size)
        }
        val elapsed = (System.nanoTime() - started) / 1_000_000
        runs += if (content == null) {
          DashboardViewRun(state = view, status = "timeout", elapsedMillis = elapsed)
        } else {
          parseResult(view = view, raw = content, elapsedMillis = elapsed)
        }
      }
      return runs
    } finally {
      // NonCancellable lets the server stop even when the calling coroutine was cancelled.
      withContext(NonCancellable + Dispatchers.IO) { runner.stop() }
    }
  }

  private fun parseResult(
    view: DashboardViewState,
    raw: String,
    elapsedMillis: Long,
  ): DashboardViewRun {
    // A reply that is not valid JSON, or not a JSON object, becomes a failed run with a runner
    // error.
    val result = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrElse {
      return DashboardViewRun(
        state = view,
        status = "failed",
        errors = listOf(DashboardViewError(kind = "runner", message = "The preview result could not be read.")),
        elapsedMillis = elapsedMillis,
      )
    }
    // Entries that are not objects are dropped, the kind defaults to script, messages are cut to
    // 2000 characters, and at most 20 errors are kept.
    val errors = (result["errors"] as? JsonArray).orEmpty().mapNotNull { value ->
      val entry = value as? JsonObject ?: return@mapNotNull null
      DashboardViewError(
        kind = entry["kind"]?.jsonPrimitive?.contentOrNull ?: "script",
        message = entry["message"]?.jsonPrimitive?.contentOrNull?.take(2000),
      )
    }.take(20)
    val rendered = result["rendered"] as? JsonObject
    val statusText = result["status"]?.jsonPrimitive?.contentOrNull
    // A result without a rendered section always counts as failed.
    val status = when {
      rendered == null -> "failed"
      // A status of ok that comes with one or more errors is reported as errors.
      statusText == "ok" && errors.isEmpty() -> "ok"
      statusText == "ok" -> "errors"
      statusText == "errors" -> "errors"
      else -> "failed"
    }
    val warnings = (result["warnings"] as? JsonArray).orEmpty().mapNotNull { value ->
      val entry = value as? JsonObject ?: return@mapNotNull null
      DashboardViewError(
        kind = entry["kind"]?.jsonPrimitive?.contentOrNull ?: "view",
        message = entry["message"]?.jsonPrimitive?.contentOrNull?.take(2000),
      )
    }.take(20)
    val dump = result["dump"] as? JsonObject
    // For the node count the dump value is used before the rendered value.
    return DashboardViewRun(
      state = view,
      status = status,
      renderMillis = rendered?.get("ms")?.jsonPrimitive?.longOrNull,
      nodes = (dump?.get("nodes") ?: rendered?.get("nodes"))?.jsonPrimitive?.intOrNull,
      errors = errors,
      text = dump?.get("text")?.jsonPrimitive?.contentOrNull,
      html = dump?.get("html")?.jsonPrimitive?.contentOrNull,
      datasetsRequested = (result["datasets"] as? JsonArray).orEmpty().mapNotNull {
        it.jsonPrimitive.contentOrNull
      },
      unavailableDatasets = (rendered?.get("unavailable") as? JsonArray).orEmpty().mapNotNull {
        it.jsonPrimitive.contentOrNull
      },
      registeredPages = (result["registeredPages"] as? JsonArray).orEmpty().mapNotNull {
        (it as? JsonPrimitive)?.contentOrNull
      },
      elapsedMillis = elapsedMillis,
      warnings = warnings,
    )
  }

  companion object {

    fun collectRoutes(pages: List<String>, bundle: DashboardBundle?): List<DashboardViewState> {
      val available = LinkedHashMap<String, MutableList<DashboardViewState>>()
      bundle?.assets.orEmpty().forEach { asset ->
        val rows = runCatching {
          // An asset that does not parse, or has no rows array, adds no examples.
          Json.parseToJsonElement(asset.bytes.toString(Charsets.UTF_8))
            .jsonObject["rows"]?.jsonArray
        }.getOrNull().orEmpty()
        // Each asset gives at most one example per page, because seen is created anew for every
        // asset.
        val seen = LinkedHashSet<String>()
        rows.forEach { value ->
          val route = (value as? JsonObject)?.get("_route") as? JsonPrimitive ?: return@forEach
          if (!route.isString) return@forEach
          val parsed = runCatching { parseRoute(route.content) }.getOrNull() ?: return@forEach
          if (parsed.page in pages && seen.add(parsed.page)) {
            val target = available.getOrPut(parsed.page) { mutableListOf() }
            // Across all assets, a page keeps at most two distinct examples.
            if (target.size < 2 && parsed !in target) target += parsed
          }
        }
      }
      // At most 120 views in total; route examples fill what the plain pages leave over.
      var bonus = (120 - pages.size).coerceAtLeast(0)
      return buildList {
        pages.forEach { page ->
          val examples = available[page].orEmpty().take(bonus)
          // Example: 118 pages leave a bonus of 2, so the first page with two examples takes both
          // and later pages get none.
          bonus -= examples.size
          add(DashboardViewState(page = page))
          addAll(examples)
        }
      }
    }

    fun parseRoute(route: String): DashboardViewState? {
      // The page is the text before the first question mark, and an empty page gives null.
      val page = route.substringBefore('?')
      if (page.isEmpty()) return null
      val query = route.substringAfter('?', "")
      val parameters = LinkedHashMap<String, MutableList<String>>()
      if (query.isNotEmpty()) {
        // Pairs are split at the first equals sign, and a name without one gets an empty value.
        // Empty names are dropped and repeated names add values in order, so sales?r=eu&r=us&x
        // gives r=[eu, us] and x=[""].
        query.split('&').forEach { pair ->
          val name = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
          val value = URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
          if (name.isNotEmpty()) parameters.getOrPut(name) { mutableListOf() } += value
        }
      }
      return DashboardViewState(page = page, params = parameters)
    }

  }
}
