/*
 * Gson model mapping the presigned-upload metadata header names onto user email and name fields.
 */
package com.velnedex.api

import com.google.gson.annotations.SerializedName

data class AWSUploadUrlHeaders(
        @SerializedName("x-amz-meta-user-email")
        var userEmail: String? = null,
        @SerializedName("x-amz-meta-user-name")
        var userName: String? = null)
