/*
 * Shows the error screen for a failed add-device setup and picks its title, icon, troubleshooting
 * text and primary button label from an error type string passed in the launching intent. onCreate
 * reads the intent extras, builds the UI through updateErrorUi, wires the touch and click
 * handlers, and records the failure in ProfileHelper. It then reports the error through ApiHelper
 * and sends feedback through LogUploadViewModel. When more than one failure is recorded, it first
 * asks the user for a written report. Leaving the screen always goes to LorvelioFlutterActivity,
 * after a request (QR page, dashboard or reset instructions) has been set on App.
 */
package com.velnedex.view

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import app.analytics.Analytics
import app.analytics.Event
import app.analytics.EventName
import app.analytics.Status
import app.analytics.TextField

import app.setup2.BaseActivity

import databinding.AddDeviceShowErrorBinding

import app.bridge.AppLanguage
import app.bridge.AppLogger
import app.bridge.DefaultBrand
import app.bridge.openUrl
import app.bridge.setTextFromResource
import app.bridge.showLogReportDialog
import app.bridge.ProfileHelper

import app.wifi.setup.LogUploadViewModel

import com.velnedex.App
import com.velnedex.api.ApiHelper
import com.velnedex.api.UserExperienceErrorLogsRequest
import com.velnedex.model.AddDeviceSetupFailure
import com.velnedex.model.DeviceModel
import com.velnedex.view.components.TroubleShootComponent

import com.lorvelio.android.monitor1.R

import java.util.Calendar

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * errorType is the one selector read by getScreenName, resetDeviceSpan's colour, updateErrorUi,
 * the primary button handler and every backend report, so a new error type must be handled in each
 * of them.
 */
class AddDeviceShowErrorActivity : BaseActivity() {

    private lateinit var binding: AddDeviceShowErrorBinding
    /**
     * Used when the intent has no "errorType" extra. updateErrorUi has branches for
     * SomethingWentWrong, NoWifiFound, BLEError, LOW_BATTERY and INVALID_USER; any other value,
     * such as ALREADY_PAIRED or ProblemSetup, takes the else branch.
     */
    private var errorType = "SomethingWentWrong"
    /**
     * Never shown on screen; it only goes into the backend error log and the feedback call.
     */
    private var errorDescription = "SomethingWentWrong"
    private var deviceModel: DeviceModel? = null
    /**
     * Only an exact match with "revB" changes which device name resource is used; null or any
     * other value counts as false.
     */
    private var waterleakRevision: String? = null
    private var bleDevice: BluetoothDevice? = null
    private var manualFlow = false

    /**
     * When present, this takes the place of serial in the recorded setup failure.
     */
    private var ssid: String? = null
    private var serial: String? = null

    /** Set once the feedback dialog has sent its report, so it is sent only once. */
    var handled = false
    private val logTag = "AddDeviceShowErrorActivity"
    private val log: Logger by lazy { LoggerFactory.getLogger(AddDeviceShowErrorActivity::class.java) }
    /**
     * Created lazily, on the first sendFeedback call, which always happens during onCreate.
     */
    val viewModel: LogUploadViewModel by lazy { ViewModelProviders.of(this).get(LogUploadViewModel::class.java) }

