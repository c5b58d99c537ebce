/*
 * Registers a device that has just been set up with the backend, then hands the result to the
 * Flutter side. onCreate copies setup values from the launching intent and from App into
 * AttachDeviceViewModel, subscribes to the view model's deviceStream and errors, and then calls
 * startAttachDevice. doAttach builds a DeviceAttachRequest whose fields depend on the device
 * model. sendAttachRequest adds location and shows progress, and routeAttachRequest passes the
 * request to the view model. A device on deviceStream leads through onAttachComplete to
 * launchFlutterWithDevice; an error is sorted by its error code into an error screen or a delayed
 * retry, with retryCount shared across all attempts.
 */
package com.velnedex.view

import app.analytics.Screen
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.lifecycle.ViewModelProviders
import app.setup2.BaseBluetoothActivity
import com.velnedex.App
import com.velnedex.api.DeviceAttachRequest
import com.velnedex.api.ServiceGenerator
import com.velnedex.model.Device
import com.velnedex.model.DeviceModel
import com.velnedex.model.ErrorResponse
import com.lorvelio.android.monitor1.R
import databinding.ActivityAttachDeviceBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import retrofit2.HttpException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import app.bridge.AppLogger
import app.bridge.errorMessageFor
import app.wifi.setup.AttachDeviceViewModel

class AttachDeviceActivity : BaseBluetoothActivity() {

    /**
     * Tag passed with every AppLogger call in this class, together with the SLF4J logger below.
     */
    private val logTag = "AD__AttachDevice"
    private val log: Logger by lazy { LoggerFactory.getLogger(AttachDeviceActivity::class.java) }

    // View and ViewModel
    private lateinit var binding: ActivityAttachDeviceBinding
    /**
     * Resolved lazily on first access, which happens in onCreate after super.onCreate; the view
     * model holds every value the request builders read.
     */
    private val viewModel: AttachDeviceViewModel by lazy { ViewModelProviders.of(this).get(AttachDeviceViewModel::class.java) }
    /**
     * Both subscriptions made in onCreate go into this container, and onDestroy disposes them
     * together.
     */
    private var disposables = CompositeDisposable()

    /**
     * Counts delayed retries over the activity's lifetime; only retryDoAttachDelayed increments
     * it, and no code here sets it back to zero, so the budget covers all retries whatever error
     * triggered them.
     */
    private var retryCount = 0
    private val attachDelayMillis = 10L
    /**
     * With these values, giving up comes after 34 retries spaced 3500 ms apart, that is 34 × 3.5 s
     * = 119 s of waiting plus request time.
     */
    private val retryIntervalMillis = 3500L
    private val maxRetries = 34

    /**
     * The parameters shadow the fields of the same name, and every caller passes those fields;
     * requestCode only labels the log line. With retryCount at 33 a 34th retry is still scheduled;
     * at 34 the views are hidden and the problem screen opens.
     */
    private fun retryDoAttach(maxRetries: Int, retryIntervalMillis: Long, requestCode: String?) {
        AppLogger.logDebug(logTag, log, "retryDoAttach() deviceModel: " + viewModel.deviceModel + "\trequestCode: " + requestCode, true)
        if (retryCount < maxRetries) {
            // The no-argument Handler uses the calling thread's Looper, which is the main thread
            // because errors are observed on AndroidSchedulers.mainThread(), so the retry runs on
            // the UI thread and may touch binding.
            Handler().postDelayed({
                retryDoAttachDelayed(maxRetries)
            }, retryIntervalMillis)
        } else {
            // give up
            binding.setupLayout.setVisibility(View.GONE)
            binding.progressAnimation.setVisibility(View.GONE)
            binding.messageText.setVisibility(View.GONE)
            // Opens the error screen and finishes this activity, so no further retry is scheduled
            // from here.
            showProblemSetupError()
        }
    }

    private fun retryDoAttachDelayed(maxRetries: Int) {
        // Incremented before doAttach, so the log shows 1-based attempt numbers, e.g. "1/34" for
        // the first retry.
        retryCount++
        AppLogger.logDebug(logTag, log, "retryDoAttach(): $retryCount/$maxRetries", true)
        doAttach()
    }

    override fun getScreenName(): String =
        Screen.ADD_DEVICE.value

