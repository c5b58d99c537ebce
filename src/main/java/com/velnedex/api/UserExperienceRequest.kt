/*
 * Gson request body of two nullable flags, sent under snake_case keys, each defaulting to false.
 */
package com.velnedex.api

import com.google.gson.annotations.SerializedName

data class UserExperienceRequest(
    @SerializedName("app_rating") var appRating: Boolean? = false,
    @SerializedName("error_logs") var errorLogs: Boolean? = false
)
