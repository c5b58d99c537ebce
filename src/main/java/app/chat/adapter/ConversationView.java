/*
 * Binds a chat screen's views to a presenter and a screen controller, and implements the view
 * contract they call into. Touch and keyboard input on the reply field, send and attach buttons,
 * skip bubble and option picker is forwarded to the presenter. Message-list changes, reply-box
 * configuration, validation and network errors, and attachment opening come back in as calls that
 * update the views. The option picker is a bottom sheet that showOptionsPicker builds once; it
 * must be set up before its listeners and callbacks are attached, and hidePicker or destroyPicker
 * tears it down. destroy() nulls the presenter, and the reply listeners check for that null before
 * forwarding.
 */
package app.chat.adapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.res.Attr;
import app.res.Color;
import app.res.Dimen;
import app.res.DrawableIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.ui.bottomsheet.BottomSheetHelper;
import app.feed.ConversationController;
import app.feed.ConversationViewContract;
import forms.FormState.Option;
import chat.messages.LoadingState;
import chat.messages.MessageMarker;
import chat.messages.Message;
import dynamicform.FeatureListener;
import dynamicform.ScreenFeature;
import intents.ConversationStatus;
import intents.Section;
import errors.ErrorCode;
import errors.ErrorType;
import picker.OptionsAdapter;
import forms.FormState;
import replybox.ReplyBoxState;
import replybox.TextFieldState;
import delegate.AttachmentDelegate;
import attachments.AttachmentCallbacks;
import ui.MessageRenderer;
import theme.ResourceHelper;
import menu.PopupMenu;
import util.DrawableTintUtils;
import util.FileHelper;
import util.FileProviderHelper;
import app.res.SdkCore;
import util.KeyboardHelper;
import util.StringUtils;
import dates.DateFormatter;
import links.UrlHelper;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ConversationView implements ConversationViewContract {

    /**
     * Host context, used for resources, dp conversion, keyboard calls and starting activities.
     */
    public Context context;

    /**
     * Window the picker bottom sheet is built on in showOptionsPicker.
     */
    public Window window;

    /**
     * When true, getBottomPaddingDp skips its 14 dp reduction, so the padding under a compact
     * layout stays at the full picker height.
     */
    public boolean compactLayout;

    /**
     * Passed to each ChatAdapter created in setMessages.
     */
    public boolean showAvatar;

    public View rootView;

    public RecyclerView messageList;

    public EditText messageText;

    public View replyBox;

    public ImageButton attachButton;

    public ImageButton sendButton;

    public LinearLayout skipBubble;

    public TextView skipBubbleText;

    public TextView errorReplyText;

    public LinearLayout networkErrorFooter;

    /**
     * Created once by ensureItemDecoration and reused; showSkipBubble adds it and hideSkipBubble
     * removes it, so it is attached only while the skip bubble is visible.
     */
    public RecyclerView.ItemDecoration itemDecoration;

    public View scrollJumpButton;

    public View scrollJumpContainer;

    public View newMessageBadge;

    /**
     * Screen controller that owns the input text, send button state, dismiss handling and
     * conversation status.
     */
    public ConversationController controller;

    /**
     * Receives user actions; destroy() sets it to null, which is why the reply listeners copy it
     * to a local and check it before use.
     */
    public ConversationPresenter presenter;

    /**
     * View toggled by setCsatVisible.
     */
    public View csatView;

    /**
     * May be null; setFeatureEnabled checks it before reporting a feature change.
     */
    public FeatureListener featureListener;

    public ImageView expandButton;

    public ImageView collapseButton;

    public TextView collapsedHeaderText;

    public View collapsedHeader;

    public TextView expandedHeaderText;

    public View expandedHeader;

    public EditText pickerSearchField;

    public ImageView searchButton;

    public ImageView clearButton;

    public ImageView backButton;

    public View collapsedShadow;

    public View expandedShadow;

    public RecyclerView optionsList;

    /**
     * Set in showOptionsPicker; updateOptions does nothing while it is null.
     */
    public OptionsAdapter optionsAdapter;

    /**
     * Non-null only while a picker exists; showOptionsPicker reuses an existing one, and
     * destroyPicker clears it.
     */
    public BottomSheetHelper pickerDialog;

    /**
     * Taken from pickerDialog in setupPicker and not cleared by destroyPicker, so code that reads
     * it also checks pickerDialog.
     */
    public BottomSheetBehavior sheetBehavior;

    /**
     * Null until setMessages runs; the message-update methods check it first and do nothing while
     * it is null.
     */
    public ChatAdapter conversationAdapter;

    public View emptyPickerView;

    /**
     * The most recently shown attachment menu, dismissed by dismissPopup.
     */
    public PopupMenu popupMenu;

    /**
     * Stores the supplied views and collaborators and looks up the reply-box and error views under
     * rootView. rootView must already contain the reply box, skip bubble, error text and network
     * footer layouts, because their lookups are used without null checks by later methods.
     */
    public ConversationView(
            Context context,
            Window window,
            RecyclerView messageList,
            View rootView,
            View csatView,
            boolean compactLayout,
            boolean showAvatar,
            View scrollJumpContainer,
            View newMessageBadge,
            FeatureListener featureListener,
            ConversationController controller,
            ConversationPresenter presenter){
        this.context = context;
        this.compactLayout = compactLayout;
        this.showAvatar = showAvatar;
        this.window = window;
        this.messageList = messageList;
        // Turning off change animations stops the default cross-fade when onMessagesUpdated
        // rebinds items in place.
        RecyclerView.ItemAnimator itemAnimator = messageList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        this.rootView = rootView;
        replyBox = rootView.findViewById(IdRes.replyBoxLayout);
        messageText = replyBox.findViewById(IdRes.hs__messageText);
        sendButton = replyBox.findViewById(IdRes.hs__sendMessageBtn);
        attachButton = replyBox.findViewById(IdRes.hs__addAttachmentBtn);
        // The send icon comes from a theme attribute, so each theme can supply its own drawable.
        int sendMessageIconAttrId = ResourceHelper.getAttrResourceId(context, Attr.hs__messageSendIcon);
        // mutate() gives the button its own drawable state, so the alpha and enabled changes in
        // enableReplyButton and disableReplyButton don't reach other users of the same resource.
        Drawable replyIcon = context.getResources().getDrawable(sendMessageIconAttrId).mutate();
        sendButton.setImageDrawable(replyIcon);
        scrollJumpButton = rootView.findViewById(IdRes.scroll_jump_button);
        this.csatView = csatView;
        this.presenter = presenter;
        this.featureListener = featureListener;
        this.controller = controller;
        this.scrollJumpContainer = scrollJumpContainer;
        this.newMessageBadge = newMessageBadge;
        skipBubbleText = rootView.findViewById(IdRes.skipBubbleTextView);
        skipBubble = rootView.findViewById(IdRes.skipOuterBubble);
        errorReplyText = rootView.findViewById(IdRes.errorReplyTextView);
        networkErrorFooter = rootView.findViewById(IdRes.networkErrorFooter);
        this.presenter = presenter;
    }

    /**
     * Ignored once destroy() has nulled the presenter.
     */
    @Override
    public void onRefreshRequested() {
        if(presenter != null) {
            presenter.onRefreshRequested();
        }
    }

    @Override
    public void setMetadataFlags(Map<String, Boolean> flags) {
        presenter.setMetadataFlags(flags);
    }

    /**
     * Removes the sheet's views and drops the reference, which lets a later showOptionsPicker
     * build a new sheet instead of only updating the skip bubble.
     */
    public void destroyPicker() {
        pickerDialog.removeViews();
        pickerDialog = null;
    }

    /**
     * Hides the picker with animation, tells the controller to dismiss, and closes any popup. The
     * presenter is cleared last, because hidePicker calls restoreAccessibility, which uses it.
     */
    public void destroy() {
        hidePicker(true);
        controller.onDismiss(false);
        dismissPopup();
        presenter = null;
    }

    @Override
    public void hidePicker(boolean animated) {
        BottomSheetBehavior sheetBehavior = this.sheetBehavior;
        if (sheetBehavior != null && pickerDialog != null) {
            if (animated) {
                sheetBehavior.setHideable(true);
                // Clearing first removes the slide and state callback from setupSheetCallbacks, so
                // the hide animation doesn't switch the header between collapsed and expanded
                // while it runs.
                pickerDialog.clearCallbacks();
                pickerDialog.addCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {

                    }

                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                            destroyPicker();
                        }
                    }
                });
                this.sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else {
                destroyPicker();
            }
            restoreAccessibility();
            hideKeyboard();
            setBottomPadding(rootView, 0);
            hideSkipBubble();
        }
    }

    @Override
    public String getInputDraft() {
        return controller.getInputText();
    }

    @Override
    public String getReplyText() {
        return messageText.getText().toString();
    }

    @Override
    public void showEmptyPicker() {
        showEmptyPickerView();
    }

    @Override
    public void showClearSearchButton() {
        // isShown also requires every ancestor to be visible, so this can set VISIBLE on a view
        // that is already VISIBLE inside a hidden parent.
        if (!clearButton.isShown()) {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideClearSearchButton() {
        if (clearButton.isShown()) {
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMessages(List<Message> pendingMessages) {
        conversationAdapter = new ChatAdapter(context, pendingMessages, showAvatar, presenter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(conversationAdapter);
    }

    @Override
    public void setReplyText(String message) {
        messageText.setText(message);
        // Moves the cursor to the end of the new text so the user keeps typing after it.
        messageText.setSelection(messageText.getText().length());
    }

    /**
     * Resets the field to focusable with no click handler, then shows the label row only when a
     * label is given and sets the hint, using an empty hint when none is given. The switch then
     * picks the keyboard type. The input type is applied after the switch, so the value left by
     * each case wins. The skip bubble is shown only when the field is optional and has a skip
     * label, and the reply box is made visible at the end.
     */
    public final void configureReplyField(TextFieldState replyBoxState) {
        messageText.setFocusableInTouchMode(true);
        messageText.setOnClickListener(null);
        if (!TextUtils.isEmpty(replyBoxState.label)) {
            LinearLayout replyBoxLabelLayout = (LinearLayout)
                    rootView.findViewById(IdRes.replyBoxLabelLayout);
            replyBoxLabelLayout.setVisibility(View.VISIBLE);
            TextView replyFieldLabel = replyBox.findViewById(IdRes.replyFieldLabel);
            replyFieldLabel.setText(replyBoxState.label);
        }
        String placeholderText = TextUtils.isEmpty(replyBoxState.placeholder) ? "" : replyBoxState.placeholder;
        messageText.setHint(placeholderText);

        int inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        switch (replyBoxState.inputType) {
            // 1 -> text, 2 -> email, 3 -> number, 4 -> date
            case 1: {
                inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            }
            case 2: {
                inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            }
            case 3: {
                inputType = InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            }
            // The date case blocks the keyboard: TYPE_NULL plus no touch focus means a tap goes to
            // the click listener, which opens a date picker whose result is written into the
            // field.
            case 4: {
                hideKeyboard();
                inputType = InputType.TYPE_NULL;
                messageText.setFocusableInTouchMode(false);
                messageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createDatePicker().show();
                    }
                });
                break;
            }
            default: {
                showDefaultHint();
            }
        }
        messageText.setInputType(inputType);

        if (!replyBoxState.required && !TextUtils.isEmpty(replyBoxState.skipLabel)) {
            setSkipBubbleListener();
            skipBubbleText.setText(replyBoxState.skipLabel);
            showSkipBubble();
        } else {
            hideSkipBubble();
        }
        replyBox.setVisibility(View.VISIBLE);
    }

    public final void showDefaultHint() {
        messageText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageText.setHint(StringRes.hs__chat_hint);
    }

    /**
     * Builds a date picker that starts on the date currently shown in the field when that text
     * parses with the same pattern used to write it, and on today otherwise. The listener writes
     * the chosen day back with that pattern, so a picked value parses again the next time the
     * picker opens. DatePicker and Calendar both count months from zero, so monthOfYear is passed
     * to Calendar.set unchanged.
     */
    public DatePickerDialog createDatePicker() {
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Show the picked date in the reply field
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                // Formatting uses the platform locale, so day and month names follow it, and
                // parsing below uses the same locale.
                String formattedDate = DateFormatter.create("EEEE, MMMM dd, yyyy",
                        SdkCore.getInstance().getPlatformInfo().getLocale()).format(c.getTime());
                messageText.setText(formattedDate);
            }
        };
        String format = "EEEE, MMMM dd, yyyy";
        Calendar cal = Calendar.getInstance();
        try {
            // By default the date picker is set to dates starting w/ today's date
            // Attempt to use the date that has already been selected, if any.
            String currentValue = messageText.getText().toString();
            if (!StringUtils.isEmpty(currentValue)) {
                cal.setTime(DateFormatter.create(format,
                        SdkCore.getInstance().getPlatformInfo().getLocale()).parse(currentValue));
            }
        } catch (ParseException e) {
            // We will use the default date by ignoring the
            // exception.
        }

        return new DatePickerDialog(rootView.getContext(), dateSetListener,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Opens the address with ACTION_VIEW and an "origin" extra. Any exception from startActivity,
     * such as no app handling the URI, shows the no-app error instead of propagating.
     */
    @Override
    public void openLink(String address) {
        Uri uri = Uri.parse(address);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("origin", "helpshift");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            showError(ErrorType.NO_APPS_FOR_OPENING_ATTACHMENT);
        }
    }

    @Override
    public void openAttachment(String localPath, String contentType) {
        File attachmentFile = FileHelper.getFile(localPath);
        if (attachmentFile != null) {
            Intent intent = FileProviderHelper.createViewIntent(context, attachmentFile, contentType);
            openFile(intent, attachmentFile);
        } else {
            showError(ErrorType.FILE_NOT_FOUND);
        }
    }

    @Override
    public void openDownloadUrl(String downloadUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(downloadUrl));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            showError(ErrorType.NO_APPS_FOR_OPENING_ATTACHMENT);
        }
    }

    @Override
    public void openMediaAttachment(String attachmentUrl, String contentType) {
        if (UrlHelper.isContentUri(attachmentUrl)) {
            Uri attachmentUri = Uri.parse(attachmentUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(attachmentUri, contentType);
            startAttachmentIntent(intent, attachmentUri);
        } else {
            File attachmentFile = FileHelper.getFile(attachmentUrl);
            if (attachmentFile != null) {
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent = FileProviderHelper.createViewIntent(context, attachmentFile, contentType);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(attachmentFile), contentType);
                }
                openFile(intent, attachmentFile);
            } else {
                showError(ErrorType.FILE_NOT_FOUND);
            }
        }
    }

    /**
     * Launch failures go to the registered delegate's openUri only when it implements
     * AttachmentCallback. With no delegate, or a delegate of another type, the no-app error is
     * shown.
     */
    public final void startAttachmentIntent(Intent intent, Uri uri) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            if (SdkCore.getInstance().getDelegateManager().hasDelegate()) {
                AttachmentDelegate attachmentDelegate = SdkCore.getInstance().getDelegateManager().getDelegate();
                if (attachmentDelegate instanceof AttachmentCallbacks.AttachmentCallback) {
                    ((AttachmentCallbacks.AttachmentCallback) attachmentDelegate).openUri(uri);
                } else {
                    showError(ErrorType.NO_APPS_FOR_OPENING_ATTACHMENT);
                }
            } else {
                showError(ErrorType.NO_APPS_FOR_OPENING_ATTACHMENT);
            }
        }
    }

    /**
     * Like startAttachmentIntent, but the fallback hands the File itself to the delegate manager,
     * with no type check on the delegate.
     */
    public final void openFile(Intent intent, File attachmentFile) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            if (SdkCore.getInstance().getDelegateManager().hasDelegate()) {
                SdkCore.getInstance().getDelegateManager().handleFile(attachmentFile);
            } else {
                showError(ErrorType.NO_APPS_FOR_OPENING_ATTACHMENT);
            }
        }
    }

    @Override
    public void showValidationError(int errorType) {
        boolean isOrientationLandscape =
                rootView.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE;
        String errorMessage = "";
        Resources resources = context.getResources();
        switch (errorType) {
            case 1: {
                errorMessage = resources.getString(StringRes.hs__conversation_detail_error);
                break;
            }
            case 2: {
                if (isOrientationLandscape) {
                    errorMessage = resources.getString(StringRes.hs__landscape_email_input_validation_error);
                } else {
                    errorMessage = resources.getString(StringRes.hs__email_input_validation_error);
                }
                break;
            }
            case 3: {
                if (isOrientationLandscape) {
                    errorMessage = resources.getString(StringRes.hs__landscape_number_input_validation_error);
                } else {
                    errorMessage = resources.getString(StringRes.hs__number_input_validation_error);
                }
                break;
            }
            case 4: {
                if (isOrientationLandscape) {
                    errorMessage = resources.getString(StringRes.hs__landscape_date_input_validation_error);
                } else {
                    errorMessage = resources.getString(StringRes.hs__date_input_validation_error);
                }
                break;
            }
        }
        if (isOrientationLandscape) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(rootView.getContext());
            alertDialogBuilder.setTitle(resources.getString(StringRes.hs__landscape_input_validation_dialog_title));
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setMessage(errorMessage);
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.create().show();
        } else {
            errorReplyText.setText(errorMessage);
            errorReplyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideValidationError() {
        errorReplyText.setVisibility(View.GONE);
    }

    /**
     * Skip in picker mode reports a null option with the skip flag set, while
     * setSkipBubbleListener reports a skip of a text field; each call replaces the click listener
     * the other set.
     */
    public final void setPickerSkipListener() {
        skipBubbleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onOptionSelected(null, true);
            }
        });
    }

    public final void setSkipBubbleListener() {
        skipBubbleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onSkipClicked();
            }
        });
    }

    @Override
    public void hideSkipBubble() {
        skipBubble.setVisibility(View.GONE);
        messageList.removeItemDecoration(itemDecoration);
    }

    @Override
    public void hideReplyBox() {
        messageList.setPadding(0, 0, 0, 0);
        replyBox.setVisibility(View.GONE);
        hideSkipBubble();
        dismissPopup();
    }

    public void resetBottomPadding() {
        // For example, at a display density of 3.0 this is 36 px. setPadding also sets the left,
        // top and right padding to zero.
        int padding = (int) DrawableTintUtils.dpToPx(context, 12.0F);
        messageList.setPadding(0, 0, 0, padding);
    }

    /**
     * Wires the reply field and buttons to the presenter. It should run once, because each call
     * adds another text watcher.
     */
    public void setupReplyListeners() {
        messageText.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(
                    CharSequence text, int arg1, int arg2, int arg3) {
                ConversationPresenter currentPresenter = presenter;
                if (currentPresenter != null) {
                    currentPresenter.onTextChanged(text, arg1, arg2, arg3);
                }
            }
        });
        messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action reuses the send button's click handler, so both paths
                // go through the same presenter call. Returning false leaves the IME to do its
                // default handling too.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendButton.performClick();
                }
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConversationPresenter currentPresenter = presenter;
                if (currentPresenter != null) {
                    currentPresenter.onSendClicked();
                }
            }
        });
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConversationPresenter currentPresenter = presenter;
                if (currentPresenter != null) {
                    currentPresenter.onAttachClicked();
                }
            }
        });
    }

    /**
     * Must run after pickerDialog is built and before setupPickerListeners, setupSheetCallbacks,
     * or any method that touches the picker views, because it fills sheetBehavior and those view
     * fields. The title also goes into the collapsed header's accessibility description.
     */
    public final void setupPicker(String pickerTitle) {
        sheetBehavior = pickerDialog.getBehavior();
        View picker = pickerDialog.getContentView();

        collapsedShadow = picker.findViewById(IdRes.hs__picker_collapsed_shadow);
        expandedShadow = picker.findViewById(IdRes.hs__picker_expanded_shadow);
        optionsList = picker.findViewById(IdRes.hs__optionsList);
        optionsList.setLayoutManager(new LinearLayoutManager(picker.getContext(), LinearLayoutManager.VERTICAL, false));
        searchButton = picker.findViewById(IdRes.hs__picker_action_search);
        clearButton = picker.findViewById(IdRes.hs__picker_action_clear);
        collapseButton = picker.findViewById(IdRes.hs__picker_action_collapse);
        backButton = picker.findViewById(IdRes.hs__picker_action_back);
        pickerSearchField = picker.findViewById(IdRes.hs__picker_header_search);
        expandedHeaderText = picker.findViewById(IdRes.hs__expanded_picker_header_text);
        expandedHeader = picker.findViewById(IdRes.hs__picker_expanded_header);
        collapsedHeader = picker.findViewById(IdRes.hs__picker_collapsed_header);
        collapsedHeaderText = picker.findViewById(IdRes.hs__collapsed_picker_header_text);
        emptyPickerView = picker.findViewById(IdRes.hs__empty_picker_view);
        expandButton = picker.findViewById(IdRes.hs__picker_action_expand);

        expandedHeaderText.setText(pickerTitle);
        collapsedHeaderText.setText(pickerTitle);
        String formattedAccessibilityTitle = rootView.getResources().getString(StringRes.hs__picker_options_expand_header_voice_over, pickerTitle);
        collapsedHeader.setContentDescription(formattedAccessibilityTitle);
        collapsedHeaderText.setContentDescription(formattedAccessibilityTitle);

        DrawableTintUtils.tint(context, searchButton.getDrawable(), Attr.hs__expandedPickerIconColor);
        DrawableTintUtils.tint(context, backButton.getDrawable(), Attr.hs__expandedPickerIconColor);
        DrawableTintUtils.tint(context, collapseButton.getDrawable(), Attr.hs__expandedPickerIconColor);
        DrawableTintUtils.tint(context, clearButton.getDrawable(), Attr.hs__expandedPickerIconColor);
        DrawableTintUtils.tint(context, expandButton.getDrawable(), Attr.hs__collapsedPickerIconColor);
    }

    /**
     * Clears any search in progress, shows the collapsed header and the top of the options list,
     * and makes the conversation behind the sheet reachable by accessibility again.
     */
    public final void showCollapsedPicker() {
        collapsedShadow.setVisibility(View.VISIBLE);
        DrawableTintUtils.setGradient(collapsedShadow, ContextCompat.getColor(context, Color.hs__color_40000000), 0, GradientDrawable.Orientation.BOTTOM_TOP);
        showOptionsList();
        collapseSearch();
        collapsedHeader.setVisibility(View.VISIBLE);
        expandedHeader.setVisibility(View.GONE);
        optionsList.scrollToPosition(0);
        restoreAccessibility();
    }

    /**
     * Returns the expanded header from search mode to title mode and empties the query, which also
     * fires the search watcher with an empty string. The sheet becomes hideable again after
     * searchButton turned that off.
     */
    public void collapseSearch() {
        pickerSearchField.setVisibility(View.GONE);
        expandedHeaderText.setVisibility(View.VISIBLE);
        pickerSearchField.setText("");
        backButton.setVisibility(View.GONE);
        collapseButton.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        hideKeyboard();
        pickerDialog.setHideable(true);
    }

    /**
     * Hides the conversation behind the expanded sheet from accessibility services, and
     * showCollapsedPicker undoes this.
     */
    public final void showExpandedPicker() {
        collapsedShadow.setVisibility(View.GONE);
        DrawableTintUtils.setGradient(expandedShadow, ContextCompat.getColor(context, Color.hs__color_40000000), 0, GradientDrawable.Orientation.TOP_BOTTOM);
        expandedHeader.setVisibility(View.VISIBLE);
        collapsedHeader.setVisibility(View.GONE);
        suppressAccessibility();
    }

    /**
     * Needs the views from setupPicker. The search watcher forwards each change to the presenter,
     * and a null sequence is skipped.
     */
    public final void setupPickerListeners() {
        pickerSearchField.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (sequence != null) {
                    presenter.onSearchQueryChanged(sequence.toString());
                }
            }
        });

        pickerSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes the search action after hiding the keyboard, so the IME does no default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Switches the header into search mode and opens the keyboard. The sheet is made
        // non-hideable so it can't be swiped away while a query is typed, and collapseSearch turns
        // hiding back on.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerSearchField.setVisibility(View.VISIBLE);
                expandedHeaderText.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                pickerSearchField.requestFocus();
                pickerDialog.setHideable(false);
                collapseButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                KeyboardHelper.showKeyboard(context, pickerSearchField);
                pickerDialog.setHideable(false);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseSearch();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerSearchField.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });

        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state change reaches onStateChanged in setupSheetCallbacks, which then calls
                // showCollapsedPicker.
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                hideKeyboard();
            }
        });

        collapsedHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    /**
     * Keeps the header in step with the sheet. Final states switch the header directly. While
     * settling after a drag, a slide offset above 0.5 shows the expanded header and any other
     * offset shows the collapsed one. For example, 0.7 shows the expanded header and 0.3 the
     * collapsed one; offsets reported while dragging change nothing.
     */
    public final void setupSheetCallbacks() {
        pickerDialog.addCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (slideOffset > 0.5 && sheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    showExpandedPicker();
                } else if (sheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    showCollapsedPicker();
                }
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    showCollapsedPicker();
                } else if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                    showExpandedPicker();
                }
            }
        });
    }

    /**
     * Returns true only when it collapsed an expanded picker, so the caller knows the event was
     * used. With no picker, or a sheet in any other state, it returns false.
     */
    public boolean collapseSheetIfExpanded() {
        boolean consumed = false;
        if (pickerDialog != null && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void refreshControls() {
        controller.hideErrorMessage();
    }

    public void focusReply() {
        messageText.requestFocus();
    }

    @Override
    public void onOptionsCleared() {
        hideKeyboard();
        controller.setSendButtonState(true, true);
        restoreAccessibility();
    }

    @Override
    public void hideNetworkError() {
        networkErrorFooter.setVisibility(View.GONE);
    }

    @Override
    public void showNetworkError(int networkState) {
        networkErrorFooter.setVisibility(View.VISIBLE);
        TextView networkErrorFooterText = networkErrorFooter.findViewById(IdRes.networkErrorFooterText);
        ProgressBar networkErrorProgressBar
                = networkErrorFooter.findViewById(IdRes.networkErrorProgressBar);
        ImageView networkErrorIcon = networkErrorFooter.findViewById(IdRes.networkErrorIcon);
        networkErrorIcon.setVisibility(View.VISIBLE);
        DrawableTintUtils.setTintedImage(context, networkErrorIcon, DrawableIds.hs__network_error, Attr.hs__errorTextColor);
        networkErrorProgressBar.setVisibility(View.GONE);
        Resources resources = context.getResources();
        switch (networkState) {
            // 1 -> no internet, 2 -> reconnecting
            case 1: {
                networkErrorFooterText.setText(resources.getString(StringRes.hs__no_internet_error));
                break;
            }
            case 2: {
                networkErrorFooterText.setText(resources.getString(StringRes.hs__network_reconnecting_error));
                networkErrorIcon.setVisibility(View.GONE);
                networkErrorProgressBar.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public void setHistoryState(LoadingState state) {
        ChatAdapter adapter = conversationAdapter;
        if (adapter != null) {
            adapter.setHistoryState(state);
        }
    }

    public void refreshMessages() {
        ChatAdapter adapter = conversationAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void enableAttachments() {
        ChatAdapter adapter = conversationAdapter;
        if (adapter != null) {
            adapter.setAttachmentsEnabled(true);
        }
    }

    @Override
    public void disableAttachments() {
        ChatAdapter adapter = conversationAdapter;
        if (adapter != null) {
            adapter.setAttachmentsEnabled(false);
        }
    }

    @Override
    public void updateOptions(List<Option> options) {
        if (optionsAdapter != null) {
            showOptionsList();
            optionsAdapter.updateOptions(options);
        }
    }

    /**
     * Tints the bubble to the theme colors, then removes the decoration before adding it so it
     * stays attached at most once and its bottom offset is not added twice.
     */
    public void showSkipBubble() {
        DrawableTintUtils.tint(rootView.getContext(), skipBubbleText.getBackground(), Attr.hs__selectableOptionColor);
        DrawableTintUtils.tint(rootView.getContext(), skipBubble.getBackground(), android.R.attr.windowBackground);
        skipBubble.setVisibility(View.VISIBLE);
        messageList.removeItemDecoration(itemDecoration);
        ensureItemDecoration();
        messageList.addItemDecoration(itemDecoration);
    }

    /**
     * Adds extra bottom space below the last message while the skip bubble is shown.
     */
    public final void ensureItemDecoration() {
        if (itemDecoration != null) {
            return;
        }
        // For example, at density 2.0 the last adapter item gets a 160 px bottom offset while the
        // skip bubble is visible. Other items, and views with no adapter position such as ones
        // being removed, keep their offsets.
        itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int componentIndex = parent.getChildAdapterPosition(view);
                if (componentIndex == RecyclerView.NO_POSITION) {
                    return;
                }
                RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter != null &&
                        skipBubble.getVisibility() == View.VISIBLE &&
                        componentIndex == (adapter.getItemCount() - 1)) {
                    Resources r = parent.getContext().getResources();
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            80, r.getDisplayMetrics());
                    outRect.set(outRect.left, outRect.top, outRect.right, px);
                }
            }
        };
    }

    @Override
    public void notifyAdapterChanged() {
        RecyclerView.Adapter adapter = conversationAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showError(ErrorCode errorCode) {
        MessageRenderer.render(errorCode, rootView);
    }

    @Override
    public void scrollToLastMessage() {
        ChatAdapter adapter = conversationAdapter;
        if (adapter == null) {
            return;
        }
        int scrollToIndex = adapter.getItemCount();
        if (scrollToIndex > 0) {
            messageList.scrollToPosition(scrollToIndex - 1);
        }
    }

    @Override
    public void onMessagesAdded(int start, int count) {
        ChatAdapter adapter = conversationAdapter;
        if (adapter == null) {
            return;
        }
        if (start == 0 &&
                count == adapter.getContentCount()) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.onItemsInserted(start, count);
        }
    }

    @Override
    public void setAgentTyping(boolean typing) {
        if (conversationAdapter != null) {
            conversationAdapter.setTyping(typing);
        }
    }

    @Override
    public void onMessagesUpdated(int start, int count) {
        ChatAdapter adapter = conversationAdapter;
        if (adapter == null) {
            return;
        }
        adapter.onItemsChanged(start, count);
    }

    @Override
    public void onMessagesRemoved(int start, int count) {
        ChatAdapter adapter = conversationAdapter;
        if (adapter != null) {
            adapter.notifyItemRangeRemoved(adapter.getHeaderCount() + start, count);
        }
    }

    @Override
    public void updateConversationStatus(ConversationStatus status) {
        controller.setQuaraToState(status);
        if (controller.isNotRootState()) {
            suppressAccessibility();
        } else {
            restoreAccessibility();
        }
    }

    /**
     * Both the root and the presenter's content get NO_HIDE_DESCENDANTS, which hides them and
     * their children from accessibility services.
     */
    public final void suppressAccessibility() {
        if(rootView != null) {
            rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            presenter.setContentImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    public final void restoreAccessibility() {
        if (rootView != null) {
            rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            presenter.restoreContentAccessibility();
        }
    }

    @Override
    public void hideKeyboard() {
        KeyboardHelper.hideKeyboard(context, messageText);
    }

    @Override
    public void updateForm(FormState formState) {
        if (formState == null) {
            showDefaultHint();
            return;
        }
        hideReplyBox();
        hideKeyboard();
        resetBottomPadding();
    }

    @Override
    public void showOptionsPicker(List<Option> options, String optionListTitle, boolean isSkipVisible, String skipMessage) {
        if (pickerDialog != null) {
            updateSkipBubble(isSkipVisible, skipMessage);
            return;
        }
        boolean isTablet = ResourceHelper.isTablet(rootView.getContext());
        // Tablets dim the content behind the sheet at 0.8 alpha, and other devices at full alpha.
        float dimAmount = isTablet ? 0.8F : 1F;
        pickerDialog = new BottomSheetHelper.Builder(window)
                .setLayoutRes(LayoutRes.hs__picker_layout)
                .setContentView(messageList)
                .setDimmed(true)
                .setDimAlpha(dimAmount)
                .build();
        setupPicker(optionListTitle);
        // The collapsed sheet's peek height in dp, also used to size the root padding so the last
        // messages stay above the collapsed sheet.
        int collapsedPickerHeight = 142;
        sheetBehavior.setPeekHeight((int) DrawableTintUtils.dpToPx(context, collapsedPickerHeight));
        optionsAdapter = new OptionsAdapter(options, presenter);
        optionsList.setAdapter(optionsAdapter);
        DrawableTintUtils.setGradient(collapsedShadow, ContextCompat.getColor(context, Color.hs__color_40000000), 0, GradientDrawable.Orientation.BOTTOM_TOP);
        hideReplyBox();
        updateSkipBubble(isSkipVisible, skipMessage);
        hideKeyboard();
        int bottomPaddingDp = getBottomPaddingDp(isTablet, collapsedPickerHeight);
        setBottomPadding(rootView, bottomPaddingDp);
        setupPickerListeners();
        setupSheetCallbacks();
        showOptionsList();
        pickerDialog.show();
    }

    /**
     * For the 142 dp picker: 128 dp on a phone with a regular layout, 142 dp on a compact phone,
     * 124 dp on a regular tablet, and 138 dp on a compact tablet.
     */
    public final int getBottomPaddingDp(boolean isTablet, int pickerHeightDp) {
        int bottomPaddingDp = pickerHeightDp - (compactLayout ? 0 : 14);
        return isTablet ? bottomPaddingDp - 4 : bottomPaddingDp;
    }

    public final void updateSkipBubble(boolean isSkipVisible, String skipMessage) {
        // Shows the bubble only when isSkipVisible is false and skipMessage is non-empty; every
        // other combination hides it.
        if (!isSkipVisible && !StringUtils.isEmpty(skipMessage)) {
            setPickerSkipListener();
            skipBubbleText.setText(skipMessage);
            showSkipBubble();
        } else {
            hideSkipBubble();
        }
    }

    public void disableReplyButton() {
        sendButton.setEnabled(false);
        // The disabled alpha comes from a theme attribute, while enableReplyButton sets 255, which
        // is fully opaque on the 0 to 255 scale.
        int alpha = ResourceHelper.getAttrValue(context, Attr.hs__reply_button_disabled_alpha);
        ResourceHelper.setViewAlpha(sendButton, alpha);
        ResourceHelper.setDrawableEnabled(context, sendButton.getDrawable(), false);
    }

    public void enableReplyButton() {
        sendButton.setEnabled(true);
        ResourceHelper.setViewAlpha(sendButton, 255);
        ResourceHelper.setDrawableEnabled(context, sendButton.getDrawable(), true);
    }

    public final void setBottomPadding(View rootView, int bottomPaddingDp) {
        // Converts dp to pixels and keeps the other three sides; passing 0, as hidePicker does,
        // removes the room made for the picker.
        rootView.setPadding(rootView.getPaddingLeft(),
                rootView.getPaddingTop(),
                rootView.getPaddingRight(),
                (int) DrawableTintUtils.dpToPx(context, bottomPaddingDp));
    }

    /**
     * The empty view and the options list are shown one at a time: this method and showOptionsList
     * each show one and hide the other.
     */
    public final void showEmptyPickerView() {
        if (!emptyPickerView.isShown()) {
            emptyPickerView.setVisibility(View.VISIBLE);
        }
        if (optionsList.isShown()) {
            optionsList.setVisibility(View.GONE);
        }
    }

    public final void showOptionsList() {
        if (emptyPickerView.isShown()) {
            emptyPickerView.setVisibility(View.GONE);
        }
        if (!optionsList.isShown()) {
            optionsList.setVisibility(View.VISIBLE);
        }
    }

    public final void configureReplyBox(ReplyBoxState replyBoxState) {
        // A null state restores a plain reply box: visible, no label row, a focusable field with
        // no click handler, the default hint and no skip bubble. A TextFieldState is set up by
        // configureReplyField; other state types only reset the bottom padding.
        if (replyBoxState == null) {
            resetBottomPadding();
            replyBox.setVisibility(View.VISIBLE);
            LinearLayout replyBoxLabelLayout = (LinearLayout)
                    rootView.findViewById(IdRes.replyBoxLabelLayout);
            replyBoxLabelLayout.setVisibility(View.GONE);
            messageText.setFocusableInTouchMode(true);
            messageText.setOnClickListener(null);
            showDefaultHint();
            hideSkipBubble();
            return;
        }
        if (replyBoxState instanceof TextFieldState) {
            configureReplyField((TextFieldState) replyBoxState);
        }
        resetBottomPadding();
    }

    /**
     * Shows the attachment options popup menu
     *
     * @param options - options to show in the menu
     */
    public void showOptionsMenu(List<Integer> options) {
        // A new menu is created on each call; only the latest is kept in popupMenu for
        // dismissPopup.
        popupMenu = new PopupMenu(context);
        popupMenu.setListener(new PopupMenu.PopupMenuListener() {
            @Override
            public void onOptionClicked(int optionId) {
                presenter.onAttachmentOptionSelected(optionId);
            }
        });
        popupMenu.show(attachButton, options);
    }

    public final void dismissPopup () {
        PopupMenu menu = popupMenu;
        if(menu != null) {
            menu.dismiss();
        }
    }

    /**
     * @param enabled, boolean which tells whether to show the scroll jump button to the user
     * @param showNewMessageBadge, boolean which tells whether to show the badge to the user
     */
    public void updateJumpButton(boolean enabled, boolean showNewMessageBadge) {
        if (enabled) {
            showJumpButton(showNewMessageBadge);
        } else {
            hideJumpButton();
        }
    }

    /**
     * @param enabled, boolean which tells whether to enable the send button
     */
    public void setSendButtonEnabled(boolean enabled) {
        if (enabled) {
            enableReplyButton();
        } else {
            disableReplyButton();
        }
    }

    /**
     * @param visible, boolean which tells whether to show the replybox to the user
     * @param replyBoxState, state used to configure the reply box
     */
    public void updateReplyBox(boolean visible, ReplyBoxState replyBoxState) {
        if (visible) {
            configureReplyBox(replyBoxState);
        } else {
            hideReplyBox();
        }
    }

    /**
     * show/hide the StickyCsat view
     *
     * @param visible, to show or hide the stickyCsat
     */
    public void setCsatVisible(boolean visible) {
        if (visible) {
            hideKeyboard();
            csatView.setVisibility(View.VISIBLE);
        } else {
            csatView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showCsatSubmitted() {
        // The trailing 0 is passed to showSnackbar as given.
        MessageRenderer.showSnackbar(rootView, context.getResources().getString(StringRes.hs__csat_submit_toast), 0);
    }

    public void handleCsatState(MessageMarker messageMarker) {
        // Nothing happens until an adapter exists. Any marker other than NONE closes the keyboard
        // and the reply box before the adapter shows the marker as its footer.
        if (conversationAdapter != null) {
            if (messageMarker != MessageMarker.NONE) {
                hideKeyboard();
                updateReplyBox(false, null);
                // A picked image's preview goes with the reply box, as its remove button takes it away.
                rootView.findViewById(IdRes.hs__remove_screenshot).performClick();
            }
            conversationAdapter.setFooter(messageMarker);
        }
    }

    /**
     * Enable or disable input through the on screen controller
     */
    public void setInputEnabled(boolean set) {
        // The first argument passed to the controller is always true here; only the second follows
        // set.
        controller.setSendButtonState(true, set);
    }

    /**
     * Updates the options state through the on screen controller
     */
    public void setOptionsState(boolean enable, boolean animated) {
        // Only the disable path does anything; enable is ignored.
        if (!enable) {
            controller.onDismiss(animated);
        }
    }

    /**
     * Sets the input for the draft on the view screen
     *
     * @param draft
     */
    public void setInputDraft(String draft) {
        controller.setInputText(draft);
    }

    /**
     * Shows or hides the attach button
     *
     * @param visibility
     */
    public void setAttachButtonVisible(boolean visibility) {
        if (visibility) {
            attachButton.setVisibility(View.VISIBLE);
        } else {
            attachButton.setVisibility(View.GONE);
            dismissPopup();
            // Hiding the attach button also tells the feature listener that screenshot attachments are off.
            setFeatureEnabled(ScreenFeature.SCREENSHOT_ATTACHMENT, false);
        }
        updateReplyPadding(visibility);
    }

    /**
     * Adds start padding to the reply field when the attach button is not shown
     */
    public final void updateReplyPadding(boolean attachButtonVisible) {
        // When the button is hidden, the field gets a start margin so the text doesn't sit against
        // the edge. When the button is visible, the padding is zero.
        int padding = !attachButtonVisible ? (int) context.getResources().getDimension(Dimen.activity_horizontal_margin_medium) : 0;

        // Also sets the top, end and bottom padding to zero.
        messageText.setPadding(
                padding,
                0,
                0,
                0
        );
    }

    /**
     * Shows the scroll jump button
     *
     * @param visible updates the visibility of the new message badge
     */
    public final void showJumpButton(boolean visible) {
        // The badge and the spoken description follow the same flag, so screen readers hear about
        // new messages only when the badge is shown.
        String scrollJumpButtonDescription;
        scrollJumpContainer.setVisibility(View.VISIBLE);
        if (visible) {
            newMessageBadge.setVisibility(View.VISIBLE);
            scrollJumpButtonDescription = context.getString(StringRes.hs__jump_button_with_new_message_voice_over);
        } else {
            newMessageBadge.setVisibility(View.GONE);
            scrollJumpButtonDescription = context.getString(StringRes.hs__jump_button_voice_over);
        }
        scrollJumpButton.setContentDescription(scrollJumpButtonDescription);
    }

    /**
     * @return boolean, tells whether the replybox is visible or not
     */
    public boolean isReplyBoxVisible() {
        return (replyBox.getVisibility() == View.VISIBLE);
    }

    /**
     * Hides the scroll jump button
     */
    public final void hideJumpButton() {
        scrollJumpContainer.setVisibility(View.GONE);
        newMessageBadge.setVisibility(View.GONE);
    }

    /**
     * clear the input
     */
    public void clearInput() {
        // Goes through the controller, so it clears the controller-held input rather than setting
        // the field directly.
        controller.setInputText("");
    }

    /**
     * Opens the given section
     */
    @Override
    public void openSection(Section section) {
        // The keyboard is hidden before the controller shows the section.
        hideKeyboard();
        controller.showSmartIntents(section);
    }

    /*
     * Tells the feature listener, if there is one, whether the feature is on
     */
    public final void setFeatureEnabled(ScreenFeature feature, boolean enabled) {
        FeatureListener handler = featureListener;
        if (handler != null) {
            handler.setFeature(feature, enabled);
        }
    }
    
    /**
     * Shows the keyboard for the current editText
     */
    public void showKeyboard() {
        // Targets the reply field, while the picker search opens its own keyboard through the same
        // helper.
        KeyboardHelper.showKeyboard(context, messageText);
    }
}
