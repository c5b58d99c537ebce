/*
 * Gson model of the model lookup returned for a device serial number. Each field is bound to a
 * snake_case JSON key, and any key missing from the reply stays null.
 */
package com.velnedex.api

import com.google.gson.annotations.SerializedName

data class IRISModelResponse(
        @SerializedName("serial_number_prefix") var serial_number_prefix: String? = null,
        @SerializedName("model_number") var model_number: String? = null,
        @SerializedName("device_description") var device_description: String? = null,
        @SerializedName("ota_model") var ota_model: String? = null,
        @SerializedName("model") var model: String? = null)
