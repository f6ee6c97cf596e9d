package com.quameren.desktop.ui.screens.recordings

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.use
import com.quameren.recorder.Recordings
import com.quameren.recorder.timeline.MomentBuilder
import com.quameren.recorder.timeline.Timeline
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** A moment row of the recording timeline shows the moment's steps with their frames. */
class MomentPreviewContentTest {
    private val dir: File = Files.createTempDirectory("ipek-moment").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun `a moment row prepares its click step's frames and hands a clicked frame on`() {
        File(dir, "frames").mkdirs()
        listOf("before.png", "after.png").forEach { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", File(dir, "frames/$it")) }
        File(dir, "manifest.json").writeText("""{"id":"demo","startedAt":"2026-01-01T10:00:00Z","endedAt":"2026-01-01T10:00:05Z","durationMs":5000}""")
        File(dir, "events.jsonl").writeText(
            """
            {"type":"app","t":0,"appName":"Editor"}
            {"type":"frame","t":10,"file":"before.png"}
            {"type":"click","t":1000,"x":200.0,"y":150.0,"target":{"label":"Save","role":"button"},"frame":"after.png","beforeFrame":"before.png"}
            """.trimIndent(),
        )
        val recording = Recordings.load(dir.toPath())
        val moment = MomentBuilder.build(Timeline.build(recording), recording.events).single()
        val selected = mutableListOf<File>()

        ImageComposeScene(900, 400, content = {
            MomentPreviewContent(moment, last = true, player = dir, activePlayer = true, onFileSelected = { selected += it })
        }).use { scene ->
            // The steps, then the frame images, load off the UI thread; the first image is the frame before the click.
            val deadline = System.currentTimeMillis() + 20_000
            while (selected.isEmpty() && System.currentTimeMillis() < deadline) {
                scene.render()
                scene.sendPointerEvent(PointerEventType.Press, Offset(40f, 100f))
                scene.sendPointerEvent(PointerEventType.Release, Offset(40f, 100f))
                Thread.sleep(50)
            }
        }
        assertEquals(listOf(File(dir, "frames/before.png")), selected.take(1))
        val prepared = File(dir, "frames-prepared").list().orEmpty().sorted()
        assertEquals(2, prepared.size, prepared.toString())
    }
}
