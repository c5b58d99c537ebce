/*
 * Asks for the password of a chosen Wi-Fi network and hands the network name, password and
 * security mode to the setup view models once the user confirms. newInstance packs the network
 * details, a wrong-password flag and a formatted error code into the arguments, which onCreate
 * reads back. onViewCreated shows an error state when the flag is set, and reports a failure when
 * the shared BLE error count is above 1; both cases clear the saved credentials. It then ties the
 * continue button's state to the password field. Releasing that button opens a bottom sheet that
 * can save the credentials in AppPreferences and then emits the connection Triple to both setup
 * models.
 */
package app.setup

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.binding.SaveDialogBinding
import app.binding.WifiPasswordBinding
import app.bridge.showLogReportDialog
import app.model.ErrorCode
import lorvelio.secure.AppPreferences
import app.wifi.setup.LogUploadViewModel
import app.wifi.setup.WifiSetupViewModel
import app.wifi.setup.BleWifiSetupViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velnedex.api.ApiHelper
import com.velnedex.api.UserExperienceErrorLogsRequest
import com.velnedex.model.DeviceModel
import com.lorvelio.android.monitor1.R

class WifiPasswordFragment : Fragment() {

    /**
     * The display name is used for the title, the dialog text and the saved preference, while
     * rawSsid is what gets sent to the view models.
     */
    private var ssid: String? = null

    private var rawSsid: String? = null

    private var securityMode: String? = null

    /**
     * Set from the "wrong_pwd" argument; when true, the view opens already in its error state.
     */
    private var wrongPassword = false

    private lateinit var binding: WifiPasswordBinding

    /**
     * Kept in the form NAME(code), matching what newInstance writes; this AP_AUTH_ERROR default
     * survives only when the arguments are missing or lack the key, because newInstance always
     * supplies one.
     */
    private var errorCode: String =
        ErrorCode.AP_AUTH_ERROR.toString() + "(" + ErrorCode.AP_AUTH_ERROR.code + ")"

    /**
     * Both setup models come from the activity's store, so the Triples emitted in the save dialog
     * reach observers outside this fragment.
     */
    private val setupModel by lazy {
        ViewModelProviders.of(requireActivity()).get(WifiSetupViewModel::class.java)
    }

    private val bleSetupModel by lazy {
        ViewModelProviders.of(requireActivity()).get(BleWifiSetupViewModel::class.java)
    }

