/*
 * Serves one dashboard view's trimmed script and stylesheet, plus a lazily loaded bundle, to a
 * preview host. The descriptor is rebuilt on each read from constructor values. The script and
 * stylesheet lookups answer only for the matching key, and page lookup returns nothing until
 * fetchPage has loaded the bundle once.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardView

// 编辑器里的预览数据源:自带数据 loader,以 "preview" 模式呈现,无动作。
internal class DashboardPreview(
    private val title: String,
    private val scripts: List<String>,
    private val key: String,
    private val view: DashboardView,
    private val assets: List<String>,
    private val loader: suspend () -> DashboardBundle,
) : DashboardDataSource {
    private val javascript = view.javascript().trim()
    private val stylesheet = view.stylesheet().trim()

    /**
     * Volatile makes the bundle stored by fetchPage visible to findPage callers on other threads.
     */
    @Volatile
    private var cachedPreview: DashboardBundle? = null

    override val descriptor: DashboardDataDescriptor
        get() = DashboardDataDescriptor(
            title = title,
            pages = scripts,
            identity = key,
            hasAuthoredCss = stylesheet.isNotEmpty(),
            hasScript = javascript.isNotEmpty(),
            externalLinkHosts = assets,
            mode = "preview",
            canAct = false,
        )

    override fun findHref(href: String): String? = if (href == key) javascript else null

    override fun findPage(name: String): DashboardBundle? {
        // Returns null until fetchPage has completed; after that, it returns the bundle only when
        // its dashboardId equals name.
        return cachedPreview?.takeIf { it.dashboardId == name }
    }

    override fun findAssetUrl(name: String): String? = if (name == key) stylesheet else null

    // 首次加载后缓存结果
    override suspend fun fetchPage(): DashboardBundle = cachedPreview ?: loader().also {
        cachedPreview = it
    }
}
