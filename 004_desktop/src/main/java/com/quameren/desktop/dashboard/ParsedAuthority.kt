/*
 * Holds a host name and a port number taken from an authority.
 */
package com.quameren.desktop.dashboard

data class ParsedAuthority(
    val host: String,
    val port: Int,
)
