package com.quameren.desktop.packaging

import java.io.File
import kotlin.system.exitProcess

/**
 * The Windows MSI (WiX 3) fails on paths over 260 characters, and the folders
 * the installation puts in front of every shipped file count against that
 * budget. The release packaging therefore stays a gate: anything longer makes
 * the build fail loudly instead of shipping an installer that stops halfway.
 * Deep folders are best shipped as an archive.
 */
object AppImagePaths {
    /**
     * The WiX budget (260) minus the up to 120 characters the build and
     * installation folders claim from it.
     */
    const val MAX_RELATIVE_PATH = 140

    private const val MAX_LISTED = 20

    /** A macOS app bundle keeps its content below `<Name>.app/Contents`. */
    fun imageRoot(dir: File): File {
        // Fails unless exactly one directory sits in the folder, so zero or several app images
        // both stop the gate; plain files beside it are ignored.
        val first = dir.listFiles { file -> file.isDirectory }.orEmpty().singleOrNull()
            ?: error("Expected one app image in ${dir.absolutePath}")
        return if (first.name.endsWith(".app")) first.resolve("Contents") else first
    }

    /** Relative file paths with `/` separators, longest first. */
    fun relativePaths(dir: File): List<String> = dir.walkTopDown()
        .filter { file -> file.isFile }
        .map { file -> file.relativeTo(dir).invariantSeparatorsPath }
        .sortedWith(compareByDescending<String> { it.length }.thenBy { it })
        .toList()

    /**
     * Only paths strictly longer count, so a path of exactly the budget passes.
     */
    fun tooLong(paths: List<String>, budget: Int = MAX_RELATIVE_PATH): List<String> =
        paths.filter { it.length > budget }

    fun failureMessage(paths: List<String>, budget: Int = MAX_RELATIVE_PATH): String = buildString {
        appendLine(
            "${paths.size} file(s) in the app image have paths longer than $budget characters. " +
                "The Windows MSI (WiX 3) fails on paths over 260 characters, and the build folders " +
                "take up to 120 of them (AppImagePaths explains the budget). Ship deep folders as " +
                "an archive, as the worker toolchain's repository.zip does, or shorten the names:",
        )
        // At most 20 paths are listed; with 25 failures the message shows 20 lines and "… and 5
        // more".
        paths.take(MAX_LISTED).forEach { appendLine("  ${it.length}  $it") }
        if (paths.size > MAX_LISTED) appendLine("  … and ${paths.size - MAX_LISTED} more")
    }

    /**
     * Packaging gate: prints the size of the largest path and fails the build
     * when any path is over the budget. Usage: AppImagePaths <app image> [budget]
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val root = File(args.getOrNull(0) ?: error("usage: AppImagePaths <app image folder> [budget]"))
        // A budget argument that is not a number falls back to the default instead of failing.
        val budget = args.getOrNull(1)?.toIntOrNull() ?: MAX_RELATIVE_PATH
        val paths = relativePaths(imageRoot(root))
        // Paths are sorted longest first, so the first is the deepest; an empty image reports
        // length 0.
        val longest = paths.firstOrNull()
        println(
            "App image: ${paths.size} files; deepest path ${longest?.length ?: 0} characters " +
                "(budget $budget): $longest",
        )
        val failures = tooLong(paths, budget)
        if (failures.isNotEmpty()) {
            System.err.println(failureMessage(failures, budget))
            // A nonzero exit code makes the build fail.
            exitProcess(1)
        }
    }
}
