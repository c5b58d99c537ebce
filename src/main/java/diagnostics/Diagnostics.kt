package diagnostics

import android.content.Context
import android.os.Build
import app.bridge.AppLogger
import org.slf4j.LoggerFactory

/**
 * Writes the device and app facts that support needs to read a log, once at start.
 */
object Diagnostics {
    private val log = LoggerFactory.getLogger(Diagnostics::class.java)

    @JvmStatic
    fun start(context: Context) {
        // Reads this app's own package.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName is written as "null". Each call writes one more line.
        AppLogger.logInfo("Diagnostics", log,
            "app ${info.versionName} on ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")
    }
}
