/*
 * Bundles a token string with its project path, SQL and parameter hashes, revisions, target
 * tables, and issue and expiry times.
 */
package com.quameren.desktop.datastore

data class DatastorePlanToken(
    val token: String,
    val projectPath: String,
    val sqlFingerprint: String,
    val sqlHash: String,
    val parameterHash: String,
    val destructive: Boolean,
    val bindsDataRevision: Boolean,
    val schemaRevision: Long,
    val dataRevision: Long,
    val targetTables: List<String>,
    val issuedAt: Long,
    val expiresAt: Long,
)
