/*
 * Gson request body for attaching a device to a location through attachDevice. Annotated fields
 * take snake_case JSON keys, and the other fields use their property names as keys. The coordinate
 * fields default to 0.0 rather than null, so a request built without location data sends 0,0.
 */
package com.velnedex.api

import com.google.gson.annotations.SerializedName

data class DeviceAttachRequest(
        var id: Long? = null,
        var model: String? = null,
        var token: String? = null,
        var dsn: String? = null,
        var serial: String? = null,
        @SerializedName("instance_id") var instanceId: String? = null,
        @SerializedName("pairing_secret") var pairingSecret: String? = null,
        var label: String? = null,
        var announcement: String? = null,
        @SerializedName("country_code") var countryCode: String? = null,
        var latitude: Double? = 0.0,
        var longitude: Double? = 0.0,
        var accuracy: Double? = 0.0,
        var altitude: Double? = 0.0,
        var location_within_room: String? = null,
        var device_model: String? = null,
        @SerializedName("fw_raw") var fwRaw: String? = null,
        @SerializedName("fw_name") var fwName: String? = null
)
