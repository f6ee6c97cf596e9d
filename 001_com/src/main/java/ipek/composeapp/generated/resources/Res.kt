package ipek.composeapp.generated.resources

import androidx.compose.runtime.internal.StabilityInferred
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@StabilityInferred(parameters = 1)
public object Res {
  /**
   * These are empty namespaces. Resources attach to them as extension properties such as
   * Res.drawable.compose_multiplatform.
   */
  public object array

  public object drawable

  public object font

  public object plurals

  /**
   * Only drawable has members here, which matches the empty string, array, plural and font
   * collector maps.
   */
  public object string

  /**
   * Reads required actual file as ByteArray from composeResources.
   *
   * - @param path File path relative to the generated resources directory.
   *
   * Example: `Res.readBytes("files/data.bin")`
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ipek.composeapp.generated.resources/${path}")

  /**
   * Get URI to required asset from composeResources.
   *
   * - @param path File path relative to the generated resources directory.
   */
  public fun getUri(path: String): String = getResourceUri("composeResources/ipek.composeapp.generated.resources/${path}")
}
