/*
 * Returns the peak amplitude of an audio file, passed as a path.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.audio.JavaSoundAudioCapture
import java.io.File

internal suspend fun peakAmplitude(file: File): Int =
    JavaSoundAudioCapture.peakAmplitude(file.toPath())
