/*
 * Builds, on first read, one map from bare resource name to Compose resource handle for each
 * resource kind, and exposes each map as an actual extension property on Res. Each map sits behind
 * its own lazy, so it is built once and the same instance is returned on every later read. Only
 * the drawable map gets entries; the string, string-array, plural and font maps are created empty.
 */
@file:OptIn(InternalResourceApi::class)

package com.obrelio.rider.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesLazy = lazy {
    // The collector fills the map in place, and the map is then the lazy's value. Keys are plain
    // names such as "google_g", without the "drawable:" prefix that the resource ids carry.
    val map = mutableMapOf<String, DrawableResource>(); `_collectCommonMainDrawable0Resources`(map); map
}
internal val Res.allDrawableResources: Map<String, DrawableResource> get() = allDrawableResourcesLazy.value
private val allStringResourcesLazy = lazy {
    val map = mutableMapOf<String, StringResource>(); map
}
internal val Res.allStringResources: Map<String, StringResource> get() = allStringResourcesLazy.value
private val allStringArrayResourcesLazy = lazy {
    val map = mutableMapOf<String, StringArrayResource>(); map
}
internal val Res.allStringArrayResources: Map<String, StringArrayResource> get() = allStringArrayResourcesLazy.value
private val allPluralStringResourcesLazy = lazy {
    val map = mutableMapOf<String, PluralStringResource>(); map
}
internal val Res.allPluralStringResources: Map<String, PluralStringResource> get() = allPluralStringResourcesLazy.value
private val allFontResourcesLazy = lazy {
    val map = mutableMapOf<String, FontResource>(); map
}
internal val Res.allFontResources: Map<String, FontResource> get() = allFontResourcesLazy.value
