/*
 * Drives the views of a new-conversation form. It fills the message, name and email inputs, turns
 * validator results into error text on their TextInputLayouts, shows or hides those fields, the
 * progress bar and the screenshot card, and relays chat view events to a ConversationListener.
 * Every error message passes through setLayoutError, which turns a layout's error area on only for
 * non-empty text. The screenshot card is revealed only from the image loader's success callback,
 * and feature toggles go to an optional FeatureListener.
 */
package app.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import chat.ChatViewCallbacks;
import dynamicform.FeatureListener;
import dynamicform.ScreenFeature;
import screenshot.ScreenshotInfo;
import ui.MessageRenderer;
import util.StringUtils;
import util.TimeFormatter;
import widget.ToastUtils;
import errors.ErrorCode;
import validation.InputValidator;
import imageloader.ImageLoadCallback;
import imageloader.ImageLoader;

import app.res.DrawableIds;
import app.res.StringRes;

import java.util.ArrayList;

public class NewConversationView implements ChatViewCallbacks {

	/**
	 * Used for string lookups, the placeholder drawable and toasts.
	 */
	public final Context context;

	public final TextInputLayout messageLayout;

	public final TextInputEditText messageInput;

	public final TextInputLayout usernameLayout;

	public final TextInputEditText usernameInput;

	public final TextInputLayout emailLayout;

	public final TextInputEditText emailInput;

	public final ProgressBar progressBar;

	public final ImageView screenshotView;

	public final TextView attachmentNameView;

	public final TextView attachmentSizeView;

	public final CardView screenshotCard;

	public final ImageButton removeButton;

	/**
	 * Root view that MessageRenderer draws error output against in onError.
	 */
	public final View contentView;

	/**
	 * Target of every forwarded callback; it is called without a null check, so it must be
	 * non-null once events arrive.
	 */
	public final ConversationListener listener;

	/**
	 * May be null, in which case setFeatureEnabled drops every feature toggle.
	 */
	public final FeatureListener featureListener;

	public NewConversationView(Context context, TextInputLayout messageLayout, TextInputEditText messageInput,
							   TextInputLayout usernameLayout, TextInputEditText usernameInput,
							   TextInputLayout emailLayout, TextInputEditText emailInput,
							   ProgressBar progressBar, ImageView screenshotView,
							   TextView attachmentNameView, TextView attachmentSizeView,
							   CardView screenshotCard, ImageButton removeButton, View contentView,
							   ConversationListener listener, FeatureListener featureListener) {
		this.context = context;
		this.messageLayout = messageLayout;
		this.messageInput = messageInput;
		this.usernameLayout = usernameLayout;
		this.usernameInput = usernameInput;
		this.emailLayout = emailLayout;
		this.emailInput = emailInput;
		this.progressBar = progressBar;
		this.screenshotView = screenshotView;
		this.attachmentNameView = attachmentNameView;
		this.attachmentSizeView = attachmentSizeView;
		this.screenshotCard = screenshotCard;
		this.removeButton = removeButton;
		this.contentView = contentView;
		this.listener = listener;
		this.featureListener = featureListener;
	}

	/**
	 * The cursor is moved to the end of the new text so typing continues after it; for "hello" the
	 * selection lands at 5.
	 */
	public void setMessage(String message) {
		messageInput.setText(message);
		messageInput.setSelection(messageInput.getText().length());
	}

	/**
	 * Same cursor-to-end handling as setMessage.
	 */
	public void setUsername(String username) {
		usernameInput.setText(username);
		usernameInput.setSelection(usernameInput.getText().length());
	}

	public void setEmail(String email) {
		emailInput.setText(email);
		emailInput.setSelection(emailInput.getText().length());
	}

	/**
	 * Changes the input's hint, not its error text, and nothing in this class restores the earlier
	 * hint.
	 */
	public void showEmailRequiredHint() {
		emailInput.setHint(getString(StringRes.hs__email_required_hint));
	}

