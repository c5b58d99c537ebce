/*
 * Location record with latitude, longitude, creation time and platform. It has no accessors, so
 * Gson reads and fills the private fields by reflection under the annotated names.
 */
package com.velnedex.model

import com.google.gson.annotations.SerializedName
import java.util.Date

class Geolocation {
    @SerializedName("latitude")
    private var latitude: Float? = null

    @SerializedName("longitude")
    private var longitude: Float? = null

    @SerializedName("create_time")
    private var createdTime: Date? = null
    @SerializedName("platform")
    private var platform: String? = null
}
