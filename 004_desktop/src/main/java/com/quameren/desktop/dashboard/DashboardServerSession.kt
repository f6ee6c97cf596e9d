/*
 * Holds a loopback port and session token and builds the local dashboard URL, whose path contains
 * the token.
 */
package com.quameren.desktop.dashboard

/**
 * 대시보드 서버의 현재 접속 지점.
 */
data class DashboardServerSession(
    private val port: Int,
    val sessionToken: String,
) {
    fun buildUrl(): String = "http://127.0.0.1:$port/d/$sessionToken/"

    override fun toString(): String = "DashboardServerSession(port=$port, sessionToken=$sessionToken)"
}
