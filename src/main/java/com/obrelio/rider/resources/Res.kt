/*
 * Res is the root object whose empty nested objects (drawable, string, font, array, plurals) serve
 * as receivers for the resource extension properties. Two helpers resolve a path relative to this
 * module's composeResources folder.
 */
package com.obrelio.rider.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.MissingResourceException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  public object drawable
  
  public object string
  
  public object font
  
  public object array
  
  public object plurals

  /**
   * The path is appended to the prefix with no separator, so pass a relative path such as
   * "drawable/google_g.png" with no leading slash. The call suspends while the bytes are read.
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.obrelio.rider.resources/" + path)

  /**
   * The listed exceptions reach the caller when the built URI is malformed or no resource exists
   * at the path.
   */
  @Throws(URISyntaxException::class, MissingResourceException::class)
  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.obrelio.rider.resources/" + path)
}
