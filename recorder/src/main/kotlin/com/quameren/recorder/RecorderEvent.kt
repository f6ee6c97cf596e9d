package com.quameren.recorder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One thing that happened during a recording, one JSON line of `events.jsonl`. [t] is session
 * time: milliseconds since the session started (paused time included).
 */
@Serializable
sealed interface RecorderEvent {
    val t: Long

    /** A mouse click at screen point ([x], [y]). */
    @Serializable
    @SerialName("click")
    data class Click(
        override val t: Long,
        val x: Double,
        val y: Double,
        val button: String = "left",
        val clickCount: Int = 1,
        val target: UiTarget? = null,
        /** Frame file (in the frames folder) taken just after the click. */
        val frame: String? = null,
        /** Frame file taken just before the click. */
        val beforeFrame: String? = null,
    ) : RecorderEvent

    /** Typed text; [text] is null for a secure (password) field, whose keys are never kept. */
    @Serializable
    @SerialName("typed")
    data class Typed(
        override val t: Long,
        val text: String? = null,
        val secure: Boolean = false,
        val target: UiTarget? = null,
    ) : RecorderEvent

    /** A key combination such as "Cmd+S". */
    @Serializable
    @SerialName("shortcut")
    data class Shortcut(
        override val t: Long,
        val keys: String,
        val target: UiTarget? = null,
    ) : RecorderEvent

    @Serializable
    @SerialName("scroll")
    data class Scroll(
        override val t: Long,
        val x: Double = 0.0,
        val y: Double = 0.0,
        val dx: Double = 0.0,
        val dy: Double = 0.0,
    ) : RecorderEvent

    /** The focused app changed. */
    @Serializable
    @SerialName("app")
    data class App(
        override val t: Long,
        val appName: String? = null,
        val bundleId: String? = null,
        val windowTitle: String? = null,
    ) : RecorderEvent

    /** A marker the user set while recording. */
    @Serializable
    @SerialName("marker")
    data class Marker(override val t: Long, val label: String? = null) : RecorderEvent

    /**
     * A screen frame saved as [file] in the frames folder. A screen point (x, y) is pixel
     * ((x - [originX]) * [scale], (y - [originY]) * [scale]) of it.
     */
    @Serializable
    @SerialName("frame")
    data class Frame(
        override val t: Long,
        val file: String,
        val originX: Double = 0.0,
        val originY: Double = 0.0,
        val scale: Double = 1.0,
    ) : RecorderEvent

    @Serializable
    @SerialName("pause")
    data class Pause(override val t: Long) : RecorderEvent

    @Serializable
    @SerialName("resume")
    data class Resume(override val t: Long) : RecorderEvent

    /** The user asked to stop (hotkey or tray); the owner of the session calls stop. */
    @Serializable
    @SerialName("stop_requested")
    data class StopRequested(override val t: Long) : RecorderEvent

    /** No action: stands for the start of an idle (narration only) step in a timeline. */
    @Serializable
    @SerialName("idle")
    data class Idle(override val t: Long) : RecorderEvent
}

/** The UI element an event hit, as the OS accessibility layer names it. */
@Serializable
data class UiTarget(val label: String? = null, val role: String? = null)
