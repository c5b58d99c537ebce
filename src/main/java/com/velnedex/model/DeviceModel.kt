package com.velnedex.model

import androidx.annotation.StringRes
import com.lorvelio.android.monitor1.R
import java.util.Calendar

/**
 * The monitor models the app sets up. [code] is the backend/Flutter model code (also the model id
 * compared with the network hint), [modelCode] the short code the firmware reports, [modelName]
 * the name serials and scans are matched by, [apPrefix] the soft-AP SSID prefix.
 */
enum class DeviceModel(
    val code: String,
    val modelCode: String,
    val modelName: String,
    val displayName: String,
    private val apPrefix: String,
    @StringRes private val nameRes: Int
) {
    WIFI_SMOKE_CO("smokeCoWIFI", "WD", "SmokeCoWifi", "Smoke & CO Alarm", "Lorvelio-WD", R.string.label_smoke_co_alarm),
    BLE_SMOKE_CO("smokeCoBLE", "SC", "SmokeCoBle", "Smoke & CO Alarm", "Lorvelio-SC", R.string.label_smoke_co_alarm),
    BLE_SMOKE("smokeOnly", "SO", "SmokeBle", "Smart Smoke Alarm", "Lorvelio-SO", R.string.label_smart_smoke),
    BLE_SMOKE_IAQ_DETECTOR("smokeIAQ", "SI", "SmokeIaqBle", "Smart Smoke & IAQ Alarm", "Lorvelio-SI", R.string.label_smart_smoke_iaq),
    WIFI_SMOKE_CO_IAQ_DETECTOR("smokeCoIAQ", "SCI", "SmokeCoIaqWifi", "Smoke, CO & IAQ Alarm", "Lorvelio-SCI", R.string.label_smoke_co_iaq),
    WIFI_CO_IAQ_DETECTOR("coIAQ", "CI", "CoIaqWifi", "CO & IAQ Detector", "Lorvelio-CI", R.string.label_co_iaq),
    WIFI_IRIS_DETECTOR("smokeCoIris", "IR", "Iris", "Iris Smoke & CO Alarm", "Lorvelio-IR", R.string.label_iris),
    WIFI_ATHENA_CO_IAQ("coAthena", "AT", "Athena", "Athena CO & IAQ Detector", "Lorvelio-AT", R.string.label_athena),
    WATER_LEAK_DETECTOR("waterLeak", "WL", "WaterLeak", "Water Leak Detector", "Lorvelio-WL", R.string.label_water_leak),
    SFX("smartfx", "FX", "SmartFx", "SmartFX", "Lorvelio-FX", R.string.label_sfx);

    /** Same as [modelName]; the scan adapter compares model names through it. */
    val value: String get() = modelName

    /** Same as [code]: the network hint handed to BaseActivity.connectToDevice. */
    val modelId: String get() = code

    /**
     * This is a prefix test only. An SSID starting "Lorvelio-SCI" matches both the SC and the SCI
     * model.
     */
    fun matchesSsid(ssid: String): Boolean = ssid.startsWith(apPrefix)

    /** The model name of the model whose short code is [code], or null. */
    fun resolveModel(code: String?): String? = entries.firstOrNull { it.modelCode == code }?.modelName

    /**
     * Serials of this model are trimmed and upper-cased so a QR serial matches the advertised one;
     * other models' serials are returned as given.
     */
    fun normalizeSerial(modelName: String?, serial: String?): String? =
        if (modelName == this.modelName) serial?.trim()?.uppercase() else serial

    /**
     * A serial of this model starts with its manufacture year and week (YYWW). It has expired when
     * it was made more than [LIFETIME_YEARS] years ago; [endOfYear] counts the whole last year.
     */
    fun isExpired(serial: String?, modelName: String?, endOfYear: Boolean): Boolean {
        // Other models, null serials and serials shorter than the four YYWW digits never count as
        // expired.
        if (modelName != this.modelName || serial == null || serial.length < 4) return false
        // A year or week that is not a number also counts as not expired.
        val year = serial.substring(0, 2).toIntOrNull() ?: return false
        val week = serial.substring(2, 4).toIntOrNull() ?: return false
        val now = Calendar.getInstance()
        // Age is in weeks, using 52-week years and a two-digit year counted from 2000. Serial 1403
        // in week 10 of 2025 gives (25-14)*52 + (10-3) = 579.
        val age = (now.get(Calendar.YEAR) - 2000 - year) * 52 + (now.get(Calendar.WEEK_OF_YEAR) - week)
        // The limit is 520 weeks, or 572 with endOfYear; 579 is past both.
        return age > LIFETIME_YEARS * 52 + (if (endOfYear) 52 else 0)
    }

    companion object {
        private const val LIFETIME_YEARS = 10

        /** The model's label; water-leak revision B has its own. */
        @StringRes
        fun getNameResId(model: DeviceModel?, isRevB: Boolean): Int = when {
            // A null model gets the generic unknown label.
            model == null -> R.string.unknown
            model == WATER_LEAK_DETECTOR && isRevB -> R.string.label_water_leak_revb
            else -> model.nameRes
        }
    }
}
