package app.bridge

/**
 * Brand used when no other brand applies; it is always LORVELIO.
 */
object DefaultBrand {
    @JvmField
    val defaultBrand: Brand = Brand.LORVELIO

    @JvmStatic
    fun getDefaultBrand(): Brand {
        return defaultBrand
    }
}
