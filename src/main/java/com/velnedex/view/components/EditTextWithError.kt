/*
 * A compound form field that inflates a label, an edit text inside a TextInputLayout, an error
 * icon and text, and an end icon button, set up from EdittextErrorComponent XML attributes. Each
 * text change cancels the previous pending check and posts a new one two seconds later on the main
 * looper, so validate runs only after typing pauses. validate then switches the field between its
 * valid and error looks. The password and regex flags read in init decide which rules validate
 * applies. Clicks on the end icon go to biometricClickListener, and setBiometricType chooses that
 * icon.
 */
package com.velnedex.view.components

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import biometric.BiometricType
import com.google.android.material.textfield.TextInputLayout
import com.lorvelio.android.monitor1.R
import app.bridge.isValidInput
import app.bridge.validatePassword
import watcher.InputTextWatcher

class EditTextWithError @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var container: ConstraintLayout
    private lateinit var errorIcon: View
    private lateinit var errorText: TextView
    private lateinit var label: TextView
    private lateinit var inputLayout: TextInputLayout
    lateinit var edittext: AppCompatEditText
    private lateinit var endIconButton: AppCompatImageButton
    /**
     * Last posted debounced check, kept so the next text change can cancel it before posting its
     * replacement.
     */
    private var pendingValidation: Runnable? = null
    private val validationDelayMs = 2000L // 2 seconds
    var labelText: String? = null
    var hint: String? = null
    var passwordToggle: Boolean? = false
    var regexValidation: Boolean? = false
    var defaultErrorText: String? = null
    private var biometricEnabled: Boolean? = true
    private var biometric: Boolean? = false
    private var valid: Boolean? = false
    private var biometricType: BiometricType = BiometricType.UNKNOWN
    private var handler = Handler()
    private var editable: Boolean ? = true
    private var errorIconVisible: Boolean = true
    /**
     * Receives clicks from the end icon button; while it is null, those clicks do nothing.
     */
    var biometricClickListener : OnClickListener ? = null

    fun getEditText(): AppCompatEditText {
        return edittext
    }

    fun showValidState() {
        errorIcon.visibility = View.GONE
        errorText.visibility = View.GONE
        edittext.background =
            ContextCompat.getDrawable(context, R.drawable.edittext_background)
    }

    fun isBiometric(): Boolean {
        return biometric!!
    }

    fun showErrorState() {
        // The error text is always shown here, but the icon only when errorIconVisible is true.
        errorIcon.visibility = if (errorIconVisible) View.VISIBLE else View.GONE
        errorText.visibility = View.VISIBLE
        edittext.background =
            ContextCompat.getDrawable(context, R.drawable.edittext_background_error)
    }

    /**
     * Password rules are checked only when both passwordToggle and biometricEnabled are true. If
     * regexValidation is on, the text must also pass isValidInput.
     */
    fun validate(text: String): Boolean {
        // Starts as true, and only the checks that apply can turn it false. Example: with
        // passwordToggle true, biometricEnabled false and regexValidation false, both checks are
        // skipped, so any text returns true and shows the valid state.
        valid = true

        if (passwordToggle!! && biometricEnabled!!) {
            val message = validatePassword(context, text)
            // A non-null message from validatePassword means the text broke a password rule; the
            // message itself is not shown here.
            if (message != null) {
                valid = false
            }
        }

        if (regexValidation!!) {
           // Keeps a failure from the password check, so the result is true only when both checks
           // passed.
           valid = valid == true && isValidInput(text)
        }

        if (valid == true) {
            showValidState()
        } else {
            showErrorState()
        }

        return valid!!
    }

    fun getBiometricType(): BiometricType {
        return biometricType
    }

    fun setBiometric(biometric: Boolean) {
        this.biometric = biometric
        // Setting the same text again fires the attached text watchers, so the field is checked
        // again after the change. During init no watcher is attached yet, because they are added
        // at the end of the init block.
        edittext.setText(edittext.text.toString())
    }

    fun setBiometricType(value: BiometricType) {
        // The when is an exhaustive expression over BiometricType: FACE and IRIS show the face
        // icon, FINGERPRINT and UNKNOWN the fingerprint icon. Any new enum value must be added
        // here or this will not compile.
        endIconButton.setImageDrawable(
            when (value) {
                BiometricType.FACE,BiometricType.IRIS -> ContextCompat.getDrawable(context, R.drawable.ic_faceid)
                BiometricType.FINGERPRINT,BiometricType.UNKNOWN -> ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_fingerprint
                )
            }
        )
        biometricType = value
    }

    fun setErrorText(text: String) {
        errorText.text = text
    }

    fun setLabel(labelId: Int) {
        label.text = context.getString(labelId)
    }

    fun setValid(valid: Boolean) {
        // Only stores the flag; the look is not redrawn until validate, showValidState or
        // showErrorState runs.
        this.valid = valid
    }

    private val textWatcher: TextWatcher

    /**
     * Holds the live Editable, not a copy of its text, so run sees the text as it is when the
     * delay ends. If the field was cleared by then, no validation runs.
     */
    private class ValidationRunnable(
        private val text: Editable,
        private val owner: EditTextWithError
    ) : Runnable {
        override fun run() {
            if (text.isNotEmpty()) {
                owner.validate(text.toString())
            }
        }
    }
    init {
        // The child views must be found right after inflation, because setBiometric further down
        // already writes to edittext.
        inflate(getContext(), R.layout.component_edittext_error, this)
        container = findViewById<ConstraintLayout>(R.id.component_edittext_error)!!
        errorIcon = findViewById<View>(R.id.error_icon)!!
        errorText = findViewById<TextView>(R.id.error_text)!!
        label = findViewById<TextView>(R.id.label)!!
        inputLayout = findViewById<TextInputLayout>(R.id.text_input_layout)!!
        edittext = findViewById<AppCompatEditText>(R.id.edittext)!!
        endIconButton = findViewById<AppCompatImageButton>(R.id.end_icon_placeholder)!!
        textWatcher = InputTextWatcher(this)

        val attrArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.EdittextErrorComponent,
            defStyleAttr,
            0
        )

        // Attribute indices follow R.styleable.EdittextErrorComponent. Missing booleans fall back to
        // the defaults given here, for example passwordToggle to true.
        labelText = attrArray.getString(R.styleable.EdittextErrorComponent_fieldTitle)
        hint = attrArray.getString(R.styleable.EdittextErrorComponent_fieldHint)
        passwordToggle =
            attrArray.getBoolean(R.styleable.EdittextErrorComponent_fieldPasswordToggle, true)
        setBiometric(attrArray.getBoolean(R.styleable.EdittextErrorComponent_fieldIsBiometric, false))
        regexValidation =
            attrArray.getBoolean(R.styleable.EdittextErrorComponent_fieldRegexValidation, false)
        biometricEnabled =
            attrArray.getBoolean(R.styleable.EdittextErrorComponent_fieldUsesBiometric, true)
        editable = attrArray.getBoolean(R.styleable.EdittextErrorComponent_fieldIsEditable, true)
        defaultErrorText = attrArray.getString(R.styleable.EdittextErrorComponent_fieldDefaultError)
        attrArray.recycle()

        if (editable == false) {
            // A read-only field is disabled and given the TYPE_NULL input type, so it cannot be
            // edited or bring up a soft keyboard.
            var e = getEditText()
            e.setEnabled(false)
            e.setInputType(InputType.TYPE_NULL)
        }

        if (defaultErrorText != null) {
            errorText.text = defaultErrorText
        }

        if (labelText != null) {
            label.text = labelText
        }

        if (hint != null) {
            edittext.hint = hint
        }

        // Set password visibility toggle
        if (!passwordToggle!!) {
            inputLayout.isPasswordVisibilityToggleEnabled = false
        }

        // Replaces the default handler with one bound to the main looper, so the delayed checks
        // run on the UI thread where the views are changed.
        handler = Handler(Looper.getMainLooper())
        edittext.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                when {
                    // An emptied field drops the error look at once. A check already posted stays
                    // queued, but it skips empty text when it runs.
                    s.isNullOrEmpty() -> showValidState()
                    else -> {
                        // Debounce: typing a and then ab within two seconds cancels the check for
                        // a, so only one validation runs, two seconds after the last keystroke.
                        pendingValidation?.let { handler.removeCallbacks(it) }
                        pendingValidation = ValidationRunnable(s, this@EditTextWithError)
                        handler.postDelayed(pendingValidation!!, validationDelayMs)
                    }
                }
            }
        })
        // Registered after the debounce listener, so both run on every change.
        edittext.addTextChangedListener(textWatcher)
        endIconButton.setOnClickListener(OnClickListener() {
          this.biometricClickListener?.onClick(it)
        })
    }
}
