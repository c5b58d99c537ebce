/*
 * Supplies the SLF4J logger for SecureStorage's lazy logger property.
 */
package lorvelio.secure

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object SecureStorageLoggerSupplier : () -> Logger {
    override fun invoke(): Logger = LoggerFactory.getLogger(SecureStorage::class.java)
}