	public void clearMessageError() {
		setLayoutError(messageLayout, null);
	}

	public void showConversationDetailError() {
		setLayoutError(messageLayout, getString(StringRes.hs__conversation_detail_error));
	}

	public void showDescriptionLengthError() {
		setLayoutError(messageLayout, getString(StringRes.hs__description_invalid_length_error));
	}

	public void showInvalidDescriptionError() {
		setLayoutError(messageLayout, getString(StringRes.hs__invalid_description_error));
	}

	public void clearEmailError() {
		setLayoutError(emailLayout, null);
	}

	public void showEmailError() {
		setLayoutError(emailLayout, getString(StringRes.hs__invalid_email_error));
	}

	public void showInvalidEmailError() {
		setLayoutError(emailLayout, getString(StringRes.hs__invalid_email_error));
	}

	public void clearUsernameError() {
		setLayoutError(usernameLayout, null);
	}

	public void showUsernameError() {
		setLayoutError(usernameLayout, getString(StringRes.hs__username_blank_error));
	}

	public void showUsernameInvalidError() {
		setLayoutError(usernameLayout, getString(StringRes.hs__username_blank_error));
	}

	public void hideEmailAndUsernameFields() {
		usernameLayout.setVisibility(View.GONE);
		emailLayout.setVisibility(View.GONE);
	}

