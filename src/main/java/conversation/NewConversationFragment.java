package conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.UUID;

import app.chat.adapter.ConversationListener;
import app.chat.adapter.ConversationPresenter;
import app.chat.adapter.NewConversationView;
import app.feed.ConversationManager;
import app.messaging.Conversation;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.SdkCore;
import app.res.StringRes;
import core.Task;
import core.TaskRunner;
import dates.DateFormatter;
import domain.UserTask;
import dynamicform.FeatureListener;
import dynamicform.ScreenFeature;
import dynamicform.BaseFragment;
import dynamicform.FormActivity;
import screenshot.ScreenshotInfo;
import status.ConversationStatus;
import model.Attachment;
import validation.InputValidator;

/**
 * The new-conversation form: the first message is checked, then the conversation (a pre-issue
 * until an agent takes it) starts with it, and with the image attached to it, and the conversation
 * screen opens. When the server sends smart intents, the conversation starts at once, on their sheet.
 */
public class NewConversationFragment extends BaseFragment implements ConversationListener, FeatureListener {
    public NewConversationView form;
    /** The image attached in the form's preview, sent after the message. */
    public ScreenshotInfo screenshot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.hs__new_conversation_fragment, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        form = new NewConversationView(getContext(),
                (TextInputLayout) root.findViewById(IdRes.hs__conversationDetailWrapper),
                (TextInputEditText) root.findViewById(IdRes.hs__conversationDetail),
                (TextInputLayout) root.findViewById(IdRes.hs__usernameWrapper),
                (TextInputEditText) root.findViewById(IdRes.hs__username),
                (TextInputLayout) root.findViewById(IdRes.hs__emailWrapper),
                (TextInputEditText) root.findViewById(IdRes.hs__email),
                (ProgressBar) root.findViewById(IdRes.progress_bar),
                (ImageView) root.findViewById(IdRes.hs__screenshot),
                (TextView) root.findViewById(IdRes.attachment_file_name),
                (TextView) root.findViewById(IdRes.attachment_file_size),
                (CardView) root.findViewById(IdRes.screenshot_view_container),
                (ImageButton) root.findViewById(IdRes.hs__remove_screenshot),
                root, this, this);
        // The form opens with no preview, no name or email fields and no progress bar.
        form.hideScreenshot();
        form.setEmailAndUsernameVisible(false);
        form.setProgressVisible(false);
        root.findViewById(IdRes.hs__start_new_conversation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartConversationClicked();
            }
        });
        root.findViewById(IdRes.hs__addAttachmentBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAttachClicked();
            }
        });
        // Removing goes through onScreenshotChanged(null), which clears both the field and the
        // preview.
        root.findViewById(IdRes.hs__remove_screenshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScreenshotChanged(null);
            }
        });
        final TaskRunner sdk = SdkCore.getInstance().component.component;
        // Smart intents are looked up on the SDK thread, and the start is posted back from there.
        sdk.execute(new Task() {
            @Override
            public void execute() {
                if (ConversationPresenter.smartIntents(sdk) != null) {
                    sdk.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be gone when the post runs, and start needs its
                            // activity.
                            if (isAdded()) {
                                // With null text the conversation starts with no first message,
                                // straight onto the smart-intent sheet.
                                start(null);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setToolbarTitle(getString(StringRes.hs__conversation_header));
    }

    /** The start button: the message is checked; a valid one starts the conversation. */
    @Override
    public void onStartConversationClicked() {
        // The text is trimmed first, so surrounding whitespace counts neither toward the minimum
        // length nor in the message.
        final String text = form.messageInput.getText().toString().trim();
        SdkCore core = SdkCore.getInstance();
        InputValidator.ValidationError error = InputValidator.validateMessage(text, core.platform.getMinIssueDescriptionLength());
        form.showMessageValidationError(error);
        if (error != null) {
            return;
        }
        start(text);
    }

    /** Starts the conversation and opens it; a text is its first message. */
    private void start(final String text) {
        SdkCore core = SdkCore.getInstance();
        TaskRunner sdk = core.component.component;
        UserTask task = sdk.getTaskManager().getCurrentTask();
        final ConversationManager manager = new ConversationManager(core.platform, sdk, task.user);
        // A new conversation, stamped with now, in the "preissue" state.
        final Conversation conversation = new Conversation(null, ConversationStatus.NEW, DateFormatter.now(core.platform).first,
                System.currentTimeMillis(), null, null, null, "preissue", null);
        // A random UUID tag, different for every conversation started here.
        conversation.tag = UUID.randomUUID().toString();
        conversation.createdAt = task.user.getId();
        // Saved and stored on the task before the conversation screen opens, so that screen finds
        // it as the newest.
        manager.dataStore.saveThread(conversation);
        task.storeConversations(java.util.Collections.singletonList(conversation));
        // Copied to a final local, so the task sends the image attached now even if the field
        // changes later.
        final ScreenshotInfo attached = screenshot;
        // Messages are added on the SDK thread, text before image, while the conversation screen
        // opens without waiting for them.
        sdk.execute(new Task() {
            @Override
            public void execute() {
                if (text != null) {
                    manager.addUserTextMessage(conversation, text);
                }
                if (attached != null) {
                    manager.addUserMessage(conversation, attached, null);
                }
            }
        });
        ((FormActivity) requireActivity()).getFormListener().openConversation();
    }

    @Override
    public void onAttachClicked() {
        pickImage();
    }

    /** The picked image shows in the form's preview; null takes it off. */
    @Override
    public void onScreenshotChanged(ScreenshotInfo screenshotInfo) {
        // The field and the preview always change together.
        screenshot = screenshotInfo;
        form.showScreenshotInfo(screenshotInfo);
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onAttachmentsChanged(ArrayList<Attachment> attachmentArrayList) {
    }

    @Override
    public void setFeature(ScreenFeature type, boolean enabled) {
    }
}
