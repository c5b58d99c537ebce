/*
 * Gson request body that describes an error a user ran into; every field is nullable and defaults
 * to null, and each JSON name matches its property name.
 */
package com.velnedex.api

import com.google.gson.annotations.SerializedName

data class UserExperienceErrorLogsRequest(
    @SerializedName("device_model")
    var device_model: String? = null,
    @SerializedName("error_code")
    var error_code: String? = null,
    @SerializedName("device_serial_number")
    var device_serial_number: String? = null,
    @SerializedName("comment")
    var comment: String? = null,
    @SerializedName("error_description")
    var error_description: String? = null
)
