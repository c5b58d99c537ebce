package watcher

import android.text.Editable
import android.text.TextWatcher
import com.lorvelio.android.monitor1.R
import com.velnedex.view.components.EditTextWithError

/**
 * Shows the input field's biometric end icon while the field is biometric and still empty, and
 * hides it once text is typed.
 */
class InputTextWatcher(private val field: EditTextWithError) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // The !! throws if the field's layout has no end_icon_placeholder view. This runs after
        // every edit, so clearing the field brings the icon back.
        field.findViewById<android.view.View>(R.id.end_icon_placeholder)!!.visibility =
            if (field.isBiometric() && s.isNullOrEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }
}
