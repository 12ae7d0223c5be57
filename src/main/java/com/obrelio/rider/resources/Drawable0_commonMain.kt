@file:OptIn(InternalResourceApi::class)

package com.obrelio.rider.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * MD is the same prefix that Res.readBytes and Res.getUri prepend, so item paths and manual reads
 * resolve under one folder.
 */
@Suppress("ConstPropertyName", "RedundantVisibilityModifier")
private const val MD: String = "composeResources/com.obrelio.rider.resources/"
/**
 * Worked example: the id is "drawable:delivery_rider_scooter" and the path expands to
 * composeResources/com.obrelio.rider.resources/drawable/delivery_rider_scooter.png.
 */
private val delivery_rider_scooterLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:delivery_rider_scooter",
    setOf(
        ResourceItem(setOf(), "${MD}drawable/delivery_rider_scooter.png", -1, -1),
    )
) }
public val Res.drawable.delivery_rider_scooter: DrawableResource by delivery_rider_scooterLazy
private val obrelio_app_iconLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:obrelio_app_icon",
    setOf(
        ResourceItem(setOf(), "${MD}drawable/obrelio_app_icon.webp", -1, -1),
    )
) }
public val Res.drawable.obrelio_app_icon: DrawableResource by obrelio_app_iconLazy
private val obrelio_logoLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:obrelio_logo",
    setOf(
        ResourceItem(setOf(), "${MD}drawable/obrelio_logo.png", -1, -1),
    )
) }
public val Res.drawable.obrelio_logo: DrawableResource by obrelio_logoLazy
private val obrelio_logo_darkLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:obrelio_logo_dark",
    setOf(
        ResourceItem(setOf(), "${MD}drawable/obrelio_logo_dark.png", -1, -1),
    )
) }
public val Res.drawable.obrelio_logo_dark: DrawableResource by obrelio_logo_darkLazy
private val google_gLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:google_g",
    setOf(
        ResourceItem(setOf(), "${MD}drawable/google_g.png", -1, -1),
    )
) }
public val Res.drawable.google_g: DrawableResource by google_gLazy
private val payment_cashLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:payment_cash",
    setOf(
        ResourceItem(setOf(), "${MD}drawable/payment_cash.png", -1, -1),
    )
) }
public val Res.drawable.payment_cash: DrawableResource by payment_cashLazy
private val rider_order_bellLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:rider_order_bell",
    setOf(
        ResourceItem(setOf(), "${MD}drawable/rider_order_bell.png", -1, -1),
    )
) }
public val Res.drawable.rider_order_bell: DrawableResource by rider_order_bellLazy
private val upi_brandLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:upi_brand",
    setOf(
        ResourceItem(setOf(), "${MD}drawable/upi_brand.png", -1, -1),
    )
) }
public val Res.drawable.upi_brand: DrawableResource by upi_brandLazy
/**
 * Unlike the other entries, which point to .png or .webp files, this one points to an .xml file;
 * the path keeps the extension.
 */
private val whatsapp_logoLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:whatsapp_logo",
    setOf(
        ResourceItem(setOf(), "${MD}drawable/whatsapp_logo.xml", -1, -1),
    )
) }
public val Res.drawable.whatsapp_logo: DrawableResource by whatsapp_logoLazy
/**
 * Reading each property forces its lazy, so after one call all nine resources exist. The map keys
 * repeat the property names without the "drawable:" prefix, and put replaces any earlier value
 * under the same key. allDrawableResourcesLazy calls this once, on first access.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("delivery_rider_scooter", Res.drawable.delivery_rider_scooter)
  map.put("obrelio_app_icon", Res.drawable.obrelio_app_icon)
  map.put("obrelio_logo", Res.drawable.obrelio_logo)
  map.put("obrelio_logo_dark", Res.drawable.obrelio_logo_dark)
  map.put("google_g", Res.drawable.google_g)
  map.put("payment_cash", Res.drawable.payment_cash)
  map.put("rider_order_bell", Res.drawable.rider_order_bell)
  map.put("upi_brand", Res.drawable.upi_brand)
  map.put("whatsapp_logo", Res.drawable.whatsapp_logo)
}