    /**
     * Only request code 8 is recognised, and it is just logged; no result changes any state here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            8 -> AppLogger.logDebug(logTag, log, "onActivityResult() requestCode: StatusCodes.CHOOSE_LOCATION_ADD_DEVICE", true)
            else -> {
            }
        }
    }

    override fun onBackPressed() {
        // With fragments on the back stack the whole activity finishes instead of popping one;
        // otherwise default back handling applies.
        if (supportFragmentManager.backStackEntryCount > 0) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attach_device)

        // childView is bound rather than inflated, so the binding shares the layout already set
        // by setContentView.
        binding = ActivityAttachDeviceBinding.bind(childView)
        setToolbarTitle(getString(R.string.add_a_safety_device))

        // Keys must match those the launching screen used. Missing string extras leave the field
        // null, and a missing devId gives 0.
        viewModel.ssid = intent.getStringExtra("ssid")
        viewModel.serialNumber = intent.getStringExtra("serial")
        viewModel.instanceId = intent.getStringExtra("instance")
        // The nullable cast makes a missing "model" extra give a null deviceModel instead of
        // throwing.
        viewModel.deviceModel = intent.getSerializableExtra("model") as DeviceModel?
        viewModel.token = intent.getStringExtra("token")
        viewModel.deviceId = intent.getLongExtra("devId", 0L)
        viewModel.waterLeakRevision = intent.getStringExtra("waterleak_revA_or_revB")
        // deviceName is read only for SFX, whose request sends it as fwName.
        if (viewModel.deviceModel == DeviceModel.SFX) {
            viewModel.deviceName = intent.getStringExtra("sfx_device_model_number")
        }

        // App holds the location and naming choices made earlier in setup; copying them here lets
        // every request builder read only the view model.
        val app = this.applicationContext as App

        viewModel.locationId = app.locationId
        viewModel.announcement = app.roomName
        viewModel.label = app.deviceName
        viewModel.locationName = app.propertyName
        viewModel.countryCode = app.countryCode
        viewModel.latitude = app.latitude
        viewModel.longitude = app.longitude
        viewModel.accuracy = app.accuracy
        viewModel.altitude = app.altitude

        AppLogger.logDebug(logTag, log, "Values: ${viewModel.locationId} ${viewModel.announcement} ${viewModel.label} ${viewModel.locationName}  ${viewModel.latitude} ${viewModel.longitude}  ${viewModel.altitude} ${viewModel.accuracy} ${viewModel.countryCode}", true)

        // Progress stays hidden until sendAttachRequest shows it for the attempt.
        setProgressVisible(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Handles each item emitted by viewModel.errors. It ends in one of three ways: an error
        // screen, a scheduled retry, or, for SFX with bad_pairing_secret or device_not_found, no
        // action.
        val onNext = Consumer<Throwable> { throwable ->
            AppLogger.logDebug(logTag, log, "attachDevice error: " + throwable.localizedMessage, true)
            var errorCode: String? = null
            var errorResponse: ErrorResponse? = null

            // Only HttpException carries an HTTP response. Any other throwable leaves errorResponse
            // null and falls through to the generic retry below.
            val httpException = throwable as? HttpException
            if (httpException != null) {
                // response() may be null, in which case no body is read and the error falls
                // through to the generic retry.
                val response = httpException.response()
                if (response != null) {
                    // Parse the error body into an ErrorResponse; a body that is not one (a
                    // gateway's HTML page) leaves it null, for the generic retry.
                    val converter = ServiceGenerator.getRetrofit()?.responseBodyConverter<ErrorResponse>(ErrorResponse::class.java, ErrorResponse::class.java.annotations)
                    val errorBody = response.errorBody()
                    errorResponse = try {
                        // A null body or a missing Retrofit instance also gives a null
                        // errorResponse, and a conversion exception is swallowed with the same
                        // result.
                        if (errorBody != null && converter != null) converter.convert(errorBody) else null
                    } catch (e: Exception) {
                        null
                    }
                    AppLogger.logWarn(logTag, log, "Http status code:" + httpException.code() + " ErrorResponse: " + errorResponse + "}", true)
                }
            }

            // errorCode stays null unless the body parsed into an ErrorResponse carrying
            // error_code, which leads to the generic retry below.
            if (errorResponse != null) {
                errorCode = errorResponse.error_code
            }

            if (errorCode != null) {
                // "already_paired" opens the already-paired screen for SFX and the problem screen
                // for other models; "not_location_chief" always opens the problem screen; any
                // unlisted code retries.
                when (errorCode) {
                    "already_paired" -> if (viewModel.deviceModel == DeviceModel.SFX) {
                        showAlreadyPairedError()
                    } else
                        showProblemSetupError()
                    "not_location_chief" -> showProblemSetupError()
                    "bad_pairing_secret", "device_not_found" -> {
                        // This repeats the error code already held in errorCode. It is passed
                        // to retryDoAttach only as the label for the log line.
                        var retryErrorCode: String? = null
                        if (errorResponse != null) {
                            retryErrorCode = errorResponse.error_code
                        }
                        // Only non-SFX models retry on these two codes; for SFX this branch
                        // schedules nothing and opens no screen.
                        if (viewModel.deviceModel != DeviceModel.SFX) {
                            if (retryErrorCode != null) {
                                retryDoAttach(maxRetries, retryIntervalMillis, retryErrorCode)
                            }
                        }
                    }
                    else -> {
                        retryDoAttach(maxRetries, retryIntervalMillis, "unknown")
                    }
                }
            } else {
                // no error code in the response, retry
                retryDoAttach(maxRetries, retryIntervalMillis, "unknown")
            }
        }

        // Attach device
        disposables.add(viewModel.deviceStream
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { device: Device ->
                onAttachComplete(device)
            })

        // The first Consumer receives errors emitted as items; the second only logs if the errors
        // stream itself terminates with an error. Success items from deviceStream go to
        // onAttachComplete, also on the main thread.
        disposables.add(viewModel.errors
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(onNext, Consumer { throwable: Throwable ->
                AppLogger.logError(logTag, log, "attachDeviceErrorObservable error:", throwable, true)
            }))

        // Both subscriptions are in place before the first request is sent.
        startAttachDevice()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After disposal, neither stream delivers to this destroyed activity.
        disposables.dispose()
    }

    /**
     * SINGLE_TOP with CLEAR_TOP reuses an instance of the error activity already in the task and
     * removes activities above it; the extras pass the setup values on, and finish() removes this
     * screen.
     */
    private fun showAlreadyPairedError() {
        val errorIntent = AddDeviceShowErrorActivity.alreadyPairedIntent(this@AttachDeviceActivity)
        errorIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        errorIntent.putExtra("ssid", viewModel.ssid)
        errorIntent.putExtra("serial", viewModel.serialNumber)
        errorIntent.putExtra("ERROR_DESCRIPTION", errorMessageFor("ALREADY_PAIRED", this@AttachDeviceActivity))
        errorIntent.putExtra("model", viewModel.deviceModel)
        errorIntent.putExtra("waterleak_revA_or_revB", viewModel.waterLeakRevision)
        startActivity(errorIntent)
        finish()
    }

