/*
 * Attaches a device to a location through the service and reports outcomes on Rx relays, delivered
 * on the main thread after io-thread work. attachDevice posts the attach request and emits either
 * the returned device on deviceStream or the failure on errors. getDevices lists the location's
 * devices and picks the one matching serial number, instanceId and ssid. While that device is
 * reported lost, it polls again every two seconds, up to three retries. It then copies the
 * request's coordinates onto the device and patches it through updateDeviceLocation. locationId
 * must be set before either call.
 */
package app.wifi.setup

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
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

class AttachDeviceViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Created on first use and passed to AppLogger alongside logTag.
     */
    private val log by lazy { LoggerFactory.getLogger(AttachDeviceViewModel::class.java) }



    private val logTag = "AD__CDVM"

    /**
     * A PublishSubject replays nothing, so observers of deviceStream see only devices emitted
     * after they subscribe.
     */
    private val deviceRelay: PublishSubject<Device> = PublishSubject.create()

    private val errorRelay: PublishSubject<Throwable> = PublishSubject.create()

    private val resultRelay: PublishSubject<Triple<Boolean, String?, Any?>> = PublishSubject.create()

    var startTimeMillis: Long = System.currentTimeMillis()

    var deviceId: Long? = 0

    val deviceStream: Observable<Device>
        get() = deviceRelay.hide()

    /**
     * Unlike the other two streams, this returns the subject itself rather than a hidden
     * Observable, so holders can also push values into it.
     */
    val resultSubject: PublishSubject<Triple<Boolean, String?, Any?>>
        get() = resultRelay

    val errors: Observable<Throwable>
        get() = errorRelay.hide()

    var locationId: String? = null
    var ssid: String? = null
    var serialNumber: String? = null

    var waterLeakRevision: String? = null
    var instanceId: String? = null
    var token: String? = null



    var deviceModel: DeviceModel? = null

    var deviceName: String? = null
    var announcement: String? = null
    var label: String? = null
    var macAddress: String? = null

    var locationName: String? = null
    var countryCode: String? = null
    /**
     * Starts at 1 and is raised before each retry: counts 1, 2 and 3 each schedule another fetch,
     * and the fetch made at count 4 goes on to the location patch even if the device is still
     * lost, giving at most four fetches per view model.
     */
    private var retryCount = 1


    var accuracy: Double = 0.0
   var altitude: Double = 0.0
    var latitude: Double = 0.0
    var longitude: Double =0.0

    @SuppressLint("CheckResult")
    fun getDevices(serialnumber: String, request: DeviceAttachRequest) {
        // The cast throws if locationId is still null, before any request is made.
        App.getVelnedexService(app)
            .getLocationDevices(locationId as String)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                Log.d(logTag, "onError: $it")
            }
            .subscribe(
                { devices ->
                    AppLogger.logDebug(
                        logTag,
                        log,
                        "Got devices... in $locationId",
                        true
                    )

                    // A device matches only when serial number, instanceId and ssid all
                    // agree with the fields set on this view model; the first match wins and no
                    // match emits an error.
                    val device = devices.firstOrNull { d ->
                        d.serialNumber == serialnumber && d.instanceId == instanceId && d.ssid == ssid
                    }
                    if (device != null) {
                        AppLogger.logDebug(
                            logTag,
                            log,
                            "IRIS Device Post Success.. in $locationId",
                            true
                        )

                        // Comparing with true means a null lost flag is treated as not lost.
                        if (device.lost==true && retryCount<=3) //retry for 3 times (6 seconds) if device in lost state
                        {
                            AppLogger.logDebug(
                                logTag,
                                log,
                                "IRIS Device in lost state, check again after 2 sec (Retry: $retryCount), Max retry 3",
                                true
                            )

                            // Running the delay in viewModelScope drops a pending retry once the
                            // view model is cleared.
                            viewModelScope.launch {
                                delay(2000)
                                retryCount++
                                getDevices(serialnumber, request)
                            }
                        } else
                        {
                            // If copying coordinates or starting the patch throws, the catch still
                            // emits the unpatched device, so observers receive a device on this
                            // path too.
                            try {
                                device.accuracy = request.accuracy
                                device.altitude = request.altitude
                                device.longitude = request.longitude
                                device.latitude = request.latitude
                                updateDeviceLocation(device)
                            } catch (e:Exception)
                            {
                                AppLogger.logDebug(
                                    logTag,
                                    log,
                                    "exception: Failed to update location info for IRIS Device Post Success.. in $locationId",
                                    true
                                )
                                deviceRelay.onNext(device)                        }
                        }
                    }
                    else {
                        Log.e("TAG", "No IRIS Serial number and Instance Id found")
                        // No match surfaces as a bare Throwable with no message, so observers
                        // cannot tell it apart from other failures by its text.
                        errorRelay.onNext(Throwable())


                    }
                },
                {
                   Log.e("TAG", "Device Post Error")
                    errorRelay.onNext(it ?: Throwable())
                }
            )

    }

    /**
     * Casts the device's locId and id to String, which throws if either is null, and sends the
     * whole device object as the patch body.
     */
    fun updateDeviceLocation(attachedDevice:Device)
    {
        App.getVelnedexService(app)
            .patchDevice(attachedDevice.locId as String, attachedDevice.id as String,attachedDevice)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    AppLogger.logDebug(
                        logTag,
                        log,
                        "Updated location info for IRIS Device Post Success",
                        true
                    )
                    // The device emitted here already carries the coordinates copied in
                    // getDevices.
                    deviceRelay.onNext(attachedDevice)
                },
                {
                    AppLogger.logDebug(
                        logTag,
                        log,
                        "failed to update location info for IRIS Device Post Success",
                        true
                    )
                    // A failed patch is logged and still reported as a device, not on errors, so
                    // observers cannot tell a patched device from an unpatched one.
                    deviceRelay.onNext(attachedDevice)                    },

            )

    }


    /**
     * Unlike getDevices, this does no matching or retrying: one request, one emission on either
     * deviceStream or errors.
     */
    @SuppressLint("CheckResult")
    fun attachDevice(request: DeviceAttachRequest) {

        AppLogger.logDebug(
            logTag, log,
            "attachDevice request: $request",
            true
        )

        App.getVelnedexService(app)
            .attachDevice(locationId as String, request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                Log.d(logTag, "onError: $it")
            }
            .subscribe(
                { device ->
                    AppLogger.logDebug(
                        logTag,
                        log,
                        "device posted!",
                        true
                    )
                    // Emits the device object returned by the service, not one built from the
                    // request.
                    deviceRelay.onNext(device)
                },
                {
                   Log.e("TAG", "Error....device post")
                    errorRelay.onNext(it ?: Throwable())
                }
            )

    }
}
