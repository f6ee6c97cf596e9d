/*
 * Groups the URLs a dashboard shell uses: page, catalog, dataset, base CSS and runtime are
 * required, while the rest may be null.
 */
package com.quameren.desktop.dashboard

data class DashboardShellUrls(
    val page: String,
    val entry: String? = null,
    val catalog: String,
    val dataset: String,
    val baseCss: String,
    val authoredCss: String?,
    val runtime: String,
    val view: String?,
    val actionToken: String? = null,
    val action: String? = null,
    val open: String? = null,
    val settings: String? = null,
    val report: String? = null,
)
