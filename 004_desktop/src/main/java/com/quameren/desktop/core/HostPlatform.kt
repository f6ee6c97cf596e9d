package com.quameren.desktop.core

import com.quameren.desktop.platform.OsSupport
import java.io.File

/**
 * The host operating system as the app's callers ask about it; every answer comes from
 * [OsSupport] for the running JVM's os.name.
 */
object HostPlatform {
    fun isWindows(): Boolean = OsSupport.isWindows()

    fun isMacOs(): Boolean = OsSupport.isMac()

    fun isMac(): Boolean = OsSupport.isMac()

    /** The file name of a program on this host: "javac" becomes "javac.exe" on Windows. */
    fun executableName(name: String): String = OsSupport.withExeSuffix(name)

    /** The command line that runs [file] with [args]; batch files go through cmd.exe on Windows. */
    fun buildCommand(file: File, args: List<String>): List<String> = OsSupport.buildCommandLine(file, args)

    /** The command line that runs a Gradle wrapper script. */
    fun wrapperCommand(wrapper: File, args: List<String>): List<String> = OsSupport.buildCommandLine(wrapper, args)
}
