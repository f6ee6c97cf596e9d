package com.quameren.recorder.timeline

import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.Recording
import com.quameren.recorder.Recordings
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.math.roundToInt

/** Which frames [FramePreparer.prepare] makes, and where. */
data class FrameOptions(
    /** At most this many steps get frames. */
    val maxFrames: Int = Int.MAX_VALUE,
    /** Only these steps; null for all. */
    val onlyStepIds: Set<String>? = null,
    /** Where prepared PNGs go; null uses `frames-prepared` in the recording folder. */
    val cacheDir: Path? = null,
)

/** The images of one step: before it, after it (with a red ring on a click) and a crop around the ring. */
data class PreparedFrame(
    val stepId: String,
    val beforePath: Path?,
    val fullPath: Path,
    val cropPath: Path?,
)

/** Makes the step images of a recording from the frame PNGs its platform captured. */
object FramePreparer {
    private const val CROP_WIDTH = 640
    private const val CROP_HEIGHT = 400
    private val RING = Color(230, 32, 32)

    fun prepare(recording: Recording, timeline: Timeline, options: FrameOptions = FrameOptions()): List<PreparedFrame> {
        val framesDir = recording.dir.resolve(Recordings.FRAMES_DIR)
        val outDir = options.cacheDir ?: recording.dir.resolve("frames-prepared")
        val frameEvents = recording.events.filterIsInstance<RecorderEvent.Frame>().associateBy { it.file }
        val result = mutableListOf<PreparedFrame>()
        for (step in timeline.steps) {
            if (result.size >= options.maxFrames) break
            if (options.onlyStepIds != null && step.id !in options.onlyStepIds) continue
            val source = step.frame?.let { framesDir.resolve(it) }?.takeIf { Files.isRegularFile(it) } ?: continue
            val before = step.beforeFrame?.let { framesDir.resolve(it) }?.takeIf { Files.isRegularFile(it) }
            val point = step.cursor?.takeIf { step.kind == StepKind.CLICK }?.let { cursor ->
                val frame = frameEvents[step.frame]
                val originX = frame?.originX ?: 0.0
                val originY = frame?.originY ?: 0.0
                val scale = frame?.scale ?: 1.0
                ((cursor.x - originX) * scale).roundToInt() to ((cursor.y - originY) * scale).roundToInt()
            }
            result += if (point == null) {
                PreparedFrame(step.id, before, source, null)
            } else {
                ringed(step.id, source, point, outDir)?.let { (full, crop) -> PreparedFrame(step.id, before, full, crop) }
                    ?: PreparedFrame(step.id, before, source, null)
            }
        }
        return result
    }

    /** Writes the frame with a ring at [point] and a crop around it; null when the point is off the image. */
    private fun ringed(stepId: String, source: Path, point: Pair<Int, Int>, outDir: Path): Pair<Path, Path>? {
        val name = stepId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val full = outDir.resolve("$name-full.png")
        val crop = outDir.resolve("$name-crop.png")
        val sourceTime = Files.getLastModifiedTime(source)
        if (Files.isRegularFile(full) && Files.isRegularFile(crop) &&
            Files.getLastModifiedTime(full) >= sourceTime && Files.getLastModifiedTime(crop) >= sourceTime
        ) return full to crop
        val image = ImageIO.read(source.toFile()) ?: return null
        val (x, y) = point
        if (x !in 0 until image.width || y !in 0 until image.height) return null
        val canvas = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        val g = canvas.createGraphics()
        try {
            g.drawImage(image, 0, 0, null)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val radius = maxOf(18, image.width / 60)
            g.stroke = BasicStroke(maxOf(3f, image.width / 400f))
            g.color = RING
            g.drawOval(x - radius, y - radius, radius * 2, radius * 2)
        } finally {
            g.dispose()
        }
        val width = minOf(CROP_WIDTH, canvas.width)
        val height = minOf(CROP_HEIGHT, canvas.height)
        val left = (x - width / 2).coerceIn(0, canvas.width - width)
        val top = (y - height / 2).coerceIn(0, canvas.height - height)
        Files.createDirectories(outDir)
        ImageIO.write(canvas, "png", full.toFile())
        ImageIO.write(canvas.getSubimage(left, top, width, height), "png", crop.toFile())
        return full to crop
    }
}
