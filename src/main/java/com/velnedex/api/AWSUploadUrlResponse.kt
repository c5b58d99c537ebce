/*
 * Gson model of the log-upload reply, which supplies the target URL, key and headers.
 */
package com.velnedex.api

import com.google.gson.annotations.SerializedName

data class AWSUploadUrlResponse(
        @SerializedName("upload_url")
        val uploadURL: String? = null,
        val key: String? = null,
        val headers: AWSUploadUrlHeaders? = null)
