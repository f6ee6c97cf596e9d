/*
 * Describes a dashboard shell's settings and turns them into a single JSON object with a fixed key
 * layout. DashboardShellConfig holds the top-level values and owns a DashboardShellUrls and a list
 * of DashboardShellNotice. toJsonObject walks all three to build the nested objects. Nullable
 * fields are written as JSON null rather than dropped, so every key appears in each output. The
 * pages list must not be empty, because its first entry becomes entryPage.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 대시보드 설정의 notices 항목에 담기는 안내 문구입니다.
 */
class DashboardShellNotice(
    val text: String,
    val kind: String,
)

/**
 * 대시보드 설정의 urls 항목에 담기는 주소 모음입니다.
 */
class DashboardShellUrls(
    val page: String,
    val entry: String?,
    val catalog: String,
    val dataset: String,
    val baseCss: String,
    val authoredCss: String?,
    val runtime: String,
    val view: String?,
    val action: String?,
    val actionToken: String?,
    val open: String?,
    val settings: String?,
    val report: String?,
)

/**
 * 대시보드 셸 설정입니다. toJsonObject()로 JSON 객체를 만듭니다.
 */
data class DashboardShellConfig(
    val mode: String,
    val title: String,
    val pages: List<String>,
    val page: String,
    val params: Map<String, List<String>>,
    val urls: DashboardShellUrls,
    val nonce: String,
    val canAct: Boolean,
    val externalLinkHosts: List<String>,
    val notices: List<DashboardShellNotice> = emptyList(),
    val bundle: String? = null,
    val release: String? = null,
    val build: String? = null,
    val locale: String? = null,
    val timeZone: String? = null,
) {
    /**
     * Keys are emitted in the order written here, since the builder keeps insertion order.
     */
    fun toJsonObject(): JsonObject = buildJsonObject {
        // The contract number is constant and does not come from any field.
        put("contract", 2)
        put("mode", mode)
        put("title", title)
        put("pages", JsonArray(pages.map { JsonPrimitive(it) }))
        put("entryPage", pages.first())
        put("page", page)
        // Each parameter keeps its list of values, so {q: [a, b]} becomes "q":["a","b"], and a key
        // with no values gives an empty array.
        put("params", JsonObject(params.mapValues { (_, values) -> JsonArray(values.map { JsonPrimitive(it) }) }))
        put(
            "urls",
            buildJsonObject {
                put("page", urls.page)
                put("entry", urls.entry)
                put("catalog", urls.catalog)
                put("dataset", urls.dataset)
                // Stylesheet, runtime and view addresses are grouped under a nested assets object,
                // with baseCss and authoredCss renamed to base and authored.
                put(
                    "assets",
                    buildJsonObject {
                        put("base", urls.baseCss)
                        put("authored", urls.authoredCss)
                        put("runtime", urls.runtime)
                        put("view", urls.view)
                    },
                )
                put("actionToken", urls.actionToken)
                put("action", urls.action)
                put("open", urls.open)
                put("settings", urls.settings)
                put("report", urls.report)
            },
        )
        put("bundle", bundle)
        put("release", release)
        put("build", build)
        // Each notice becomes a text/kind object in list order, and an empty list yields an empty
        // array.
        put(
            "notices",
            JsonArray(
                notices.map { notice ->
                    buildJsonObject {
                        put("text", notice.text)
                        put("kind", notice.kind)
                    }
                },
            ),
        )
        put("nonce", nonce)
        put("canAct", canAct)
        put("locale", locale)
        put("timeZone", timeZone)
        put("externalLinkHosts", JsonArray(externalLinkHosts.map { JsonPrimitive(it) }))
    }
}