    /**
     * Same as showAlreadyPairedError except for the intent factory and the "ProblemSetup" message
     * key.
     */
    private fun showProblemSetupError() {
        val errorIntent = AddDeviceShowErrorActivity.problemSetupIntent(this@AttachDeviceActivity)
        errorIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        errorIntent.putExtra("ssid", viewModel.ssid)
        errorIntent.putExtra("serial", viewModel.serialNumber)
        errorIntent.putExtra("ERROR_DESCRIPTION", errorMessageFor("ProblemSetup", this@AttachDeviceActivity))
        errorIntent.putExtra("model", viewModel.deviceModel)
        errorIntent.putExtra("waterleak_revA_or_revB", viewModel.waterLeakRevision)
        startActivity(errorIntent)
        finish()
    }

    /**
     * Entry point for the first attempt only; retries reach doAttach through retryDoAttachDelayed.
     */
    private fun startAttachDevice() {
        AppLogger.logDebug(logTag, log, "startAttachDevice()", true)
        doAttach()
    }

    /**
     * Picks request fields by comparing model codes. Most branches fall back to a display name
     * plus the serial when label is null, e.g. a WIFI_SMOKE_CO with serial "123" and no label gets
     * its displayName + " 123". Every branch ends in sendAttachRequest.
     */
    private fun doAttach() {
        AppLogger.logDebug(logTag, log, "doAttach()", true)
        var request: DeviceAttachRequest? = null

        if (viewModel.deviceModel?.code == DeviceModel.WIFI_SMOKE_CO.code) {
            request = DeviceAttachRequest(
                serial = viewModel.serialNumber,
                instanceId = viewModel.instanceId,
                label = viewModel.label ?: DeviceModel.WIFI_SMOKE_CO.displayName + " " + viewModel.serialNumber,
                announcement = viewModel.announcement,
                countryCode = viewModel.countryCode,
                model = viewModel.deviceModel?.code
            )
            sendAttachRequest(request)
        } else if (viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE_CO.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE.code) {
            request = DeviceAttachRequest(
                model = viewModel.deviceModel?.code,
                label = viewModel.label
                    ?: DeviceModel.BLE_SMOKE_CO.displayName + " " + viewModel.serialNumber,
                serial = viewModel.serialNumber,
                instanceId = viewModel.instanceId,
                announcement = viewModel.announcement,
                countryCode = viewModel.countryCode)
            sendAttachRequest(request)
        } else if (viewModel.deviceModel?.code == DeviceModel.WIFI_SMOKE_CO_IAQ_DETECTOR.code || viewModel.deviceModel?.code == DeviceModel.BLE_SMOKE_IAQ_DETECTOR.code) {
            request = DeviceAttachRequest(
                announcement = viewModel.announcement,
                serial = viewModel.serialNumber,
                instanceId = viewModel.instanceId,
                model = viewModel.deviceModel?.code,
                label = viewModel.label ?: DeviceModel.WIFI_SMOKE_CO_IAQ_DETECTOR.displayName + viewModel.serialNumber,
                countryCode = viewModel.countryCode)
            sendAttachRequest(request)
        } else if (viewModel.deviceModel?.code == DeviceModel.WIFI_CO_IAQ_DETECTOR.code) {
            request = DeviceAttachRequest(
                serial = viewModel.serialNumber,
                instanceId = viewModel.instanceId,
                label = viewModel.label ?: DeviceModel.WIFI_CO_IAQ_DETECTOR.displayName + viewModel.serialNumber,
                announcement = viewModel.announcement,
                countryCode = viewModel.countryCode,
                model = viewModel.deviceModel?.code
            )

            sendAttachRequest(request)
        } else if (viewModel.deviceModel?.code == DeviceModel.WIFI_IRIS_DETECTOR.code || viewModel.deviceModel?.code == DeviceModel.WIFI_ATHENA_CO_IAQ.code) {
            // Iris and Athena send app.modelName as the model instead of the enum code. They are
            // also routed through getDevices in routeAttachRequest.
            val app = applicationContext as App
            request = DeviceAttachRequest(
                serial = viewModel.serialNumber,
                instanceId = viewModel.instanceId,
                label = viewModel.label ?: DeviceModel.WIFI_CO_IAQ_DETECTOR.displayName + viewModel.serialNumber,
                announcement = viewModel.announcement,
                countryCode = viewModel.countryCode,
                model = app.modelName
            )

            sendAttachRequest(request)
        } else if (viewModel.deviceModel?.code == DeviceModel.WATER_LEAK_DETECTOR.code) {
            request = DeviceAttachRequest(
                serial = viewModel.serialNumber,
                instanceId = viewModel.instanceId,
                label = viewModel.label ?: DeviceModel.WATER_LEAK_DETECTOR.displayName + viewModel.serialNumber,
                announcement = viewModel.announcement,
                countryCode = viewModel.countryCode,
                model = viewModel.deviceModel?.code
            )

            sendAttachRequest(request)
        } else if (viewModel.deviceModel?.code == DeviceModel.SFX.code) {
            // SFX sends an empty instanceId, sends the announcement again as fwRaw and deviceName
            // as fwName, and has no label fallback.
            request = DeviceAttachRequest(
                announcement = viewModel.announcement,
                serial = viewModel.serialNumber,
                instanceId = "",
                model = viewModel.deviceModel?.code,
                label = viewModel.label,
                countryCode = viewModel.countryCode,
                fwRaw = viewModel.announcement,
                fwName = viewModel.deviceName
            )

            sendAttachRequest(request)
        } else {
            // Models not matched above send the numeric deviceId as the serial text, e.g. devId 42
            // gives serial "42", and send token both as pairingSecret and as token.
            request = DeviceAttachRequest(
                model = viewModel.deviceModel?.code,
                serial = viewModel.deviceId.toString(),
                pairingSecret = viewModel.token,
                label = viewModel.label,
                countryCode = viewModel.countryCode,
                id = viewModel.deviceId,
                token = viewModel.token)

            sendAttachRequest(request)
        }
    }

