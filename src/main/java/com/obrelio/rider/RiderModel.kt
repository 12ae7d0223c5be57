/*
 * A feature counts as enabled unless its own flag or the workspace flag reads "false".
 */
package com.obrelio.rider

import kotlinx.serialization.json.JsonObject

fun JsonObject.riderFeature(feature: String) =
    obj("featureControls").text("workspace") != "false" && obj("featureControls").text(feature) != "false"
