/*
 * Supplies the SLF4J logger used by the Wi-Fi setup view model.
 */
package app.wifi.setup

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object WifiSetupLoggerSupplier : () -> Logger {
    override fun invoke(): Logger =
        LoggerFactory.getLogger(WifiSetupViewModel::class.java)
}