    private fun sendAttachRequest(request: DeviceAttachRequest) {
        // The location fields are set inside a try; if an exception is thrown, it is printed and
        // the request is still sent without the fields not yet set.
        try {
            request.latitude = viewModel.latitude
            request.longitude = viewModel.longitude
            request.accuracy = viewModel.accuracy
            request.altitude = viewModel.altitude
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Called before every attempt, retries included.
        AddDeviceActivity.reset()

        // Remember the start time
        viewModel.startTimeMillis = System.currentTimeMillis()

        // Show progress before starting attach so it's showing when onAttachComplete gets called
        // and we know there's progress to hide
        if (!isDestroyed) {
            // A retry posted through Handler can fire after the activity is destroyed; in that
            // case nothing is shown and no request is sent.
            setProgressVisible(true)
            binding.setupLayout.setVisibility(View.GONE)
            binding.progressAnimation.setVisibility(View.VISIBLE)
            binding.progressAnimation.playAnimation()
            binding.messageText.setVisibility(View.VISIBLE)
            // The registering message is formatted with viewModel.label, the value read from App
            // rather than the label fallback built in doAttach.
            binding.messageText.setText(String.format(getString(R.string.msg_register_device), viewModel.label))

            // attach device
            routeAttachRequest(request)
        }
    }

    private fun routeAttachRequest(request: DeviceAttachRequest) {
        // Iris and Athena go through getDevices with the request's serial, and only when that
        // serial is non-null; every other model calls attachDevice directly.
        if (viewModel.deviceModel == DeviceModel.WIFI_IRIS_DETECTOR || viewModel.deviceModel == DeviceModel.WIFI_ATHENA_CO_IAQ) {
            request.serial?.let { viewModel.getDevices(it, request) }
        } else {
            viewModel.attachDevice(request)
        }
    }

    /**
     * The map keys are read by the receiver of App.notifyDeviceAdded. Renaming a key changes what that
     * side sees. fwrev is always present, and it is an empty map when the device has no firmware
     * info.
     */
    private fun launchFlutterWithDevice(device: Device?) {
        // Filled with its four keys only when fwrev is non-null; otherwise it is sent empty.
        val rev = HashMap<String, Any?>()

        device?.fwrev?.let {
            rev.put("raw", device.fwrev?.raw)
            rev.put("wm", device.fwrev?.wm)
            rev.put("net", device.fwrev?.net)
            rev.put("alarm", device.fwrev?.alarm)
        }

        val m = HashMap<String, Any?>()
        // A null device gives null devId and serial values, while the remaining keys come from the
        // view model.
        m.put("devId", device?.id)
        m.put("serial", device?.serialNumber)
        m.put("fwrev", rev)
        m.put("model", viewModel.deviceModel?.code)
        m.put("locId", viewModel.locationId)
        m.put("label", viewModel.label)
        m.put("announcement", viewModel.announcement)
        m.put("propertyName", viewModel.locationName)

        (application as App).notifyDeviceAdded(m)

        // Opens the Flutter activity after the notification, clearing activities above an existing
        // instance, and finishes this one.
        val intent = Intent(this, LorvelioFlutterActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    private fun onAttachComplete(device: Device?) {
        AppLogger.logDebug(logTag, log, "onAttachComplete()", true)
        // Without a location id a success is dropped: progress stays visible and nothing is
        // launched.
        if (viewModel.locationId == null) {
            AppLogger.logDebug(logTag, log, "locId is null, returning", true)
            return
        }

        AppLogger.logDebug(logTag, log, "deviceModel: " + viewModel.deviceModel, true)
        // The short post moves the launch out of the subscriber callback into a later main-thread
        // message.
        Handler().postDelayed({
            onAttachCompleteDelayed(device)
        }, attachDelayMillis)
    }

    private fun onAttachCompleteDelayed(device: Device?) {
        AppLogger.logDebug(logTag, log, "deviceModel: " + viewModel.deviceModel, true)
        launchFlutterWithDevice(device)

        // These resets run after finish() was requested in launchFlutterWithDevice, while the
        // activity is closing.
        binding.setupLayout.setVisibility(View.GONE)
        binding.progressAnimation.setVisibility(View.GONE)
        binding.messageText.setVisibility(View.GONE)
        setProgressVisible(false)
    }
}
