package app.bridge

import com.velnedex.model.DeviceModel

object DeviceModelResolver {

    val bleSmokeCodes = arrayOf("0012", "0013")
    val irisCodes = arrayOf("4024", "4044")
    val athenaCodes = arrayOf("2024", "2124")

    /**
     * Resolve device model from a model code.
     * Matches suffixes (endsWith) of the last segment after "-", or for long
     * segments its first four characters.
     */
    fun resolveDeviceModel(code: String): DeviceModel? {
        // Only the text after the last "-" is used; segments shorter than 3 characters give null.
        val lastSegment = code.split("-").lastOrNull() ?: ""
        if (lastSegment.length < 3) return null

        return when {
            // Order matters: "01" is tested before the "0012"/"0013" codes and "1031", but none of
            // those ends in "01", so only other codes ending in "01" reach it.
            lastSegment.endsWith("1811") -> DeviceModel.WATER_LEAK_DETECTOR
            lastSegment.endsWith("1812") -> DeviceModel.WATER_LEAK_DETECTOR
            lastSegment.endsWith("0813") -> DeviceModel.WIFI_SMOKE_CO_IAQ_DETECTOR
            lastSegment.endsWith("0812") -> DeviceModel.BLE_SMOKE_CO
            lastSegment.endsWith("01") -> DeviceModel.WIFI_SMOKE_CO
            lastSegment.endsWith("1031") -> DeviceModel.WIFI_CO_IAQ_DETECTOR
            lastSegment.endsWith(bleSmokeCodes[0]) -> DeviceModel.BLE_SMOKE
            lastSegment.endsWith(bleSmokeCodes[1]) -> DeviceModel.BLE_SMOKE_IAQ_DETECTOR
            // Segments longer than 10 characters that match no suffix above are tested by their
            // first four characters, e.g. "4024..." gives IRIS.
            lastSegment.length > 10 && lastSegment.substring(0, 4) in irisCodes -> DeviceModel.WIFI_IRIS_DETECTOR
            lastSegment.length > 10 && lastSegment.substring(0, 4) in athenaCodes -> DeviceModel.WIFI_ATHENA_CO_IAQ
            else -> null
        }
    }

    /**
     * Resolve DeviceModel from a modelKey string.
     */
    fun fromModelKey(modelKey: String?): DeviceModel? {
        // Null or an unknown key gives null.
        if (modelKey == null) return null
        return when (modelKey) {
            "waterLeak" -> DeviceModel.WATER_LEAK_DETECTOR
            "coAthena" -> DeviceModel.WIFI_ATHENA_CO_IAQ
            "smartfx" -> DeviceModel.SFX
            "smokeOnly" -> DeviceModel.BLE_SMOKE
            "smokeIAQ" -> DeviceModel.BLE_SMOKE_IAQ_DETECTOR
            "smokeCoBLE" -> DeviceModel.BLE_SMOKE_CO
            "coIAQ" -> DeviceModel.WIFI_CO_IAQ_DETECTOR
            "smokeCoIAQ" -> DeviceModel.WIFI_SMOKE_CO_IAQ_DETECTOR
            "smokeCoWIFI" -> DeviceModel.WIFI_SMOKE_CO
            "smokeCoIris" -> DeviceModel.WIFI_IRIS_DETECTOR
            else -> null
        }
    }

    /**
     * Check if model is IRIS or ATHENA.
     */
    fun isIrisOrAthena(model: DeviceModel?): Boolean {
        return model == DeviceModel.WIFI_IRIS_DETECTOR || model == DeviceModel.WIFI_ATHENA_CO_IAQ
    }

    /**
     * Models whose device rescans for a network it did not find, in the Wi-Fi reset flow.
     */
    fun isRetrySupported(model: DeviceModel?): Boolean {
        return isIrisOrAthena(model)
    }
}
