/*
 * TextWatcher adapter whose before and after hooks do nothing, so subclasses implement only
 * onTextChanged.
 */
package app.chat.adapter;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class EmptyTextWatcher implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Do nothing
	}
}