    /**
     * Scoped to this fragment rather than the activity, so it is created and cleared together with
     * this screen.
     */
    private val logUploadModel by lazy {
        ViewModelProviders.of(this).get(LogUploadViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            ssid = it.getString("SSID")
            rawSsid = it.getString("RAW_SSID")
            securityMode = it.getString("SECURITY_MODE")
            wrongPassword = it.getBoolean("wrong_pwd")
            // A missing key keeps the field's default instead of replacing it with null.
            errorCode = it.getString("ERROR_CODE") ?: errorCode
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // binding is lateinit, so any access before this call throws; here it is inflated without
        // the container.
        binding = WifiPasswordBinding.inflate(inflater)
        return binding.root
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.title.text = getString(R.string.enter_the_password_for, ssid)
        binding.passwordInput.edittext.imeOptions = EditorInfo.IME_ACTION_DONE

        if (wrongPassword) {
            // Clears both saved credentials before showing the error, so a password that has just
            // been rejected is not kept.
            AppPreferences.putString("SAVE_SSID", null, true)
            AppPreferences.putString("SAVE_PSWD", null, true)

            // Reads the SSID back with the same flag after clearing, to log what remains stored.
            Log.e(
                "TAG",
                "After Removed ${AppPreferences.getString("SAVE_SSID", null, true)}"
            )

            val text = getString(R.string.incorrect_password_try_again)
            // The error text is set first so that showErrorState displays it.
            binding.passwordInput.setErrorText(text)
            binding.passwordInput.showErrorState()
        }

        // An error count above 1 means a failed connection attempt was reported; saved credentials
        // are cleared and the failure is logged both through the feedback dialog and directly to
        // the API.
        if (bleSetupModel.wifiErrorCount > 1) {
            AppPreferences.putString("SAVE_SSID", null, true)
            AppPreferences.putString("SAVE_PSWD", null, true)

            // The first callback receives text from the dialog and sends it as feedback. The
            // second sends an empty string and passes false as an extra final argument. Both use
            // the same device name, model name and error code.
            showLogReportDialog(requireContext(), {
                logUploadModel.sendFeedback(
                    it,
                    "WrongPassword",
                    bleSetupModel.deviceName,
                    getString(DeviceModel.getNameResId(bleSetupModel.deviceModel, false)),
                    null,
                    errorCode
                )
            }, {
                logUploadModel.sendFeedback(
                    "",
                    "WrongPassword",
                    bleSetupModel.deviceName,
                    getString(DeviceModel.getNameResId(bleSetupModel.deviceModel, false)),
                    null,
                    errorCode,
                    false
                )
            }).show()
            // Built and sent independently of the dialog, so this error log goes out when the view
            // is created, whichever dialog option the user later picks.
            val errorLogsRequest = UserExperienceErrorLogsRequest(
                getString(
                    DeviceModel.getNameResId(
                        bleSetupModel.deviceModel, false
                    )
                ),
                "WrongPassword",
                bleSetupModel.deviceName,
                error_description = errorCode
            )
            ApiHelper.sendUserExperienceErrorLogs(requireContext(), errorLogsRequest)
        }

        binding.passwordInput.edittext.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The button is active only while the current text holds a character other than
                // whitespace; null or blank text deactivates it.
                binding.continueButton.active = s != null && s.isNotBlank()

            }

            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(s: CharSequence?, start: Int, c: Int, after: Int) = Unit

        })
        // The button starts inactive and is enabled only while the field holds a character other
        // than whitespace, as the password is trimmed on release.
        binding.continueButton.active = false
        // A touch listener is used instead of a click listener, so onPasswordTouch decides which
        // gestures open the dialog.
        binding.continueButton.setTouchListener { v, event ->
            onPasswordTouch(v, event)
        }
    }


    // Releasing the button offers to save the entered credentials; all other touch events are consumed
    private fun onPasswordTouch(v: View?, event: MotionEvent): Boolean {
        // ACTION_DOWN returns true so that the rest of the gesture keeps arriving. UP and CANCEL
        // both open the save dialog and return false. Any other action, such as a move, is
        // consumed by the final return true.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                return true
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // Leading and trailing whitespace is dropped, so "  secret " is offered as
                // "secret".
                val password: String = binding.passwordInput.edittext.text.toString().trim()
                showSaveDialog(rawSsid, password)
                return false
            }
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showSaveDialog(
        rawSsid: String?,
        password: String
    ) {
        // A new sheet and binding are created on each release, so repeated releases can stack
        // several dialogs.
        val saveDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        val saveBinding = SaveDialogBinding.inflate(layoutInflater)
        // Formats the description with the display SSID, not the raw one.
        saveBinding.description.text = String.format(getString(R.string.wifi_ssid_description), ssid)
        saveBinding.cancelButton.visibility = View.VISIBLE
        // The confirm button first saves the credentials, then continues with the connection
        saveBinding.confirmButton.setOnClickListener(View.OnClickListener { v: View? ->
            if (saveBinding.confirmButton.text == getString(R.string.yes)) {
                // Saves the display SSID with the trimmed password. The dialog then shows its done
                // view and relabels the button away from the yes string, so the next press takes
                // the else branch.
                AppPreferences.putString("SAVE_SSID", ssid.toString(), true)
                AppPreferences.putString("SAVE_PSWD", password, true)
                saveBinding.description.text = getString(R.string.wifi_ssid_done_descr)
                saveBinding.doneView.visibility = View.VISIBLE
                saveBinding.confirmButton.text = getString(R.string.continue_btn)
                saveBinding.cancelButton.visibility = View.GONE
            } else {
                // Dismisses before emitting. rawSsid and securityMode are asserted non-null here,
                // so a fragment created without those arguments throws when the user confirms.
                saveDialog.dismiss()
                setupModel.connectionSubject.onNext(
                    Triple(
                        rawSsid!!,
                        password,
                        securityMode!!
                    )
                )
                // The same network, password and mode go to the BLE setup model, so whichever flow
                // is observing receives the request.
                bleSetupModel._wifiResultSubject.onNext(Triple(rawSsid, password, securityMode!!))
            }
        })
        // Cancelling closes the sheet without saving or emitting anything; the password field
        // keeps its text for another try.
        saveBinding.cancelButton.setOnClickListener(View.OnClickListener { v: View? ->
            saveDialog.dismiss()
        })
        saveDialog.setContentView(saveBinding.root)
        // Touches outside the sheet no longer dismiss it, so it closes through its buttons or the
        // back key.
        saveDialog.setCanceledOnTouchOutside(false)
        saveDialog.show()

    }


    companion object {
        /**
         * Without explicit values, the password is treated as not yet rejected and AUTH_ERROR is
         * reported as the error code.
         */
        fun newInstance(
            ssid: String,
            rawSsid: String,
            securityMode: String,
            wrongPassword: Boolean = false,
            errorCode: ErrorCode = ErrorCode.AUTH_ERROR
        ): WifiPasswordFragment {
            return WifiPasswordFragment().also {
                it.arguments = Bundle().apply {
                    putString("SSID", ssid)
                    putString("RAW_SSID", rawSsid)
                    putString("SECURITY_MODE", securityMode)
                    putBoolean("wrong_pwd", wrongPassword)
                    // Writes the error as the enum name followed by its code in parentheses, the
                    // same format as the field default.
                    putString("ERROR_CODE", "${errorCode}(${errorCode.code})")

                }
            }
        }
    }
}
