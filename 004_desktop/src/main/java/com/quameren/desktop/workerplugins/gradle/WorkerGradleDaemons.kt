package com.quameren.desktop.workerplugins.gradle

import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.data.services.WorkerToolchain
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manages the lifecycle of the app-managed Gradle daemons.
 *
 * [buildArguments] makes daemons use [DAEMON_JVM_ARGS] and stop themselves after [IDLE_TIMEOUT_MS] of idleness, and compiles Kotlin in-process.
 * [stop] runs `gradle --stop` with the managed toolchain.
 */
object WorkerGradleDaemons {
	private val logger = KotlinLogging.logger {}
	/**
	 * Half of STOP_TIMEOUT_MS (5 s versus 10 s), so exit is held up for less time.
	 */
	private const val SHUTDOWN_HOOK_TIMEOUT_MS = 5_000L

	// Daemons stop themselves after this much idle time.
	const val IDLE_TIMEOUT_MS = 10 * 60 * 1000L

	/** JVM arguments passed to managed Gradle daemons. */
	const val DAEMON_JVM_ARGS = "-Xmx1g -XX:MaxMetaspaceSize=512m"
	const val STOP_TIMEOUT_MS = 10_000L

	// Number of builds currently running, and whether a build may have left a daemon behind.
	private val activeBuilds = AtomicInteger()
	private val daemonMayRun = AtomicBoolean(false)
	private val shutdownHookInstalled = AtomicBoolean(false)

	fun buildArguments(): List<String> = listOf(
		"-Dorg.gradle.daemon.idletimeout=$IDLE_TIMEOUT_MS",

		"-Dorg.gradle.jvmargs=$DAEMON_JVM_ARGS",

		// Compile Kotlin inside the Gradle process instead of a separate Kotlin daemon.
		"-Pkotlin.compiler.execution.strategy=in-process",
	)

	/**
	 * The flag is set only here and cleared by stop, so each later build that may run a daemon
	 * re-arms the next stop.
	 */
	internal fun buildStarted(mayRun: Boolean) {
		activeBuilds.incrementAndGet()
		if (mayRun) {
			daemonMayRun.set(true)
			installShutdownHookOnce()
		}
	}

	/**
	 * Must pair with buildStarted; a missed call keeps hasActiveBuilds true, and stopBeforeUpdate
	 * then never stops daemons.
	 */
	internal fun buildFinished() {
		activeBuilds.decrementAndGet()
	}

	val hasActiveBuilds: Boolean
		get() = activeBuilds.get() > 0

	enum class StopResult { NOT_NEEDED, STOPPED, FAILED, TIMED_OUT }

	/**
	 * Signals the managed Gradle launcher to stop daemons associated with the
	 * bundled toolchain.
	 */
	fun stop(
		installed: WorkerToolchain.Installed? = WorkerToolchain.getInstalled(),
		file: File = AppPaths.gradleWorkingDir(),
		timeoutMs: Long = STOP_TIMEOUT_MS,
		force: Boolean = false,
	): StopResult {
		if (installed == null) return StopResult.NOT_NEEDED

		// Nothing to do if no build may have started a daemon; [force] bypasses this check.
		if (!daemonMayRun.getAndSet(false) && !force) return StopResult.NOT_NEEDED

		// Output is merged and discarded, so the launcher never blocks on a full pipe.
		val pb = ProcessBuilder(WorkerToolchain.buildStopArgs(installed, file)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
		WorkerToolchain.configureEnvironment(pb, installed.javaHome)
		val process = try {
			pb.start()
		} catch (error: Exception) {
			logger.warn(error) { "Could not start gradle --stop" }
			return StopResult.FAILED
		}
		// An interrupted wait is handled like a timeout: the launcher is killed and TIMED_OUT
		// returned.
		val finished = try {
			process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
		} catch (_: Throwable) {
			false
		}
		if (!finished) {
			WorkerGradleBuildRunner.terminateProcessTree(process)
			logger.warn { "gradle --stop did not finish within $timeoutMs ms" }
			return StopResult.TIMED_OUT
		}
		return if (process.exitValue() == 0) {
			StopResult.STOPPED
		} else {
			logger.warn { "gradle --stop exited with ${process.exitValue()}" }
			StopResult.FAILED
		}
	}

	/** Runs [stop] on a background daemon thread; returns null when no build may have started a daemon. */
	fun stopInBackground(): Thread? {
		// Only reads the flag; stop clears it when it runs.
		if (!daemonMayRun.get()) return null
		return Thread(
			{ stop() },
			"gradle-daemon-stop",
		).apply {
			// A daemon thread does not keep the JVM from exiting.
			isDaemon = true
			start()
		}
	}

	fun stopBeforeUpdate() {
		// Running builds may still use the daemons, so nothing is stopped while any build is
		// active.
		if (hasActiveBuilds || !daemonMayRun.get()) return
		Thread(
			{ stop() },
			"gradle-daemon-stop-update",
		).apply {
			isDaemon = true
			start()
		}
	}

	private fun installShutdownHookOnce() {
		// compareAndSet lets only the first caller register the hook, even when builds start
		// concurrently.
		if (!shutdownHookInstalled.compareAndSet(false, true)) return

		// Failures to register the hook, e.g. while the JVM is already shutting down, are ignored.
		val thread = Thread(
			{ stop(timeoutMs = SHUTDOWN_HOOK_TIMEOUT_MS) },
			"gradle-daemon-stop-exit",
		)

		try {
			Runtime.getRuntime().addShutdownHook(thread)
		} catch (_: Throwable) {
		}
	}
}
