// Stand-in: native screen and input capture (a device-level OS service) can't be had in this build, so this platform records no input and only takes screenshots when a display is present.
package com.quameren.recorder.platform

import com.quameren.recorder.CaptureConfig
import com.quameren.recorder.PermissionStatus
import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.RecordingPermission
import com.quameren.recorder.audio.JavaSoundAudioCapture
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Robot
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * Records no input events (it cannot see any). With a display and a frame folder it saves a
 * screenshot through [Robot] at the start, on resume and every [frameIntervalMs] while the
 * screen changed, each announced as a [RecorderEvent.Frame].
 */
class StubRecorderPlatform(
    override val platformName: String,
    private val frameIntervalMs: Long = 5_000L,
) : RecorderPlatform {
    /** Nothing to grant: the stand-in asks the OS for no permission. */
    override val grantablePermissions: List<RecordingPermission> = emptyList()

    private fun displayPresent() = !GraphicsEnvironment.isHeadless()

    override fun checkPermissions(): PermissionStatus = PermissionStatus(
        screenRecording = if (displayPresent()) PermissionStatus.AUTHORIZED else PermissionStatus.UNAVAILABLE,
        accessibility = PermissionStatus.NOT_REQUIRED,
        inputMonitoring = PermissionStatus.NOT_REQUIRED,
        microphone = if (JavaSoundAudioCapture.inputAvailable()) PermissionStatus.AUTHORIZED else PermissionStatus.UNAVAILABLE,
    )

    override suspend fun requestPermission(permission: RecordingPermission): PermissionStatus = checkPermissions()

    override fun startCapture(
        config: CaptureConfig,
        clock: () -> Long,
        emit: (RecorderEvent) -> Unit,
    ): RecorderPlatform.Capture {
        val frameDir = config.frameDir
        val robot = if (frameDir != null && displayPresent()) runCatching { Robot() }.getOrNull() else null
        if (robot == null || frameDir == null) return NoCapture
        return ScreenshotCapture(robot, frameDir, clock, emit, frameIntervalMs)
    }

    private object NoCapture : RecorderPlatform.Capture {
        override fun pause() {}
        override fun resume() {}
        override fun close() {}
    }

    private class ScreenshotCapture(
        private val robot: Robot,
        private val frameDir: java.nio.file.Path,
        private val clock: () -> Long,
        private val emit: (RecorderEvent) -> Unit,
        intervalMs: Long,
    ) : RecorderPlatform.Capture {
        private val executor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "ipek-stub-frames").apply { isDaemon = true }
        }
        @Volatile private var paused = false
        private var lastPixels: Int? = null
        private val bounds: Rectangle = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .map { it.defaultConfiguration.bounds }
            .reduceOrNull { a, b -> a.union(b) } ?: Rectangle(0, 0, 1, 1)

        init {
            executor.execute { shoot(force = true) }
            executor.scheduleWithFixedDelay({ shoot(force = false) }, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
        }

        private fun shoot(force: Boolean) {
            if (paused) return
            runCatching {
                val t = clock()
                val image: BufferedImage = robot.createScreenCapture(bounds)
                val hash = image.getRGB(0, 0, image.width, image.height, null, 0, image.width).contentHashCode()
                if (!force && hash == lastPixels) return
                lastPixels = hash
                val name = "frame-%08d.png".format(t)
                Files.createDirectories(frameDir)
                ImageIO.write(image, "png", frameDir.resolve(name).toFile())
                emit(RecorderEvent.Frame(t, name, originX = bounds.x.toDouble(), originY = bounds.y.toDouble()))
            }
        }

        override fun pause() { paused = true }

        override fun resume() {
            paused = false
            executor.execute { shoot(force = true) }
        }

        override fun close() {
            executor.shutdownNow()
            executor.awaitTermination(2, TimeUnit.SECONDS)
        }
    }
}
