package com.quameren.desktop.redaction

/** A stored document: its Markdown and when it was last written (epoch ms). */
data class DocumentSnapshot(val markdown: String, val updatedAt: Long?)

/** Keyed Markdown documents of the open project. */
interface ProjectPlanRepository {
    suspend fun read(key: String): DocumentSnapshot?

    suspend fun write(key: String, markdown: String)

    suspend fun delete(key: String)
}
