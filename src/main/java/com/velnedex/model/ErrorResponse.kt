/*
 * Holds an error message and error code, both optional and defaulting to null.
 */
package com.velnedex.model

data class ErrorResponse(
    var error: String? = null,
    var error_code: String? = null
) {
}
