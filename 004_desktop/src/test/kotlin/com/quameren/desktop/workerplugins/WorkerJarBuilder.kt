package com.quameren.desktop.workerplugins

import com.quameren.workerplugin.sdk.WorkerExecutor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler

/** Compiles a worker source against the SDK and packs it as the worker build would. */
object WorkerJarBuilder {
    private fun classpathOf(type: Class<*>): String = File(type.protectionDomain.codeSource.location.toURI()).absolutePath

    fun build(dir: File, source: String, attributes: Map<String, String>): File {
        val src = File(dir, "src/Plugin.kt").apply { parentFile.mkdirs(); writeText(source) }
        val classes = File(dir, "classes").apply { mkdirs() }
        val classpath = listOf(WorkerExecutor::class.java, Unit::class.java, kotlin.coroutines.Continuation::class.java, kotlinx.coroutines.Job::class.java)
            .map(::classpathOf).distinct().joinToString(File.pathSeparator)
        val messages = ByteArrayOutputStream()
        val exit = K2JVMCompiler().exec(
            PrintStream(messages),
            "-no-stdlib", "-no-reflect", "-jvm-target", "17",
            "-classpath", classpath,
            "-d", classes.absolutePath,
            src.absolutePath,
        )
        check(exit == ExitCode.OK) { "Worker source did not compile:\n$messages" }
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            attributes.forEach { (key, value) -> mainAttributes.putValue(key, value) }
        }
        val jar = File(dir, "worker.jar")
        JarOutputStream(jar.outputStream(), manifest).use { out ->
            classes.walkTopDown().filter { it.isFile }.forEach { file ->
                out.putNextEntry(JarEntry(file.relativeTo(classes).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return jar
    }
}
