/*
 * Sorts run directories by the number after run_, highest first.
 */
package com.quameren.desktop.mcp

import java.io.File

private class RecentRunDirsByNumberDescending : Comparator<File> {
    override fun compare(left: File, right: File): Int {
        // Names that do not parse count as -1, so run_10, run_3, tmp sort in that order.
        val rightNumber = right.name.removePrefix("run_").toIntOrNull() ?: -1
        val leftNumber = left.name.removePrefix("run_").toIntOrNull() ?: -1
        return rightNumber.compareTo(leftNumber)
    }
}
