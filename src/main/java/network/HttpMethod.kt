package network

/**
 * value is the verb string put on the request.
 */
enum class HttpMethod(val value: String) {
    GET("GET"),
    PUT("PUT"),
    POST("POST"),
    PATCH("PATCH"),
    DELETE("DELETE")
}
