package app.wifi.setup

import ak.h_2
import al.b_2
import android.annotation.SuppressLint
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.bridge.AppLogger
import com.velnedex.App
import com.velnedex.api.DeviceAttachRequest
import com.velnedex.model.Device
import com.velnedex.model.DeviceModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

class AttachDeviceViewModel(private val app: Application) : AndroidViewModel(app) {
    private val log by lazy { LoggerFactory.getLogger(AttachDeviceViewModel::class.java) }



    private val logTag = "AD__CDVM"

    private val deviceRelay: b_2<Device> = b_2.B()

    private val errorRelay: b_2<Throwable> = b_2.B()

    private val resultRelay: b_2<Triple<Boolean, String, Any>> = b_2.B()

    var startTimeMillis: Long = System.currentTimeMillis()

    var deviceTimestamp: Long? = 0

    val deviceStream: h_2<Device>
        get() = deviceRelay.q()

    val resultSubject: b_2<Triple<Boolean, String, Any>>
        get() = resultRelay

    val errors: h_2<Throwable>
        get() = errorRelay.q()

    var locationId: String? = null
    var deviceType: String? = null
    var serialNumber: String? = null

    var productName: String? = null
    var instanceId: String? = null
    var firmwareVersion: String? = null



    var deviceModel: DeviceModel? = null

    var deviceName: String? = null
    var deviceAddress: String? = null
    var macAddress: String? = null

    var locationName: String? = null
    var deviceId: String? = null
    /**
     * Starts at 1 so the check retryCount <= 3 allows three retries.
     */
    private var retryCount = 1


    var latitude: Double = 0.0
   var longitude: Double = 0.0
    var accuracy: Double = 0.0
    var altitude: Double =0.0

    @SuppressLint("CheckResult")
    fun getDevices(serialnumber: String, dar: DeviceAttachRequest) {
        // locationId must be set before this call, or the cast throws.
        App[app]
            .getLocationDevices(locationId as String)
            .j(zk.a_2.b())
            .f(dk.a_2.a())
            .c {
                Log.d(logTag, "onError: $it")
            }
            .h(
                { devices ->
                    AppLogger.instance.logDebug(
                        logTag,
                        log,
                        "Got devices... in $locationId",
                        true
                    )

                    // A device matches only when serial number, instanceId and deviceType all
                    // agree with the fields set on this view model; the first match wins and no
                    // match emits an error.
                    val iDevice = devices.firstOrNull { d ->
                        d.serialNumber == serialnumber && d.instanceId == instanceId && d.deviceType == deviceType
                    }
                    if (iDevice != null) {
                        AppLogger.instance.logDebug(
                            logTag,
                            log,
                            "IRIS Device Post Success.. in $locationId",
                            true
                        )

                        // retryCount starts at 1 and is never reset, so a lost device is polled at
                        // most three more times, 2000 ms apart (about 6 s), and later calls share
                        // the same count.
                        if (iDevice.isLost==true && retryCount<=3) //retry for 3 times (6 seconds) if device in lost state
                        {
                            AppLogger.instance.logDebug(
                                logTag,
                                log,
                                "IRIS Device in lost state, check again after 2 sec (Retry: $retryCount), Max retry 3",
                                true
                            )

                            // The re-query runs in viewModelScope, so pending retries are
                            // cancelled when the view model is cleared.
                            viewModelScope.launch {
                                delay(2000)
                                retryCount++
                                getDevices(serialnumber, dar)
                            }
                        } else
                        {
                            // The location from the attach request is copied onto the matched
                            // device before it is patched. If this block throws, the device is
                            // still emitted so the stream always gets a result.
                            try {
                                iDevice.accuracy = dar.accuracy
                                iDevice.altitude = dar.altitude
                                iDevice.longitude = dar.longitude
                                iDevice.latitude = dar.latitude
                                updateDeviceLocation(iDevice)
                            } catch (e:Exception)
                            {
                                AppLogger.instance.logDebug(
                                    logTag,
                                    log,
                                    "exception: Failed to update location info for IRIS Device Post Success.. in $locationId",
                                    true
                                )
                                // Emitting here keeps a failed location copy from leaving
                                // subscribers waiting.
                                deviceRelay.e(iDevice)                        }
                        }
                    }
                    else {
                        Log.e("TAG", "No IRIS Serial number and Instance Id found")
                        // A plain Throwable with no message signals that no device matched.
                        errorRelay.e(Throwable())


                    }
                },
                {
                   Log.e("TAG", "Device Post Error")
                    // The error is forwarded as is, or as a plain Throwable when it is null.
                    errorRelay.e(it ?: Throwable())
                }
            )

    }

    /**
     * The patch uses the device's own locationId and id, which must be non-null or the casts
     * throw.
     */
    fun updateDeviceLocation(attachedDevice:Device)
    {
        App[app]
            .patchDevice(attachedDevice.locationId as String, attachedDevice.getId() as String,attachedDevice)
            .j(zk.a_2.b())
            .f(dk.a_2.a())
            .h(
                {
                    AppLogger.instance.logDebug(
                        logTag,
                        log,
                        "Updated location info for IRIS Device Post Success",
                        true
                    )
                    // Subscribers on deviceStream get the device whether the patch succeeds or
                    // fails.
                    deviceRelay.e(attachedDevice)
                },
                {
                    AppLogger.instance.logDebug(
                        logTag,
                        log,
                        "failed to update location info for IRIS Device Post Success",
                        true
                    )
                    // A failed location patch still reports the device; the failure is only
                    // logged.
                    deviceRelay.e(attachedDevice)                    },

            )

    }


    @SuppressLint("CheckResult")
    fun attachDevice(dar: DeviceAttachRequest) {

        AppLogger.instance.logDebug(
            logTag, log,
            "attachDevice request: $dar",
            true
        )

        // locationId must be set before attaching, or the cast throws before any request is made.
        App[app]
            .attachDevice(locationId as String, dar)
            .j(zk.a_2.b())
            .f(dk.a_2.a())
            .c {
                Log.d(logTag, "onError: $it")
            }
            .h(
                { device ->
                    AppLogger.instance.logDebug(
                        logTag,
                        log,
                        "device posted!",
                        true
                    )
                    // The device returned by the server is emitted as is; no lost-state polling or
                    // location patch happens on this path.
                    deviceRelay.e(device)
                },
                {
                   Log.e("TAG", "Error....device post")
                    errorRelay.e(it ?: Throwable())
                }
            )

    }
}
