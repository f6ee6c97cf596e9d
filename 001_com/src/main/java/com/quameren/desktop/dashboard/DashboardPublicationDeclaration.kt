/*
 * Holds dashboard publication settings for kotlinx serialization, each with a default so absent
 * keys still decode; entryPage and datasets are left out of encoded output while they equal their
 * defaults.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class DashboardPublicationDeclaration(
    val mode: String = "static",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val entryPage: String = "",
    val staticPages: List<String> = emptyList(),
    val externalLinkHosts: List<String> = emptyList(),
    val includeOperationalData: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val datasets: List<String> = emptyList(),
)
