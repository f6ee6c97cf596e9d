package com.quameren.desktop.dashboard

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.URI
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javax.swing.SwingUtilities

private val fxLogger: KLogger = KotlinLogging.logger("com.quameren.desktop.dashboard.fx")

/** A short, non-secret thread summary for dashboard hang/freeze diagnosis. */
fun describeCurrentThread(): String =
    "${describeThread(Thread.currentThread())}, awtEdt=${SwingUtilities.isEventDispatchThread()}, fxThread=${Platform.isFxApplicationThread()}"

fun describeThread(thread: Thread): String =
    "thread=${thread.name}, state=${thread.state}"

/**
 * startedAtNano must come from System.nanoTime(); wall-clock values give meaningless results.
 */
fun elapsedMillisSince(startedAtNano: Long): Long =
    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNano)

/**
 * The dashboard's `scheme://host:port` origin (never the path) — safe to surface in
 * diagnostics. Falls back to a fixed marker (not the raw input) on a parse failure.
 */
fun originOf(url: String): String = runCatching {
    URI(url).run { "$scheme://$host:$port" }
}.getOrDefault("invalid-dashboard-origin")

/**
 * Same as [originOf] for navigation targets — yields the navigation's `scheme://host:port`,
 * never the full URL.
 */
fun navigationOf(url: String?): String = runCatching {
    URI(url ?: "").run { "$scheme://$host:$port" }
}.getOrDefault("invalid-navigation-origin")

/**
 * Masks every /d/<segment>/ path piece. A throwable without a message reports only its simple
 * class name.
 */
fun describeThrowable(throwable: Throwable): String =
    throwable.message?.replace(Regex("/d/[^/]+/"), "/d/<redacted>/") ?: throwable.javaClass.simpleName