    /** Clickable "reset device" link inside the reset device message. */
    private val resetDeviceSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            openResetInstructions()
        }
        // Runs at draw time, so it reads the errorType set in onCreate. SomethingWentWrong gives
        // red link text; every other type gives the 7A5A00 colour. Underlining is turned off in
        // both cases.
        override fun updateDrawState(ds: android.text.TextPaint) {
            ds.color = if (errorType == "SomethingWentWrong") {
                ContextCompat.getColor(this@AddDeviceShowErrorActivity, R.color.lorvelio_red)
            } else {
                ContextCompat.getColor(this@AddDeviceShowErrorActivity, R.color.color_7A5A00)
            }
            ds.isUnderlineText = false
        }
    }

    /**
     * Analytics screen name for the current error type.
     */
    override fun getScreenName(): String = when (errorType) {
        "SomethingWentWrong" -> EventName.ADD_DEVICE_DEVICE_CONNECTION_ERROR.value
        "NoWifiFound" -> EventName.ADD_DEVICE_NO_WIFI_NETWORK_DETECTED_ERROR.value
        "BLEError" -> EventName.ADD_DEVICE_NO_BLUETOOTH_DETECTED_ERROR.value
        "LOW_BATTERY" -> EventName.ADD_DEVICE_LOW_BATTERY_ERROR.value
        else -> EventName.ADD_DEVICE_UNKNOWN_ERROR.value
    }

    override fun onBackPressed() {
        /* blocked */
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All extras must be read before updateErrorUi, because its branches test errorType and
        // deviceModel.
        errorType = intent.getStringExtra("errorType") ?: "SomethingWentWrong"
        errorDescription = intent.getStringExtra("ERROR_DESCRIPTION") ?: "SomethingWentWrong"
        // A missing extra gives null. An extra of another Serializable type makes this cast throw
        // ClassCastException.
        deviceModel = intent.getSerializableExtra("model") as DeviceModel?
        waterleakRevision = intent.getStringExtra("waterleak_revA_or_revB")
        ssid = intent.getStringExtra("ssid")
        serial = intent.getStringExtra("serial")
        manualFlow = intent.getBooleanExtra("manualFlow", false)
        bleDevice = intent.getParcelableExtra("KEY_BLE_DEVICE")

        setContentView(R.layout.activity_add_device_show_error)
        // The binding can only be made after setContentView has inflated the layout, and every
        // later binding access depends on it.
        binding = AddDeviceShowErrorBinding.bind(childView)
        setBackButtonVisible(false)
        updateErrorUi()
        setupListeners()

        // A failure record is added on every launch of this screen, including launches where the
        // feedback dialog is later dismissed.
        val failure = AddDeviceSetupFailure()
        failure.apply {
            error = errorType
            // ssid wins over serial when both are set. For example, ssid "HomeNet" with serial
            // "A1" is stored as "HomeNet"; with no ssid, "A1" is stored.
            serial = ssid ?: this@AddDeviceShowErrorActivity.serial
            // Inside apply, deviceModel is the failure's own property, so the activity's model
            // must be reached through the qualified this.
            deviceModel = getString(DeviceModel.getNameResId(this@AddDeviceShowErrorActivity.deviceModel, waterleakRevision == "revB"))
            createdTime = Calendar.getInstance().time
        }
        ProfileHelper.addDeviceSetupFailure(failure)

        // Read once here, so both dialog callbacks send the same value even if App changes it
        // later.
        val isFirstDevice = (application as App).isFirstDevice

        // report the user experience error to the backend
        reportUserExperienceError()

        // With more than one recorded failure, ask the user for feedback before sending.
        if (ProfileHelper.getAddDeviceSetupFailures().size > 1) {
            // The list already holds the failure added above, so a size over 1 means at least one
            // earlier failure. The first callback sends the user's text with logToBackend true.
            // The trailing callback sends an empty report with the default false and does not
            // check handled.
            val dialog = showLogReportDialog(
                this,
                { userReport ->
                    if (handled) return@showLogReportDialog
                    // Set before sending, so any further call of this callback returns early.
                    handled = true
                    sendFeedback(userReport, isFirstDevice, logToBackend = true)
                }
            ) {
                sendFeedback("", isFirstDevice)
            }
            dialog.show()
        } else {
            // On a first failure no dialog is shown; an empty report goes out at once without
            // backend logging.
            sendFeedback("", isFirstDevice)
        }

    }

    /**
     * Reorder-to-front brings an existing LorvelioFlutterActivity forward instead of stacking a new
     * one, so the reset instructions request set just before must already be on App when it
     * resumes.
     */
    fun openResetInstructions() {
        (this@AddDeviceShowErrorActivity.application as App).requestResetInstructions()
        val intent = Intent(this@AddDeviceShowErrorActivity, LorvelioFlutterActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        this@AddDeviceShowErrorActivity.startActivity(intent)
    }

    /**
     * Bolds the parts of the text annotated with `bold_note`.
     */
    fun applyBoldNote(text: CharSequence, view: TroubleShootComponent) {
        // Annotation spans come from annotation tags in the string resource and survive getText.
        // Positions are read from the unchanged SpannedString while styles go onto the
        // SpannableString copy. Only the key "bold_note" counts and its value is ignored. Text
        // with no such annotation is passed through unstyled.
        val spanned = SpannedString(text)
        val annotations = spanned.getSpans(0, spanned.length, Annotation::class.java)
        val spannable = SpannableString(spanned)
        annotations.forEach {
            if (it.getKey().equals("bold_note")) {
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    spanned.getSpanStart(it),
                    spanned.getSpanEnd(it),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        view.setSuggestionText(spannable)

    }

    /**
     * The primary button reports clicks through a touch listener without calling performClick,
     * which is what this lint suppression covers.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setupListeners() {
        // A touch listener is used, so onPrimaryButtonTouch's return value decides whether the
        // button keeps getting the rest of the gesture.
        binding.buttonComponent.setTouchListener { button, event ->
            onPrimaryButtonTouch(button, event)
        }

        // Goes to the same place as the reset link inside resetDeviceText.
        binding.resetDeviceButton.setOnClickListener {
            onResetDeviceClick(it)
        }


    }

    /**
     * Each range annotated "need_help" in the resource becomes bold, red, underlined and
     * clickable, and a tap runs listener. Several such ranges each get their own ClickableSpan,
     * all calling the same listener.
     */
    fun setNeedHelpText(view: TroubleShootComponent, resId: Int, listener: () -> Unit) {
        val text: CharSequence = getText(resId)
        val spanned = SpannedString(text)
        val annotations = spanned.getSpans(0, spanned.length, Annotation::class.java)
        val spannable = SpannableString(spanned)
        annotations.forEach {
            if (it.getKey().equals("need_help")) {
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    spanned.getSpanStart(it),
                    spanned.getSpanEnd(it),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        listener()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(this@AddDeviceShowErrorActivity, R.color.lorvelio_red)
                        ds.isUnderlineText = true
                    }
                }, spanned.getSpanStart(it), spanned.getSpanEnd(it), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        view.setSuggestionText(spannable)
    }

    /**
     * Bolds the `reset_device` part of the reset message and makes it a link.
     */
    fun setupResetDeviceText() {
        // getText keeps the annotation spans; getString would return a plain String and no
        // annotation would be found.
        val text: CharSequence = getText(R.string.reset_device_msg)
        val spanned = SpannedString(text)
        val annotations = spanned.getSpans(0, spanned.length, Annotation::class.java)
        val spannable = SpannableString(spanned)
        annotations.forEach {
            if (it.getKey().equals("reset_device")) {
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    spanned.getSpanStart(it),
                    spanned.getSpanEnd(it),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // One shared span object is used. If the resource held two reset_device
                // annotations, setting the same span again would move it to the later range and
                // leave the first one only bold.
                spannable.setSpan(resetDeviceSpan, spanned.getSpanStart(it), spanned.getSpanEnd(it),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpans, and the
        // reset link would do nothing.
        binding.resetDeviceText.movementMethod = LinkMovementMethod.getInstance()
        binding.resetDeviceText.setText(spannable)
    }

    fun updateErrorUi() {
        // The support text is set the same way for every error type, before the per-type branch
        // below.
        binding.supportSectionText.setTextFromResource(R.string.still_having_issues_content)
        setupResetDeviceText()

        binding.supportSectionText.movementMethod = LinkMovementMethod.getInstance()

        binding.supportSectionText.setLinkTextColor(ContextCompat.getColor(this, R.color.color_AC242A))

        AppLogger.logDebug(logTag, log, "Error Type: $errorType", true)
        // Each branch changes only the views it names; anything it leaves alone keeps its layout
        // default.
        when (errorType) {
            "SomethingWentWrong" -> {
                AppLogger.logDebug(logTag, log, getString(R.string.something_went_wrong_heading) + " Error Type: $errorType", true)
                binding.errorTitle.setText(R.string.something_went_wrong_heading)
                // Context.getColor(int) needs API 23. On older devices the title keeps the colour
                // set in the layout.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    binding.errorTitle.setTextColor(getColor(R.color.color_7A5A00))
                }
                binding.errorIcon.setImageResource(R.drawable.icon_warning)
                binding.errorMessage.setText(R.string.error_occurred_during_device_setup)
                binding.buttonComponent.setPrimaryButtonText(R.string.try_again)
                binding.footerLayout.visibility = View.GONE

                binding.sectionText.setSuggestionIcon(getDrawable(R.drawable.icon_dot))
                // The first step's need_help link opens the brand's help URL. The third step, in
                // sectionText4, opens the brand's support URL. Both are resolved when tapped.
                setNeedHelpText(
                    binding.sectionText,
                    R.string.something_went_wrong_troubleshooting_steps1
                ) {
                    openUrl(
                        this@AddDeviceShowErrorActivity,
                        DefaultBrand.getDefaultBrand().helpUrl)
                }


                // Shown and filled here because other types leave sectionText2 at its layout
                // visibility.
                binding.sectionText2.visibility = View.VISIBLE
                binding.sectionText2.setSuggestionIcon(getDrawable(R.drawable.icon_dot))
                binding.sectionText2.setSuggestionText(R.string.something_went_wrong_troubleshooting_steps2)

                setNeedHelpText(
                    binding.sectionText4,
                    R.string.something_went_wrong_troubleshooting_steps3
                ) {
                    openUrl(
                        this@AddDeviceShowErrorActivity,
                        DefaultBrand.getDefaultBrand().supportUrl)
                }
                binding.sectionText4.visibility = View.VISIBLE
                binding.additionalSection.visibility = View.VISIBLE
            }

            "NoWifiFound" -> {
                AppLogger.logDebug(logTag, log, getString(R.string.no_wifi_network_detected_heading) + " Error Type: $errorType", true)
                binding.errorTitle.setText(R.string.no_wifi_network_detected_heading)
                binding.errorIcon.setImageResource(R.drawable.icon_no_wifi)
                // Compares model codes, so a null deviceModel gives null, which is not equal to
                // the code, and the generic steps are shown.
                if (deviceModel?.modelCode == DeviceModel.WIFI_CO_IAQ_DETECTOR.modelCode) {
                    //wifi co_iaq
                    binding.sectionText.setSuggestionText(R.string.no_wifi_troubleshooting_steps_coiaq)
                    binding.sectionText2.setSuggestionText(R.string.no_wifi_troubleshooting_steps_coiaq2)
                } else {
                    binding.sectionText.setSuggestionText(R.string.no_wifi_troubleshooting_steps)
                    binding.sectionText2.setSuggestionText(R.string.no_wifi_troubleshooting_steps2)
                }
                binding.sectionText.setSuggestionIcon(AppCompatResources.getDrawable(
                    this@AddDeviceShowErrorActivity,
                    R.drawable.icon_wifi_rounded))
                binding.buttonComponent.setPrimaryButtonText(R.string.btn_return_to_device_setup)
                // Only French gets the smaller 16f primary button text; other languages keep the
                // component's default size.
                if (ProfileHelper.getCurrentLanguage() == AppLanguage.French) {
                    binding.buttonComponent.setPrimaryButtonTextSize(16.0f)
                }

            }

            "BLEError" -> {
                AppLogger.logDebug(logTag, log, getString(R.string.no_bluetooth_detetcted_heading) + " Error Type: $errorType", true)
                binding.errorTitle.setText(R.string.no_bluetooth_detetcted_heading)
                binding.errorIcon.setImageResource(R.drawable.info_icon2)
                binding.sectionText.setSuggestionIcon(getDrawable(R.drawable.icon_bluetooth))

                if (deviceModel?.modelCode == DeviceModel.WIFI_CO_IAQ_DETECTOR.modelCode) {
                     //wifi co_iaq
                    binding.sectionText.setSuggestionText(R.string.no_bluetooth_troubleshooting_steps_coiaq)
                    binding.sectionText2.setSuggestionText(R.string.no_bluetooth_troubleshooting_steps_coiaq2)
                } else {
                    binding.sectionText.setSuggestionText(R.string.no_bluetooth_troubleshooting_steps)
                    binding.sectionText2.setSuggestionText(R.string.no_bluetooth_troubleshooting_steps2)
                }

                binding.buttonComponent.setPrimaryButtonText(R.string.btn_return_to_device_setup)
                if (ProfileHelper.getCurrentLanguage() == AppLanguage.French) {
                    binding.buttonComponent.setPrimaryButtonTextSize(16.0f)
                }
            }

            "LOW_BATTERY" -> {
                // Swaps the whole error details area for the low-battery layout. The primary
                // button then leads to the dashboard.
                binding.lowBatteryLayout.visibility = View.VISIBLE
                binding.errorDetailsLayout.visibility = View.GONE
                binding.buttonComponent.setPrimaryButtonText(R.string.btn_return_to_dashboard)

            }
            "INVALID_USER" -> {
                // Sets only the title, icon and button label; the message and troubleshooting
                // views keep their layout content.
                binding.errorTitle.setText(R.string.reset_invalid_user)
                binding.errorIcon.setImageResource(R.drawable.icon_no_bluetooth_warning)

                binding.buttonComponent.setPrimaryButtonText(R.string.done)
                if (ProfileHelper.getCurrentLanguage() == AppLanguage.French) {
                    binding.buttonComponent.setPrimaryButtonTextSize(16.0f)
                }

            }

            else -> {
                // The SFX heading is used only when both conditions hold; SFX with any other error
                // type gets the generic heading.
                val title = if (deviceModel == DeviceModel.SFX && errorType == "ALREADY_PAIRED") {
                    getString(R.string.problem_setting_device_heading_sfx)
                } else {
                    getString(R.string.problem_setting_device_heading)
                }
                AppLogger.logDebug(logTag, log, title+ " Error Type: $errorType", true)
                val spannable = SpannableString(title)
                // The true flag makes 17 a dip size. The span covers the whole title, from 0 to
                // title.length.
                spannable.setSpan(AbsoluteSizeSpan(17, true), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.errorTitle.setText(spannable)
                binding.errorMessage.setText(R.string.problem_setting_try_again_msg)
                binding.errorIcon.setImageResource(R.drawable.icon_warning)
                binding.troubleshootingTitle.setText(R.string.troubleshooting_tips)

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    binding.errorTitle.setTextColor(getColor(R.color.color_7A5A00))
                }
                // The generic text and icon are set first so that the SFX cases below can replace
                // the text and clear the icon; this order has to stay.
                binding.sectionText.setSuggestionText(R.string.something_went_wrong_content)
                binding.sectionText.setSuggestionIcon(getDrawable(R.drawable.icon_warning_small))

                binding.buttonComponent.setPrimaryButtonText(R.string.btn_return_to_dashboard)
                binding.sectionText2.visibility = View.GONE

                // For SFX with ALREADY_PAIRED, the tips, message and footer are hidden and a
                // single model-specific message without an icon is shown.
                if (deviceModel == DeviceModel.SFX && errorType == "ALREADY_PAIRED") {
                    binding.tipsLayout.visibility = View.GONE
                    binding.sectionText.setSuggestionText(R.string.already_paired_msg_sfx)
                    binding.sectionText.setSuggestionIcon(null)
                    binding.errorMessage.visibility = View.INVISIBLE
                    binding.footerLayout.visibility = View.GONE

                } else if (deviceModel == DeviceModel.SFX && errorType == "ProblemSetup") {
                    binding.tipsLayout.visibility = View.GONE
                    binding.sectionText.setSuggestionText(R.string.problem_setup_sfx)
                    binding.sectionText.setSuggestionIcon(null)
                    binding.errorMessage.visibility = View.INVISIBLE
                    binding.footerLayout.visibility = View.INVISIBLE
                }

                if (errorType.equals("LOW_BATTERY")) {
                    binding.errorTitle.setText(spannable)
                    binding.errorMessage.setText(R.string.problem_setting_try_again_msg)
                    binding.errorIcon.setImageResource(R.drawable.icon_warning)
                    binding.troubleshootingTitle.setText(R.string.check_device_alert)

                    binding.sectionText.setSuggestionIcon(getDrawable(R.drawable.icon_dot))
                    applyBoldNote(getText(R.string.device_alert_point1), binding.sectionText)

                    binding.sectionText2.visibility = View.VISIBLE
                    binding.sectionText2.setSuggestionIcon(getDrawable(R.drawable.icon_dot))
                    applyBoldNote(getText(R.string.device_alert_point2), binding.sectionText2)

                    binding.footerLayout.visibility = View.GONE

                }
            }
        }
    }

    fun onResetDeviceClick(view: View) {
        openResetInstructions()
    }

    /**
     * ACTION_DOWN must return true or the view never gets the later UP. Only UP counts as a click;
     * a cancelled press neither navigates nor logs a click.
     */
    fun onPrimaryButtonTouch(view: View, event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                true
            }

            MotionEvent.ACTION_UP -> {
                // Logged before navigating, using the screen name for the current error type and
                // the button's label as it is shown.
                Analytics.trackControlEvent(
                    getScreenName(),
                    TextField.BUTTON.value,
                    binding.buttonComponent.getPrimaryButtonText(),
                    Event.CLICKED.value,
                    controlState = Status.ACTIVE.value
                )

                // The three retry types send the user back to the QR page. Every other type goes
                // to the dashboard. Both paths set the request on App before startActivity and
                // finish this screen afterwards.
                if (errorType == "SomethingWentWrong" || errorType == "BLEError" || errorType == "NoWifiFound") {
                    (application as App).requestQrPage()
                    val intent = Intent(this@AddDeviceShowErrorActivity, LorvelioFlutterActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                    this@AddDeviceShowErrorActivity.finish()
                } else {
                    (application as App).requestDashboard()
                    val intent = Intent(this@AddDeviceShowErrorActivity, LorvelioFlutterActivity::class.java)
                    // CLEAR_TOP with SINGLE_TOP removes any activities above an existing
                    // LorvelioFlutterActivity and hands the intent to that instance instead of
                    // creating a new one.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                    this@AddDeviceShowErrorActivity.finish()
                }
                // Returning false on UP ends handling for this gesture; the navigation has already
                // started.
                false
            }

            else -> super.onTouchEvent(event)
        }
    }

    /**
     * Only the dialog's user-report callback passes logToBackend true; both other calls keep the
     * default false.
     */
    private fun sendFeedback(userReport: String, isFirstDevice: Boolean, logToBackend: Boolean = false) {
        // The device name is worked out the same way as in onCreate and reportUserExperienceError,
        // so all three reports name the same model.
        viewModel.sendFeedback(
            userReport, errorType, serial, getString(DeviceModel.getNameResId(deviceModel, waterleakRevision == "revB")),
            isFirstDevice, errorDescription, logToBackend
        )
    }

    fun reportUserExperienceError() {
        // Called from onCreate on every launch, before any feedback dialog is shown.
        ApiHelper.sendUserExperienceStats(this, false, true)
        // The error code is the raw errorType string. This log uses serial only, without the ssid
        // fallback used in the stored failure.
        ApiHelper.sendUserExperienceErrorLogs(
            this, UserExperienceErrorLogsRequest(
                device_model = getString(DeviceModel.getNameResId(deviceModel, waterleakRevision == "revB")),
                error_code = errorType,
                device_serial_number = serial,
                error_description = errorDescription
            )
        )
    }

    companion object {
        /**
         * The factories set only errorType. With these intents alone, onCreate finds no other
         * extras: errorDescription becomes "SomethingWentWrong", deviceModel and serial are null,
         * and manualFlow is false.
         */
        fun alreadyPairedIntent(context: Context): Intent = createErrorIntent(context, "ALREADY_PAIRED")
        fun problemSetupIntent(context: Context): Intent = createErrorIntent(context, "ProblemSetup")
        fun somethingWentWrongIntent(context: Context): Intent = createErrorIntent(context, "SomethingWentWrong")
        fun lowBatteryIntent(context: Context): Intent = createErrorIntent(context, "LOW_BATTERY")
        fun bleErrorIntent(context: Context): Intent = createErrorIntent(context, "BLEError")
        fun noWifiIntent(context: Context): Intent = createErrorIntent(context, "NoWifiFound")
        fun invalidUserIntent(context: Context): Intent = createErrorIntent(context, "INVALID_USER")

        /**
         * Any string is accepted. One that updateErrorUi does not name takes its else branch, and
         * getScreenName reports the unknown-error screen for it.
         */
        fun createErrorIntent(context: Context, errorType: String): Intent {
            val intent = Intent(context, AddDeviceShowErrorActivity::class.java)
            intent.putExtra("errorType", errorType)
            return intent
        }
    }

}
