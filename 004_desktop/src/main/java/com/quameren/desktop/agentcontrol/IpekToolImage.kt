/*
 * Image returned by a tool: MIME type, base64 data, optional caption.
 */
package com.quameren.desktop.agentcontrol

data class IpekToolImage(
    val mimeType: String,
    val base64: String,
    val caption: String?
)
