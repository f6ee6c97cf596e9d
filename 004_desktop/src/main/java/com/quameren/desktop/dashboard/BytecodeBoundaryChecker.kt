/*
 * Rejects a directory of compiled dashboard classes when any class file refers to a forbidden JVM
 * API. verifyClassFiles walks the tree, and readReferencedClasses parses each file's constant pool
 * into the strings that can name classes, members or descriptors. Each string is matched by
 * substring against forbiddenPrefixes, and describeApi labels the first hit in the thrown
 * exception.
 */
package com.quameren.desktop.dashboard

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal object BytecodeBoundaryChecker {
    fun verifyClassFiles(root: File) {
        require(root.isDirectory) { "Dashboard compilation produced no classes." }
        // The list is built first so that an empty tree fails before any file is read.
        val classes = root.walkTopDown().filter(::isClassFile).toList()
        require(classes.isNotEmpty()) { "Dashboard compilation produced no classes." }

        // Files are checked in walk order, and the first offending class ends the scan. Substring
        // matching also catches types inside descriptors such as (Ljava/io/File;)V.
        classes.forEach { classFile ->
            val forbidden = readReferencedClasses(classFile).firstOrNull { className ->
                forbiddenPrefixes.any(className::contains)
            }
            require(forbidden == null) {
                "Dashboard bytecode uses an API outside the dashboard runtime boundary (${describeApi(forbidden.orEmpty())}). Move file, network, model, process, or long-running work into a worker/workflow."
            }
        }
    }

    private fun readReferencedClasses(file: File): List<String> =
        DataInputStream(FileInputStream(file).buffered()).use { input ->
            require(input.readInt() == CLASS_FILE_MAGIC) { "Dashboard build produced an invalid class file." }
            // The minor and major version numbers are read and discarded.
            input.readUnsignedShort()
            input.readUnsignedShort()

            // Pool slots are numbered from 1 to count - 1, so array slot 0 stays null.
            val constantCount = input.readUnsignedShort()
            val utf8 = Array<String?>(constantCount) { null }
            val stringReferences = mutableSetOf<Int>()
            val symbolReferences = mutableSetOf<Int>()
            var index = 1
            while (index < constantCount) {
                when (val tag = input.readUnsignedByte()) {
                    1 -> utf8[index] = input.readUTF()
                    3, 4, 9, 10, 11, 17, 18 -> input.skipBytesExactly(4)
                    // Long and double constants take two slots, so the index moves one extra step.
                    // Without that step every later index would be misaligned.
                    5, 6 -> {
                        input.skipBytesExactly(8)
                        index++
                    }
                    // Class, NameAndType, MethodType, Module and Package entries point at Utf8
                    // symbol names. String entries, handled on the next line, point at literal
                    // text.
                    7 -> symbolReferences += input.readUnsignedShort()
                    8 -> stringReferences += input.readUnsignedShort()
                    12 -> {
                        symbolReferences += input.readUnsignedShort()
                        symbolReferences += input.readUnsignedShort()
                    }
                    15 -> input.skipBytesExactly(3)
                    16, 19, 20 -> symbolReferences += input.readUnsignedShort()
                    else -> error("Dashboard class contains unsupported constant-pool tag $tag.")
                }
                index++
            }

            // A Utf8 value is dropped only when String constants alone refer to it. Unreferenced
            // values such as member names and descriptors are kept. For example, a Utf8 slot used
            // only by a String literal is dropped, but it is kept if a Class entry also points at
            // it.
            buildList {
                for (constantIndex in utf8.indices) {
                    val value = utf8[constantIndex] ?: continue
                    // Entries used only as string literals are not API references.
                    if (constantIndex !in stringReferences || constantIndex in symbolReferences) add(value)
                }
            }
        }

    /**
     * The skip reads byte by byte, so a truncated file raises EOFException instead of skipping
     * short.
     */
    @Throws(IOException::class)
    private fun DataInputStream.skipBytesExactly(count: Int) {
        repeat(count) { readUnsignedByte() }
    }

    private fun isClassFile(file: File): Boolean = file.isFile && file.extension == "class"

    /**
     * The checks run top to bottom, so a name that contains both "reflect" and "/io/" is reported
     * as reflection.
     */
    private fun describeApi(forbidden: String): String =
        when {
            // The first match wins, so com/quameren/desktop/io/X is reported as app internals, not
            // file access.
            forbidden.contains("ipek/desktop") -> "Ipek app internals"
            forbidden.contains("reflect") || forbidden.contains("ClassLoader") -> "reflection or class loading"
            forbidden.contains("Process") || forbidden.contains("Runtime") || forbidden.contains("System") -> "process or environment access"
            forbidden.contains("/io/") || forbidden.contains("/file/") -> "file access"
            forbidden.contains("/net/") || forbidden.contains("ktor") -> "network access"
            forbidden.contains("Thread") || forbidden.contains("concurrent") || forbidden.contains("coroutines") -> "background execution"
            else -> "non-dashboard API"
        }

    /**
     * This value is compared with the first four bytes of each class file.
     */
    private const val CLASS_FILE_MAGIC = -0x35014542

    /**
     * Each entry is matched with contains, so it counts anywhere in a symbol or descriptor, not
     * only at the start.
     */
    val forbiddenPrefixes = listOf(
        "java/io/",
        "java/nio/file/",
        "java/net/",
        "java/sql/",
        "java/lang/ProcessBuilder",
        "java/lang/ProcessHandle",
        "java/lang/Runtime",
        "java/lang/System",
        "java/lang/Thread",
        "java/lang/ClassLoader",
        "java/lang/reflect/",
        "java/util/concurrent/",
        "java/util/ServiceLoader",
        "java/util/Random",
        "java/util/UUID",
        "java/awt/",
        "javax/swing/",
        "javax/script/",
        "javax/naming/",
        "javafx/",
        "kotlin/io/",
        "kotlin/system/",
        "kotlin/reflect/",
        "kotlin/jvm/internal/Reflection",
        "kotlinx/coroutines/",
        "io/ktor/",
        "org/sqlite/",
        "com/quameren/desktop/",
        "sun/",
        "jdk/internal/",
    )
}
