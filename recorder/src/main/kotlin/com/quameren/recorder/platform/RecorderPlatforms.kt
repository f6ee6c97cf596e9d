package com.quameren.recorder.platform

import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.UnsupportedPlatformException
import java.nio.file.Path

/** Picks the recorder platform for this machine. */
object RecorderPlatforms {
    /** System property that selects the stand-in platform anywhere: `-Dipek.recorder.platform=stub`. */
    const val PLATFORM_PROPERTY = "ipek.recorder.platform"

    /**
     * macOS and Windows need native screen and input capture, which this build does not have:
     * there it throws [UnsupportedPlatformException] unless the stand-in is selected. Other
     * systems get the stand-in [StubRecorderPlatform].
     */
    fun forCurrentOs(dataDir: Path, recordingsDir: Path? = null): RecorderPlatform {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val native = os.startsWith("mac") || os.startsWith("windows")
        if (System.getProperty(PLATFORM_PROPERTY) == "stub" || !native) {
            return StubRecorderPlatform(osName(os))
        }
        throw UnsupportedPlatformException("Recording works on macOS and Windows")
    }

    private fun osName(os: String) = when {
        os.startsWith("mac") -> "macos"
        os.startsWith("windows") -> "windows"
        os.startsWith("linux") -> "linux"
        else -> os.substringBefore(' ').ifBlank { "unknown" }
    }
}
