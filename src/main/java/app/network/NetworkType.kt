package app.network

/**
 * value is each network kind's lowercase text name.
 */
enum class NetworkType(val value: String) {
    NONE("none"),
    WIFI("wifi"),
    CELLULAR("cellular")
}
