/*
 * Declares the compose_multiplatform drawable accessor and the collector that puts it into a
 * name-keyed map.
 */
package ipek.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/ipek.composeapp.generated.resources/"

/**
 * Built once, on first use, and shared through the delegated property below; it points at one XML
 * file under MD and has an empty qualifier set.
 */
private val composeMultiplatformLazy: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
  )
}

public val Res.drawable.compose_multiplatform: DrawableResource by composeMultiplatformLazy

@InternalResourceApi
internal fun _collectJvmMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}
