/*
 * Looks up a device on the local network by DNS-SD and passes back either a match or a failure
 * through callbacks. findDeviceAddress first tries a shared host cache for bridge-style names. On
 * a miss it arms a timeout on a Timer and starts discovering _hap._tcp. services while holding a
 * Wi-Fi multicast lock. The inner listener checks each found service against the requested names
 * and either reports at once or first resolves the service to an IP address. Whichever comes
 * first, a match, a failure or the timeout, stops discovery, releases the lock and cancels the
 * timer, so each discovery takes and returns the lock once.
 */
package app.bridge

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import com.velnedex.model.DeviceTypes
import io.reactivex.subjects.BehaviorSubject
import java.util.EventListener
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One instance can run several lookups. Each call to findDeviceAddress gets its own listener,
 * timer and report flag, while the lock and the NsdManager are shared.
 */
class ServiceChecker(context: Context) {
    private val tag = "SimpleNsdHelper"
    private val loggerLazy = lazy { LoggerFactory.getLogger(ServiceChecker::class.java) }
    private val wifiManagerLazy = lazy { context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager }
    private val nsdManagerLazy = lazy { context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager }
    /**
     * This reads wifiManager, whose delegate is assigned among the property initialisers before
     * the init block runs, so creating the lock from init works.
     */
    private val multicastLockLazy = lazy { wifiManager.createMulticastLock(context.packageName) }

    private val logger: Logger by loggerLazy
    private val nsdManager by nsdManagerLazy
    private val multicastLock by multicastLockLazy
    private val wifiManager by wifiManagerLazy

    private val serviceType = "_hap._tcp."
    private val fullServiceType = "_hap._tcp.local."

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Default wait before an unanswered lookup reports failure: 2000 ms after discovery is
     * requested.
     */
    private val timeoutMillis = 2000L

    private val resolvedAddresses = mutableMapOf<String, String>()

    init {
        // With reference counting on, the lock stays held until every acquire has been matched by
        // a release, so overlapping lookups on this instance each keep it held until their own
        // release.
        multicastLock.setReferenceCounted(true)
    }

    private val eventListener = object : EventListener {}

    private fun acquireLock() {
        multicastLock.acquire()
    }

    private fun releaseLock() {
        multicastLock.release()
    }

    /**
     * success receives the cached or resolved address, or null when resolveAddress is false. Only
     * one of success or failure is called per lookup, and failure fires after timeout ms if
     * nothing else reports first.
     */
    fun findDeviceAddress(
        serviceNames: Array<String>,
        resolveAddress: Boolean = false,
        timeout: Long = timeoutMillis,
        success: (ipAddress: String?) -> Unit,
        failure: () -> Unit
    ) {
        AppLogger.logDebug(tag, logger, "isDeviceInLocalNetwork()")

        // The Timer is created before the cache check. On a cache hit it is cancelled unused so
        // that its thread does not linger.
        val timer = Timer()
        val serviceDiscoveryListener =
            ServiceDiscoveryListener(serviceNames, resolveAddress, timer, success, failure)
        val devices = mutableListOf<String>()
        for (serviceName in serviceNames) {
            // Only names in these three forms can be answered from the cache. Any other name
            // always goes to discovery.
            if (serviceName.startsWith("${DeviceTypes.BRIDGE.namePrefix()}-") ||
                serviceName.startsWith("Lorvelio-${DeviceTypes.BRIDGE.namePrefix()}-") ||
                serviceName.startsWith("${DeviceTypes.WATER_LEAK_DETECTOR.namePrefix()}")
            ) {
                devices.add(serviceName)
            }
        }
        // While hostCache holds no value, the cache step is skipped and discovery runs.
        if (devices.isNotEmpty() && hostCache.value != null) {
            for (device in devices) {
                // The split yields two parts only when the prefix with its dash occurs exactly
                // once. For example, "Lorvelio-<prefix>-1234" gives ["Lorvelio-", "1234"], and "1234" is
                // the key looked up.
                val splitForName = device.split("${DeviceTypes.BRIDGE.namePrefix()}-")
                if (splitForName.size == 2) {
                    if (hostCache.value!!.containsKey(splitForName[1])) {
                        // Discovery has not started and the lock is not held yet: nothing to stop.
                        timer.cancel()
                        success(hostCache.value!![splitForName[1]])
                        return
                    }
                }
            }
        }
        // The timeout is armed before discovery starts because a report cancels the timer, and
        // scheduling on a cancelled Timer throws IllegalStateException. If it fires after a result
        // has already been reported, reportFailure does nothing.
        timer.schedule(object : TimerTask() {
            override fun run() {
                serviceDiscoveryListener.reportFailure()
            }
        }, timeout)
        startDiscovery(this, serviceDiscoveryListener)
    }

