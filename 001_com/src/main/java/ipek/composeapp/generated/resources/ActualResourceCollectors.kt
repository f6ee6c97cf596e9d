/*
 * Exposes read-only maps from resource names to Compose resource objects as extension properties
 * on Res. Each map is built by a lazy block that runs once, on first access. Only the drawable map
 * gets entries, from the collector function beside the drawable accessor; the string, string
 * array, plural and font maps stay empty.
 */
package ipek.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Built on the first read of Res.allDrawableResources; the collector adds one entry per drawable,
 * keyed by its short name without the drawable: prefix.
 */
private val allDrawableResourcesLazy = lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectJvmMainDrawable0Resources(map)
    map
}

private val allStringResourcesLazy = lazy {
    val map = mutableMapOf<String, StringResource>()
    map
}

private val allStringArrayResourcesLazy = lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

private val allPluralStringResourcesLazy = lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

private val allFontResourcesLazy = lazy {
    val map = mutableMapOf<String, FontResource>()
    map
}

public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesLazy.value

public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesLazy.value

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesLazy.value

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesLazy.value

public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesLazy.value
