/*
 * Holds a latitude, longitude and title as one value-compared point.
 */
package com.obrelio.rider

data class RoutePoint(val lat: Double, val lng: Double, val title: String)