    /**
     * This is the per-lookup listener. NsdManager callbacks and the timer thread may race to
     * report, and whichever reaches the flag first decides the outcome.
     */
    private inner class ServiceDiscoveryListener(
        private val serviceNames: Array<String>,
        private val resolveAddress: Boolean,
        private val timer: Timer,
        private val success: (ipAddress: String?) -> Unit,
        private val failure: () -> Unit
    ) : NsdManager.DiscoveryListener {
        // Set by the first report. A second match, a resolve after the timeout or a failed stop
        // after the result neither releases the lock again nor reports again.
        private val reported = AtomicBoolean(false)

        fun reportFailure() {
            if (!reported.compareAndSet(false, true)) return
            // Discovery is stopped before the callback runs, so later found services cannot start
            // new resolves under this lookup.
            stopDiscoveryAndRelease(this@ServiceChecker, this)
            timer.cancel()
            AppLogger.logDebug(tag, logger, "failure")
            failure()
        }

        private fun reportSuccess(ipAddress: String?) {
            if (!reported.compareAndSet(false, true)) return
            stopDiscoveryAndRelease(this@ServiceChecker, this)
            timer.cancel()
            AppLogger.logDebug(tag, logger, "success ipAddress: $ipAddress")
            success(ipAddress)
        }

        override fun onDiscoveryStarted(serviceType: String) {
            AppLogger.logDebug(
                tag,
                logger,
                "Service discovery started:$serviceType....this:$this"
            )
        }

        override fun onDiscoveryStopped(serviceType: String) {
            AppLogger.logDebug(
                tag,
                logger,
                "Service discovery stopped:$serviceType....this:$this"
            )
        }

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            AppLogger.logDebug(
                tag,
                logger,
                "Service onServiceFound:$serviceInfo....this:$this"
            )

            // Collects the requested names that match this service. Only whether the list is empty
            // affects the outcome.
            val filteredOutServiceNames = mutableListOf<String>()

            for (serviceName in serviceNames) {
                AppLogger.logDebug(tag, logger, "serviceName: $serviceName\tserviceInfo serviceName:  ${serviceInfo.serviceName}")
                // Found names that start with "1031" or "011", or are 10 characters long, match in
                // either direction; all others match only when the found name contains the
                // requested one. For example, found "0112345678" matches requested "X-0112345678",
                // and found "Lamp-1234" matches requested "1234".
                if (serviceInfo.serviceName.startsWith("1031")
                    || serviceInfo.serviceName.startsWith("011")
                    || serviceInfo.serviceName.length == 10
                ) {
                    if (serviceName.contains(serviceInfo.serviceName)) {
                        filteredOutServiceNames.add(serviceName)

                    } else if (serviceInfo.serviceName.contains(serviceName)) {
                        filteredOutServiceNames.add(serviceName)

                    }
                } else {
                    if (serviceInfo.serviceName.contains(serviceName)) {
                        filteredOutServiceNames.add(serviceName)
                    }
                }
            }
            AppLogger.logDebug(tag, logger, "ABC: ${filteredOutServiceNames.size}")

            if (filteredOutServiceNames.isNotEmpty()) {
                // Without resolving, any match succeeds at once with a null address. With
                // resolving, each matching service starts its own resolve, and the first resolve
                // to finish decides the result.
                if (resolveAddress) {
                    nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            AppLogger.logDebug(
                                tag,
                                logger,
                                "onResolveFailed() errorCode: $errorCode"
                            )
                            reportFailure()
                        }

                        override fun onServiceResolved(service: NsdServiceInfo) {
                            AppLogger.logDebug(tag, logger, "onServiceResolved()")

                            // A resolve that comes back under a different name is treated as a
                            // failure rather than being ignored.
                            if (service.serviceName != serviceInfo.serviceName) {
                                AppLogger.logDebug(
                                    tag,
                                    logger,
                                    "service.serviceName != serviceInfo.serviceName serviceName: ${service.serviceName}\tserviceInfo: ${serviceInfo.serviceName}"
                                )
                                reportFailure()
                                return
                            }
                            AppLogger.logDebug(tag, logger, "Same IP.")
                            reportSuccess(service.host.hostAddress)
                        }
                    })
                } else reportSuccess(null)
            }
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            AppLogger.logDebug(
                tag,
                logger,
                "Service onServiceLost:$serviceInfo....this:$this"
            )
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            AppLogger.logDebug(
                tag,
                logger,
                "Service onStartDiscoveryFailed:$serviceType....errorCode:$errorCode"
            )
            // The listener was never registered, so the stop inside reportFailure throws
            // IllegalArgumentException. That exception is caught, so the lock is still released.
            reportFailure()
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            AppLogger.logDebug(
                tag,
                logger,
                "Service onStopDiscoveryFailed:$serviceType....errorCode:$errorCode"
            )
            reportFailure()
        }
    }

    companion object {
        /**
         * Shared by every instance. Keys are the part of a bridge name after the prefix and its
         * dash, and values are the addresses returned on a hit.
         */
        private val hostCache: BehaviorSubject<Map<String, String>> = BehaviorSubject.create()

        private fun startDiscovery(
            checker: ServiceChecker,
            listener: NsdManager.DiscoveryListener
        ) {
            // The lock is taken before discovery so that multicast replies are received. It is
            // given back only through stopDiscoveryAndRelease.
            checker.acquireLock()
            checker.nsdManager.discoverServices(
                checker.serviceType,
                NsdManager.PROTOCOL_DNS_SD,
                listener
            )
        }

        private fun stopDiscoveryAndRelease(
            checker: ServiceChecker,
            listener: NsdManager.DiscoveryListener
        ) {
            // The release runs whether or not the stop throws, which keeps each acquire paired
            // with one release.
            try {
                checker.nsdManager.stopServiceDiscovery(listener)
            } catch (e: IllegalArgumentException) {
                Log.e(checker.tag, "stop service, exception!", e)
            }
            checker.releaseLock()
        }
    }
}
