/*
 * Returns true only for a NullPointerException whose stack holds both a
 * GlassScene.updateSceneState frame and an EmbeddedScene setPixelScaleFactors frame.
 */
package com.quameren.desktop.dashboard

/** Classifies the known JavaFX embedded-scene NullPointerException. */
object JavaFxCrashDetector {
    fun isJavaFxSceneCrash(throwable: Throwable): Boolean {
        if (throwable !is NullPointerException) return false
        val frames = throwable.stackTrace
        val updatedSceneState = frames.any {
            it.className == "com.sun.javafx.tk.quantum.GlassScene" && it.methodName == "updateSceneState"
        }
        val pixelScaleUpdate = frames.any {
            it.className == "com.sun.javafx.tk.quantum.EmbeddedScene" &&
                it.methodName.contains("setPixelScaleFactors")
        }
        // Either frame alone, or any other exception type, yields false.
        return updatedSceneState && pixelScaleUpdate
    }
}
