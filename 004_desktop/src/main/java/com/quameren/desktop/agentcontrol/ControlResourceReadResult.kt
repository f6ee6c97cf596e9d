/*
 * Pairs text read from a resource with its private uri, which still takes part in equality and
 * toString.
 */
package com.quameren.desktop.agentcontrol

data class ControlResourceReadResult(
    private val uri: String,
    val text: String
) {
    override fun toString(): String = "IpekControlResourceReadResult(uri=$uri, text=$text)"
}
