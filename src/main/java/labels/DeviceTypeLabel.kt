package labels

import androidx.annotation.StringRes
import com.lorvelio.android.monitor1.R

/** The device-type labels shown when a scanned device is compared with the chosen one. */
enum class DeviceTypeLabel(@StringRes val labelRes: Int) {
    /**
     * Each constant maps to one string resource, so a new type needs a matching string.
     */
    SMOKE_CO_ALARM(R.string.label_smoke_co_alarm),
    SMART_SMOKE(R.string.label_smart_smoke),
    SMART_SMOKE_IAQ(R.string.label_smart_smoke_iaq),
    CO_IAQ(R.string.label_co_iaq),
    SMOKE_CO_IAQ(R.string.label_smoke_co_iaq),
    WATER_LEAK(R.string.label_water_leak)
}