	public void showEmailAndUsernameFields() {
		usernameLayout.setVisibility(View.VISIBLE);
		emailLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts the image load with a placeholder drawable. The name, size, image, remove button and
	 * card are only updated and made visible in onSuccess, so a load that never succeeds leaves
	 * them as they were. A null name or size shows as empty text.
	 */
	public void showScreenshot(String url, final String name, final Long size) {
		ImageLoader.getInstance().load(url, screenshotView, context.getResources().getDrawable(DrawableIds.hs__placeholder_image), new ImageLoadCallback() {
			@Override
			public void onSuccess() {
				attachmentNameView.setText(name != null ? name : "");
				String formattedSize = size != null ? TimeFormatter.format(size) : "";
				attachmentSizeView.setText(formattedSize);
				screenshotView.setVisibility(View.VISIBLE);
				removeButton.setVisibility(View.VISIBLE);
				screenshotCard.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * GONE rather than INVISIBLE, so the card takes no space in the layout.
	 */
	public void hideScreenshot() {
		screenshotCard.setVisibility(View.GONE);
		screenshotView.setVisibility(View.GONE);
		removeButton.setVisibility(View.GONE);
	}

	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Checks run in the order EMPTY, ONLY_SPECIAL_CHARACTERS, LESS_THAN_MINIMUM_LENGTH. Any other
	 * value, null included, clears the error, since EMPTY.equals(null) is false;
	 * LESS_THAN_MINIMUM_LENGTH, for example, shows the length message.
	 */
	public void showMessageValidationError(InputValidator.ValidationError validationError) {
		if (InputValidator.ValidationError.EMPTY.equals(validationError)) {
			showConversationDetailError();
		} else if (InputValidator.ValidationError.ONLY_SPECIAL_CHARACTERS.equals(validationError)) {
			showInvalidDescriptionError();
		} else if (InputValidator.ValidationError.LESS_THAN_MINIMUM_LENGTH.equals(validationError)) {
			showDescriptionLengthError();
		} else {
			clearMessageError();
		}
	}

	/**
	 * The hint is applied on its own after the error branch, so it can be set whether or not an
	 * error shows, and a false flag leaves any earlier hint in place.
	 */
	public void showEmailValidationError(InputValidator.ValidationError validationError, boolean showEmailHint) {
		if (InputValidator.ValidationError.INVALID_EMAIL.equals(validationError)) {
			showInvalidEmailError();
		} else if (InputValidator.ValidationError.EMPTY.equals(validationError)) {
			showEmailError();
		} else {
			clearEmailError();
		}

		if (showEmailHint) {
			showEmailRequiredHint();
		}
	}

	/**
	 * EMPTY and ONLY_SPECIAL_CHARACTERS set an error; every other value, null included, clears it.
	 */
	public void showUsernameValidationError(InputValidator.ValidationError validationError) {
		if (InputValidator.ValidationError.EMPTY.equals(validationError)) {
			showUsernameError();
		} else if (InputValidator.ValidationError.ONLY_SPECIAL_CHARACTERS.equals(validationError)) {
			showUsernameInvalidError();
		} else {
			clearUsernameError();
		}
	}

	public void setEmailAndUsernameVisible(final boolean visible) {
		if (visible) {
			showEmailAndUsernameFields();
		} else {
			hideEmailAndUsernameFields();
		}
	}

	/**
	 * Routed through setFeatureEnabled, so it is ignored when no FeatureListener was supplied.
	 */
	public void setScreenshotFeatureEnabled(final boolean enabled) {
		setFeatureEnabled(ScreenFeature.SCREENSHOT_ATTACHMENT, enabled);
	}

	/**
	 * Only calls the empty hooks further down, so it has an effect only in a subclass that
	 * overrides them.
	 */
	public void setScreenshotVisible(final boolean visible) {
		if (visible) {
			onScreenshotShown();
		} else {
			onScreenshotHidden();
		}
	}

	/**
	 * A screenshot is shown only when info is present and has a non-empty path. Otherwise the
	 * attachment card is hidden.
	 */
	public void showScreenshotInfo(ScreenshotInfo info) {
		if (info != null && !StringUtils.isEmpty(info.path)) {
			showScreenshot(info.path, info.name, info.size);
		} else {
			hideScreenshot();
		}
	}

	public void setProgressVisible(final boolean visible) {
		if (visible) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	public void setStartNewConversationEnabled(final boolean enabled) {
		setFeatureEnabled(ScreenFeature.START_NEW_CONVERSATION, enabled);
	}

	/**
	 * The callbacks from here on relay chat view events to listener unchanged.
	 */
	@Override
	public void onAttachClicked() {
		listener.onAttachClicked();
	}

	@Override
	public void onScreenshotChanged(ScreenshotInfo info) {
		listener.onScreenshotChanged(info);
	}

	@Override
	public void onAttachmentsChanged(ArrayList attachments) {
		listener.onAttachmentsChanged(attachments);
	}

	@Override
	public void onItemRemoved(long attachmentId) {
		listener.onStartConversationClicked();
	}

	@Override
	public void onRetry() {
		listener.onRetry();
	}

	/**
	 * Errors are drawn by MessageRenderer against contentView rather than shown on a single field.
	 */
	@Override
	public void onError(ErrorCode errorCode) {
		MessageRenderer.render(errorCode, contentView);
	}

	@Override
	public void onConversationStarted() {
		ToastUtils.makeText(context, StringRes.hs__conversation_started_message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * This does nothing when no FeatureListener was supplied, so featureListener may be null.
	 */
	public final void setFeatureEnabled(ScreenFeature featureType, boolean visibility) {
		if (featureListener != null) {
			featureListener.setFeature(featureType, visibility);
		}
	}

	/**
	 * Empty hook run by setScreenshotVisible(true); a subclass overrides it to react.
	 */
	public void onScreenshotShown() {

	}

	/**
	 * Empty hook run by setScreenshotVisible(false).
	 */
	public void onScreenshotHidden() {

	}

	/**
	 * Uses getText and then toString, so any styling in the resource is dropped and a plain string
	 * is returned.
	 */
	public final String getString(int resId) {
		return context.getText(resId).toString();
	}

	/**
	 * The error area is on only while there is text. Null or "" turns it off and clears the
	 * message, and any other text turns it on before it is set, which the clear and show methods
	 * above rely on.
	 */
	public final void setLayoutError(TextInputLayout layout, CharSequence sequence) {
		layout.setErrorEnabled(!TextUtils.isEmpty(sequence));
		layout.setError(sequence);
	}
}
