package chat.message.adapter;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvelio.android.monitor1.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chat.messages.Author;
import chat.messages.ConfirmationRejectedMessage;
import chat.messages.Message;
import chat.messages.SendState;
import chat.messages.TextMessage;
import chat.messages.DateSeparator;
import messages.AdminTextMessage;
import chat.messages.MessageType;

@RunWith(RobolectricTestRunner.class)
public class MessageBinderRegistryTest {
    private final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.HelpshiftTheme);
    private final Author user = new Author("mobile", "", Author.AuthorType.LOCAL_USER);

    @Test
    public void eachMessageKindGetsItsRow() {
        MessageBinderRegistry registry = new MessageBinderRegistry(context);
        AdminTextMessage removed = new AdminTextMessage("x", "", 0, new Author("a", "Ann", Author.AuthorType.AGENT), MessageType.ADMIN_TEXT);
        // Setting redacted changes the row type even though the class is still AdminTextMessage.
        removed.redacted = true;

        // Each kind of message must map to its own MessageViewType value.
        assertEquals(MessageViewType.USER_TEXT_MESSAGE.value, registry.getViewType(new TextMessage("hi", "", 0, user)));
        assertEquals(MessageViewType.CONFIRMATION_REJECTED.value, registry.getViewType(new ConfirmationRejectedMessage("no", "", 0, user, 1)));
        assertEquals(MessageViewType.ADMIN_REDACTED_MESSAGE.value, registry.getViewType(removed));
        assertEquals(MessageViewType.SYSTEM_DATE.value, registry.getViewType(new DateSeparator("Monday", 0, false)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unsentReplyOffersRetryAndReportsTheTap() {
        MessageBinderRegistry registry = new MessageBinderRegistry(context);
        TextMessage reply = new TextMessage("Still offline", "", 0, user);
        // An unsent reply shows the send-failure text in the date slot, and its bubble becomes a
        // retry target.
        reply.setUnsent(true);
        final List<Integer> retried = new ArrayList<>();
        int type = registry.getViewType(reply);
        // getBinder returns a raw BaseMessageBinder, which is why the test suppresses unchecked
        // warnings.
        BaseMessageBinder binder = registry.getBinder(type);
        binder.setActionListener(new RecordingListener() {
            @Override
            public void onMessageRetryClicked(int position) {
                retried.add(position);
            }
        });
        // The cast holds only while an unsent user text still maps to UserTextAdapter's binder.
        UserTextAdapter.ViewHolder holder = (UserTextAdapter.ViewHolder) binder.createViewHolder(new FrameLayout(context));

        binder.bindView(holder, reply);
        // A tap on the message layout must report a retry exactly once.
        holder.messageLayout.performClick();

        assertEquals("Still offline", holder.messageText.getText().toString());
        assertEquals(context.getString(R.string.hs__sending_fail_msg), holder.dateText.getText().toString());
        assertEquals(1, retried.size());
        // The same holder is bound again after the state changes. bindView must replace the
        // failure text with the formatted date, or recycled rows would keep it.
        reply.setSendState(SendState.SENT);
        binder.bindView(holder, reply);
        assertEquals(reply.getFormattedDate(), holder.dateText.getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void agentsAvatarReportsATapNotABind() {
        MessageBinderRegistry registry = new MessageBinderRegistry(context);
        AdminTextMessage hello = new AdminTextMessage("Hello", "", 0, new Author("a1", "Ann", Author.AuthorType.AGENT), MessageType.ADMIN_TEXT);
        final List<Message> tapped = new ArrayList<>();
        BaseMessageBinder binder = registry.getBinder(registry.getViewType(hello));
        binder.setActionListener(new RecordingListener() {
            @Override
            public void onAvatarClicked(Message m) {
                tapped.add(m);
            }
        });
        AdminTextAdapter.AdminTextViewHolder holder = (AdminTextAdapter.AdminTextViewHolder) binder.createViewHolder(new FrameLayout(context));

        binder.bindView(holder, hello);
        // Binding alone must not fire the avatar callback. Only the tap below does.
        assertEquals(0, tapped.size());
        holder.avatarImage.performClick();
        assertEquals(1, tapped.size());
    }

    /** A listener that records nothing unless a test overrides a callback. */
    private static class RecordingListener implements BaseMessageBinder.MessageActionListener {
        @Override public void onOptionSelected(chat.messages.SelectableOptionMessage m, forms.FormState.Option o, boolean all) { }
        @Override public void onImageClicked(chat.messages.ImageAttachmentMessage m) { }
        @Override public void onGenericAttachmentClicked(chat.messages.GenericAttachmentMessage m) { }
        @Override public void onLinkClicked(String url, Message m) { }
        @Override public void onAvatarClicked(Message m) { }
        @Override public void onMessageRetryClicked(int position) { }
        @Override public void onFileAttachmentClicked(chat.messages.FileAttachmentMessage m) { }
        @Override public void onRequestAttachmentClicked(messages.RequestedScreenshotMessage m) { }
        @Override public void onCardAction(messages.AdminActionCardMessage m) { }
        @Override public void onReviewRequestClicked(chat.messages.ReviewRequestMessage m) { }
        @Override public void onCreateContextMenu(android.view.ContextMenu menu, String body) { }
        @Override public void onPreviewDismissed() { }
        @Override public void onSuggestionSelected(chat.messages.FaqListMessage m, String title, String content) { }
        @Override public void onScreenshotClicked(chat.messages.ScreenshotAttachmentMessage m) { }
    }
}
