package dynamicform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.SupportScreen.forgetFileProviderRoots;
import static testsupport.SupportScreen.shows;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.lorvelio.android.monitor1.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPopupMenu;

import app.bridge.HelpShiftLauncher;
import app.feed.ConversationManager;
import app.messaging.Conversation;
import app.res.SdkCore;
import app.platform.ResponseParserImpl;
import app.res.SdkInstall;
import chat.messages.ImageAttachmentMessage;
import chat.messages.Message;
import chat.messages.MessageMarker;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.DateSeparator;
import conversation.ChatFragment;
import conversation.NewConversationFragment;
import core.TaskRunner;
import domain.UserTask;
import status.ConversationStatus;
import supportchat.Conversations;
import supportchat.SupportServer;
import testsupport.SupportScreen;

@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {
    private SupportServer server;
    private SupportScreen screens;
    private TaskRunner sdk;
    private Activity app;

    @Before
    public void setUp() throws Exception {
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
        screens = new SupportScreen(server);
        sdk = screens.core();
        app = screens.flutter;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Lets the core's worker finish what it was given, then the main thread what the worker posted. */
    private void settle() throws InterruptedException {
        screens.settle();
    }

    /** Opens support as Flutter asks for it: the user set-up screen, which opens the conversation once the user is identified. */
    private FormActivity openConversation() throws InterruptedException {
        return screens.openSupport();
    }

    /** The user's conversation 42 on the device, as a load from the server leaves it. */
    private Conversation existingConversation() {
        UserTask task = sdk.getTaskManager().getCurrentTask();
        // WAITING_FOR_AGENT leaves the conversation open, with the reply box shown.
        Conversation conversation = new Conversation(null, ConversationStatus.WAITING_FOR_AGENT, Conversations.now(),
                System.currentTimeMillis(), null, null, null, "issue", null);
        conversation.name = "42";
        conversation.createdAt = task.user.getId();
        // Saved both in the data store and on the task, as a load from the server leaves it.
        new ConversationManager(SdkCore.getInstance().platform, sdk, task.user).dataStore.saveThread(conversation);
        task.storeConversations(Collections.singletonList(conversation));
        return conversation;
    }

    private FormActivity openFaqSection() throws InterruptedException {
        return screens.open(new Runnable() {
            @Override
            public void run() {
                // "privacy-policy" is the section that the FAQ tests add their questions under.
                SdkCore.showFAQSection(app, "privacy-policy", null);
            }
        });
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView has children only after layout. The child index equals the adapter
        // position only while every row fits on screen.
        SupportScreen.layout(list);
        return list.getChildAt(position);
    }

    @Test
    public void replyTypedOnTheConversationScreenReachesTheServerAndShows() throws Exception {
        existingConversation();
        FormActivity host = openConversation();
        // The conversation screen is the fragment in the form's container.
        ChatFragment screen = (ChatFragment) host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container);

        sendReply(host);

        Map<String, String> onServer = server.conversations.open("42").messages.get(0);
        assertEquals("The alarm beeps twice", onServer.get("body"));
        // The reply box is cleared once the reply has been sent.
        assertEquals("", ((EditText) host.findViewById(R.id.hs__messageText)).getText().toString());
        assertEquals(1, screen.presenter.messages.size());
        assertEquals(1, ((RecyclerView) host.findViewById(R.id.hs__messagesList)).getAdapter().getItemCount());
    }

    private static String agentMessage(String id, String body, String createdAt) {
        return agentMessage(id, "admin_text", body, createdAt, "");
    }

    /** Agent Ann's message of that type; extra adds the type's own fields. */
    private static String agentMessage(String id, String type, String body, String createdAt, String extra) {
        // Built by string concatenation with no escaping, so body and extra must hold no quotes or
        // backslashes.
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"body\":\"" + body + "\",\"created_at\":\"" + createdAt
                + "\"" + extra + ",\"author\":{\"id\":\"a1\",\"name\":\"Ann\",\"role\":\"agent\"}}";
    }

    /** The server pushes the agent's message (now) to the open conversation screen; returns its row once it shows. */
    private View pushed(FormActivity host, String type, String body, String extra) throws Exception {
        final ChatFragment screen = (ChatFragment) host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container);
        // Waits for the screen's socket, so the push is not sent before anyone listens.
        until(() -> server.connectedSockets() == 1);
        // The shown count is both the baseline for the wait and the new id's number. Pushing into
        // an empty conversation gives "m0", which later asserts rely on.
        final int shown = screen.presenter.messages.size();
        server.push("{\"type\":\"new_message\",\"message\":" + agentMessage("m" + shown, type, body, Conversations.now(), extra) + "}");
        until(() -> screen.presenter.messages.size() > shown);
        return row((RecyclerView) host.findViewById(R.id.hs__messagesList), screen.presenter.messages.size() - 1);
    }

    private static byte[] png() throws Exception {
        return png(8);
    }

    /** A black PNG of that width and height. */
    private static byte[] png(int side) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all zeros, hence black.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(side, side, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private void pick(FormActivity host, final byte[] image) throws Exception {
        // The size the provider reports is the byte count.
        pick(host, image, image.length);
    }

    /** Answers the system picker the screen opened with the image, as a picker does: its content URI, whose provider tells its name, size (null: unknown) and type. */
    private void pick(FormActivity host, final byte[] image, final Integer size) throws Exception {
        // The screen must have asked for the picker with ACTION_GET_CONTENT.
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // openInputStream on the picked URI returns these bytes.
        shadowOf(host.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        // The provider under "media" answers the name and size query and the type, as a real
        // picker's provider would; the bytes come from the stream registered above.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                // A null SIZE means the size is unknown.
                cursor.addRow(new Object[]{"hub-photo.png", size});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return "image/png";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // The picker's result is handed over by hand, then the core's worker is let finish reading
        // it.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        settle();
    }

    private static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        SupportScreen.until(condition);
    }

    /** Lays the screen out at Robolectric's default size and saves it as target/screens/NAME.png. */
    private static void savePng(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        // Measured and laid out at exactly 320 by 470 before drawing, so every view has a size.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        java.io.File file = new java.io.File("target/screens/" + name + ".png");
        // Creates target/screens on the first run.
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void agentTypingAndReplyPushedOverTheSocketShowOnTheOpenScreenWithADateSeparator() throws Exception {
        // Two days back (2 × 86 400 000 ms), so the message falls on an earlier day than now and
        // gets its own separator.
        Message yesterday = ResponseParserImpl.message(ResponseParserImpl.json(agentMessage("m1", "Is the hub online?",
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new java.util.Date(System.currentTimeMillis() - 86400000L * 2)))));
        existingConversation().entries.add(yesterday);
        FormActivity host = openConversation();
        final ChatFragment screen = (ChatFragment) host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container);
        final app.chat.adapter.ChatAdapter list = (app.chat.adapter.ChatAdapter) ((RecyclerView) host.findViewById(R.id.hs__messagesList)).getAdapter();
        until(() -> server.connectedSockets() == 1);

        server.push("{\"type\":\"agent_typing\"}");
        until(() -> list.typing);
        // Three items: the separator, the old message and the typing row.
        assertEquals(3, list.getItemCount());

        server.push("{\"type\":\"new_message\",\"message\":" + agentMessage("m2", "Yes, it is.", Conversations.now()) + "}");
        // Four messages: a separator before each of the two messages. The typing row goes away
        // when the reply arrives.
        until(() -> screen.presenter.messages.size() == 4);
        assertTrue(screen.presenter.messages.get(0) instanceof DateSeparator);
        assertEquals("Is the hub online?", screen.presenter.messages.get(1).body);
        assertTrue(screen.presenter.messages.get(2) instanceof DateSeparator);
        assertEquals("Yes, it is.", screen.presenter.messages.get(3).body);
        assertEquals(false, list.typing);
        assertEquals(4, list.getItemCount());
        // Drawing real pixels needs the NATIVE graphics mode set on this test.
        savePng(host, "support-conversation");
    }

    @Test
    public void csatRatedInTheFooterOfAConversationStartedOnTheFormReachesItOnTheServer() throws Exception {
        FormActivity host = openConversation();
        start(host, "The hub does not connect");
        // An agent takes the pre-issue up as issue 42 and resolves it; the server pushes its copy.
        Conversations.Conversation issue = server.conversations.takeUp(sdk.getTaskManager().getCurrentTask().getNewestConversation().tag, "42");
        assertEquals(MessageMarker.CSAT_RATING, statusPushed(host, "RESOLUTION_ACCEPTED"));
        RecyclerView list = host.findViewById(R.id.hs__messagesList);
        // The footer is the last row.
        View footer = row(list, list.getAdapter().getItemCount() - 1);

        ((RatingBar) footer.findViewById(R.id.hs__csat_rating_bar)).setRating(4);
        ((EditText) footer.findViewById(R.id.hs__csat_feedback)).setText(" Quick help ");
        footer.findViewById(R.id.hs__csat_submit).performClick();
        settle();

        assertEquals(Integer.valueOf(4), issue.rating);
        assertEquals("Quick help", issue.feedback);
        assertEquals("The hub does not connect", issue.messages.get(0).get("body"));
        // Once the rating is sent, opening support again gives the form for a new conversation.
        assertTrue(shown(openConversation()) instanceof NewConversationFragment);
    }

    private static Fragment shown(FormActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container);
    }

    /** Starts a conversation on the new-conversation form with its first message. */
    private void start(FormActivity form, String message) throws InterruptedException {
        ((EditText) form.findViewById(R.id.hs__conversationDetail)).setText(message);
        form.findViewById(R.id.hs__start_new_conversation).performClick();
        // The click posts to the main thread first; settle then lets the worker send the message.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    @Test
    public void conversationStartedOnTheFormIsOpenAgainAfterARestart() throws Exception {
        start(openConversation(), "The hub does not connect");

        // Drops the in-memory state, so reopening shows only what was stored.
        screens.restart();
        FormActivity host = openConversation();

        List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        assertEquals("The hub does not connect", shown.get(shown.size() - 1).body);
    }

    @Test
    public void footerButtonBeforeTheRatingOpensTheFormOfASecondConversation() throws Exception {
        // Already resolved before the screen opens and with no messages, so row 0 is the footer
        // with its new-conversation button.
        existingConversation().resolution = ConversationStatus.RESOLUTION_ACCEPTED;
        FormActivity host = openConversation();

        row((RecyclerView) host.findViewById(R.id.hs__messagesList), 0).findViewById(R.id.hs__new_conversation_btn).performClick();
        settle();
        assertTrue(shown(host) instanceof NewConversationFragment);

        start(host, "The siren sounds at night");
        assertTrue(shown(host) instanceof ChatFragment);
        Conversation second = sdk.getTaskManager().getCurrentTask().getNewestConversation();
        assertEquals("The siren sounds at night", server.conversations.open(second.tag).messages.get(0).get("body"));
    }

    @Test
    public void conversationResolvedByTheAgentShowsTheCsatFooterAtOnce() throws Exception {
        existingConversation();
        assertEquals(MessageMarker.CSAT_RATING, statusPushed(openConversation(), "RESOLUTION_ACCEPTED"));
    }

    /** The server pushes its copy of the open conversation 42 with the status; returns the footer the screen shows then. */
    private MessageMarker statusPushed(FormActivity host, String status) throws Exception {
        final app.chat.adapter.ChatAdapter list = (app.chat.adapter.ChatAdapter) ((RecyclerView) host.findViewById(R.id.hs__messagesList)).getAdapter();
        until(() -> server.connectedSockets() == 1);
        // The server's copy gets the status before it is pushed.
        server.conversations.open("42").status = status;
        server.push("{\"type\":\"status_changed\",\"conversation\":" + server.conversations.conversationJson("42") + "}");
        // The footer leaves NONE once the push has been handled.
        until(() -> list.footer != MessageMarker.NONE);
        return list.footer;
    }

    @Test
    public void conversationArchivedWhileOpenShowsTheArchivalReasonAndTheButtonNotTheRatingThenAndWhenOpenedAgain() throws Exception {
        // The agent's two messages, then the user's reply, on the server and on the device as a load leaves them.
        Conversation conversation = existingConversation();
        server.conversations.agentReply("42", "admin_text", "Is the hub online?");
        server.conversations.agentReply("42", "admin_text", "Is its light green?");
        // The role makes the third message the user's own.
        server.conversations.agentReply("42", "txt", "It is red").put("role", "user");
        loaded(conversation);
        FormActivity host = openConversation();
        assertEquals(View.VISIBLE, host.findViewById(R.id.replyBoxLayout).getVisibility());
        List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        // A copy taken before the push, to compare against the live list afterwards.
        List<Message> rows = new java.util.ArrayList<>(shown);
        statusPushed(host, "ARCHIVED");
        archivalFooter(host);
        // The push carries each message again: each row stays where it was, separators included.
        settle();
        // Same messages in the same order: the push neither duplicated nor moved a row.
        assertEquals(rows, shown);
        // Opening again shows the archival footer from the stored state.
        archivalFooter(openConversation());
    }

    /** The server's messages of conversation 42 on the device, as a load leaves them. */
    private void loaded(Conversation conversation) {
        List<Message> kept = new java.util.ArrayList<>();
        for (Map<String, String> m : server.conversations.open("42").messages) {
            kept.add(ResponseParserImpl.message(ResponseParserImpl.json(Conversations.json(m))));
        }
        new ConversationManager(SdkCore.getInstance().platform, sdk, sdk.getTaskManager().getCurrentTask().user).mergeMessages(conversation, true, kept, null);
    }

    @Test
    public void agentsScreenshotRequestKeepsItsButtonWhileOpenFromTheStoreAndAfterAPushItsAnswerRefersToItAndClosedNoneShows() throws Exception {
        // The request's id is kept, to check what the answer refers to.
        String request = server.conversations.agentReply("42", "request_screenshot", "Please send a screenshot").get("id");
        loaded(existingConversation());
        // The restart makes the screen read the request from the store, not from memory.
        screens.restart();
        FormActivity host = openConversation();
        final List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        RecyclerView list = host.findViewById(R.id.hs__messagesList);
        // Row 0 is the date separator; row 1 is the request.
        assertTrue(shows(row(list, 1), R.id.admin_attach_screenshot_button));

        // A push that keeps the conversation open, with one more message of the agent.
        server.conversations.agentReply("42", "admin_text", "Tap its button");
        until(() -> server.connectedSockets() == 1);
        // The status stays open; the push only carries the new message.
        server.push("{\"type\":\"status_changed\",\"conversation\":" + server.conversations.conversationJson("42") + "}");
        until(() -> "Tap its button".equals(shown.get(shown.size() - 1).body));
        assertTrue(shows(row(list, 1), R.id.admin_attach_screenshot_button));
        row(list, 1).findViewById(R.id.admin_attach_screenshot_button).performClick();
        byte[] image = png();
        pick(host, image);
        host.findViewById(R.id.hs__send_screenshot).performClick();
        settle();
        // Index 2 comes after the request and the "Tap its button" message.
        Map<String, String> answer = server.conversations.open("42").messages.get(2);
        assertEquals("sc", answer.get("type"));
        assertEquals(request, answer.get("refers"));
        // An answered request loses its button.
        assertFalse(shows(row(list, 1), R.id.admin_attach_screenshot_button));

        // An unanswered request shows no button once the conversation is closed.
        assertTrue(shows(pushed(host, "request_screenshot", "One more, please", ""), R.id.admin_attach_screenshot_button));
        // REJECTED closes the conversation, so even the unanswered request loses its button.
        statusPushed(host, "REJECTED");
        assertFalse(shows(row(list, shown.size() - 1), R.id.admin_attach_screenshot_button));
    }

    @Test
    public void conversationThatCameWithANewTokenShowsTheAgentsMessageOfItsArchivingPushOnceAndTheArchivalFooter() throws Exception {
        FormActivity first = openConversation();
        start(first, "The hub does not connect");
        // The server holds the agent's conversation 42 too.
        server.conversations.agentReply("42", "admin_text", "Is the hub online?");
        // The server's conversation 42 arrives with the new token.
        newToken(first);
        // Removing the screen closes its socket. The wait makes the next screen open a fresh
        // socket.
        first.getSupportFragmentManager().beginTransaction().remove(shown(first)).commitNow();
        until(() -> server.connectedSockets() == 0);

        FormActivity host = openConversation();
        server.conversations.agentReply("42", "admin_text", "Please restart it.");
        statusPushed(host, "ARCHIVED");
        archivalFooter(host);
        List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        // Under the day's separator, each of the agent's messages once.
        assertEquals(3, shown.size());
        assertEquals("Is the hub online?", shown.get(1).body);
        assertEquals("Please restart it.", shown.get(2).body);
    }

    /** A sync token is kept for the user; the list's top reached, the stored pages run out: the server's conversations come with a new token. */
    private void newToken(FormActivity host) throws InterruptedException {
        long user = sdk.getTaskManager().getCurrentTask().user.getId();
        ((app.platform.EventCacheImpl) screens.sdk.platform.getEventCache()).syncTokens.put(user, "sync-1");
        screens.sdk.platform.getUserCache().putToken(user, "token-1");
        // The layout shows the list's top, which asks for older pages.
        SupportScreen.layout(host.findViewById(R.id.hs__messagesList));
        settle();
    }

    /** The user types "The alarm beeps twice" in the reply box and sends it. */
    private void sendReply(FormActivity host) throws InterruptedException {
        ((EditText) host.findViewById(R.id.hs__messageText)).setText("The alarm beeps twice");
        host.findViewById(R.id.hs__sendMessageBtn).performClick();
        settle();
    }

    @Test
    public void agentsMessageThatCameWithANewTokenForTheOpenConversationShowsOnceInItsPlaceAndStaysAfterAnArchivingPush() throws Exception {
        existingConversation();
        FormActivity host = openConversation();
        sendReply(host);
        server.conversations.agentReply("42", "admin_text", "The part ships on Monday");
        newToken(host);
        List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        assertEquals("The part ships on Monday", shown.get(shown.size() - 1).body);

        statusPushed(host, "ARCHIVED");
        // The archiving push added no copy: the separator, the reply and the agent's message.
        assertEquals(3, shown.size());
        assertEquals("The alarm beeps twice", shown.get(1).body);
        assertEquals("The part ships on Monday", shown.get(2).body);
        app.platform.EventCacheImpl store = (app.platform.EventCacheImpl) screens.sdk.platform.getEventCache();
        assertEquals(1, store.threads.size());
        // One thread is stored, holding only the two messages.
        assertEquals(2, store.observeMessages(store.threads.keySet().iterator().next()).getValue().size());
    }

    /** The conversation screen's footer: the archival reason and the new-conversation button, no rating nor reply box. */
    private static void archivalFooter(FormActivity host) {
        RecyclerView list = host.findViewById(R.id.hs__messagesList);
        View footer = row(list, list.getAdapter().getItemCount() - 1);
        assertEquals(host.getString(R.string.hs__issue_archival_message),
                ((TextView) footer.findViewById(R.id.hs__new_conversation_footer_reason)).getText().toString());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.hs__new_conversation_btn).getVisibility());
        assertEquals(View.GONE, footer.findViewById(R.id.csat_view_layout).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.replyBoxLayout).getVisibility());
        // The attachment preview is hidden as well.
        assertEquals(View.GONE, host.findViewById(R.id.screenshot_view_container).getVisibility());
    }

    @Test
    public void photoPickedWhenAPushArchivesTheConversationGoesWithTheReplyBoxAndTheFootersNewConversationSendsOne() throws Exception {
        existingConversation();
        FormActivity host = openConversation();
        // The picked photo is left unsent when the archiving push comes.
        attach(host, png());
        statusPushed(host, "ARCHIVED");
        archivalFooter(host);

        RecyclerView list = host.findViewById(R.id.hs__messagesList);
        row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.hs__new_conversation_btn).performClick();
        settle();
        start(host, "The siren sounds at night");
        attach(host, png());
        host.findViewById(R.id.hs__send_screenshot).performClick();
        settle();
        // Index 1, after the form's first message.
        assertEquals("sc", server.conversations.open(sdk.getTaskManager().getCurrentTask().getNewestConversation().tag).messages.get(1).get("type"));
    }

    /** Picks the image through the conversation's attach button, as the user does: its first option opens the picker. */
    private void attach(FormActivity host, byte[] image) throws Exception {
        host.findViewById(R.id.hs__addAttachmentBtn).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not show popup menus, so the listener is called with item 0, as a tap
        // on the first option would.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().getItem(0));
        pick(host, image);
    }

    @Test
    public void smartIntentsTheServerSendsOpenOnANewConversationSearchAndTypedTextIsItsFirstMessage() throws Exception {
        server.setSmartIntents("What do you need help with?", "Search", Collections.singletonMap("Sensors",
                Arrays.asList("How do I reset my sensor?", "Why does my sensor beep?")));
        FormActivity host = openConversation();
        settle();
        // With smart intents set, support opens on the conversation screen, not on the form.
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container) instanceof ChatFragment);
        RecyclerView intents = host.findViewById(R.id.hs__si_intents_recycler_view);
        assertEquals("Sensors", ((TextView) row(intents, 0).findViewById(R.id.hs__smart_intent_text_View)).getText().toString());

        EditText input = host.findViewById(R.id.hs__si_edit_text_view);
        // Matching ignores case: "RESET" finds "reset".
        input.setText("RESET");
        assertEquals(1, intents.getAdapter().getItemCount());
        assertEquals("How do I reset my sensor?", ((TextView) row(intents, 0).findViewById(R.id.hs__smart_intent_text_View)).getText().toString());
        input.setText("invoice");
        TextView noMatch = host.findViewById(R.id.hs__si_empty_search_result_view);
        assertEquals(View.VISIBLE, noMatch.getVisibility());
        assertEquals(host.getString(R.string.hs__picker_no_options), noMatch.getText().toString());
        // The list is INVISIBLE, not GONE, while nothing matches.
        assertEquals(View.INVISIBLE, intents.getVisibility());
        input.setText("My siren beeps at night");
        host.findViewById(R.id.hs__si_send_button_view).performClick();
        settle();

        Conversation started = sdk.getTaskManager().getCurrentTask().getNewestConversation();
        assertEquals("My siren beeps at night", server.conversations.open(started.tag).messages.get(0).get("body"));
        // The intents view is gone once the first message is sent.
        assertEquals(null, host.findViewById(R.id.hs__si_intents_recycler_view));
    }

    @Test
    public void offlineSupportShowsTheSetUpScreensOfflineErrorInsteadOfTheConversation() throws Exception {
        // A null active network makes the device look offline.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FormActivity host = openConversation();

        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container) instanceof conversation.UserSetupFragment);
        assertEquals(View.VISIBLE, host.findViewById(R.id.offline_error_view).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void newConversationFormRejectsAnEmptyMessageAndStartsWithAValidOne() throws Exception {
        FormActivity host = openConversation();
        host.findViewById(R.id.hs__start_new_conversation).performClick();
        TextInputLayout message = host.findViewById(R.id.hs__conversationDetailWrapper);
        // getError is a CharSequence, so String.valueOf is used to compare it as text.
        assertEquals(host.getString(R.string.hs__conversation_detail_error), String.valueOf(message.getError()));

        ((EditText) host.findViewById(R.id.hs__conversationDetail)).setText("My hub does not connect to the Wi-Fi");
        host.findViewById(R.id.hs__start_new_conversation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();

        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.hs__fragment_container) instanceof ChatFragment);
        Conversation started = sdk.getTaskManager().getCurrentTask().getNewestConversation();
        assertEquals("My hub does not connect to the Wi-Fi", server.conversations.open(started.tag).messages.get(0).get("body"));
    }

    @Test
    public void faqSectionListsItsQuestionsAndOpensOne() throws Exception {
        server.faqs.add("privacy-policy", "Privacy", "faq-1", "What do you store?", "Only your devices' readings.");
        server.faqs.add("privacy-policy", "Privacy", "faq-2", "Can I delete my data?", "Yes, from the account screen.");
        FormActivity host = openFaqSection();

        RecyclerView list = host.findViewById(R.id.hs__faq_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Each FAQ row is itself a TextView.
        TextView second = (TextView) row(list, 1);
        assertEquals("Can I delete my data?", second.getText().toString());
        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();

        assertEquals("Yes, from the account screen.", ((TextView) host.findViewById(R.id.hs__faq_body)).getText().toString());
    }

    @Test
    public void faqSearchListsTheMatchingQuestionFirstWithTheTermHighlighted() throws Exception {
        server.faqs.add("privacy-policy", "Privacy", "faq-1", "How do I delete a monitor?", "From its settings.");
        server.faqs.add("privacy-policy", "Privacy", "faq-2", "Can I delete my data?", "Yes, from the account screen.");
        server.faqs.add("privacy-policy", "Privacy", "faq-3", "What do you store?", "Only your devices' readings.");
        FormActivity host = openFaqSection();

        ((EditText) host.findViewById(R.id.hs__faq_search)).setText("Delete DATA");
        RecyclerView list = host.findViewById(R.id.hs__faq_list);
        // The search does not filter: all 3 questions stay listed and the best match comes first.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView first = (TextView) row(list, 0);
        assertEquals("Can I delete my data?", first.getText().toString());
        Spanned text = (Spanned) first.getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // One span for each term found. "delete" starts after "Can I " (6 chars) and ends at 12.
        assertEquals(2, spans.length);
        assertEquals(6, text.getSpanStart(spans[0]));
        assertEquals(12, text.getSpanEnd(spans[0]));
        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();

        assertEquals("Yes, from the account screen.", ((TextView) host.findViewById(R.id.hs__faq_body)).getText().toString());
    }

    @Test
    public void imagePickedInTheConversationIsSentAsAScreenshotAnsweringTheAgentsRequestUnlessDismissed() throws Exception {
        byte[] image = png();
        existingConversation();
        FormActivity host = openConversation();
        View preview = host.findViewById(R.id.screenshot_view_container);

        attach(host, image);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Removing the preview drops the first pick, so it is never sent.
        host.findViewById(R.id.hs__remove_screenshot).performClick();
        assertEquals(View.GONE, preview.getVisibility());

        // Nothing has been shown before this push, so the request's id is "m0".
        pushed(host, "request_screenshot", "Please send a screenshot", "").findViewById(R.id.admin_attach_screenshot_button).performClick();
        pick(host, image);
        host.findViewById(R.id.hs__send_screenshot).performClick();
        settle();

        List<Map<String, String>> onServer = server.conversations.open("42").messages;
        // Only the answer reached the server; the dismissed pick did not.
        assertEquals(1, onServer.size());
        assertEquals("sc", onServer.get(0).get("type"));
        assertEquals("m0", onServer.get(0).get("refers"));
        // The file goes to the server as the Base64 of the picked bytes.
        assertEquals(Base64.getEncoder().encodeToString(image), onServer.get(0).get("file"));
    }

    @Test
    public void fileWhoseProviderDoesNotKnowItsSizeShowsNoSizeOnTheForm() throws Exception {
        FormActivity host = openConversation();
        host.findViewById(R.id.hs__addAttachmentBtn).performClick();
        pick(host, png(), null);

        // An unknown size shows as empty text, not as 0 B.
        assertEquals("", ((TextView) host.findViewById(R.id.attachment_file_size)).getText().toString());
    }

    @Test
    public void imagePickedInTheNewConversationFormIsSentAfterTheFirstMessageTakesTheServersAttachmentAndTheOpenPreissuesStatusPushShows() throws Exception {
        byte[] image = png();
        FormActivity host = openConversation();
        host.findViewById(R.id.hs__addAttachmentBtn).performClick();
        pick(host, image);
        assertEquals(View.VISIBLE, host.findViewById(R.id.screenshot_view_container).getVisibility());
        assertEquals("hub-photo.png", ((TextView) host.findViewById(R.id.attachment_file_name)).getText().toString());
        // Small sizes show in bytes, as "N B".
        assertEquals(image.length + " B", ((TextView) host.findViewById(R.id.attachment_file_size)).getText().toString());
        start(host, "The hub blinks red after the update");

        Conversation started = sdk.getTaskManager().getCurrentTask().getNewestConversation();
        List<Map<String, String>> onServer = server.conversations.open(started.tag).messages;
        assertEquals("The hub blinks red after the update", onServer.get(0).get("body"));
        // The attachment is sent after the first message, as its own message.
        assertEquals(Base64.getEncoder().encodeToString(image), onServer.get(1).get("file"));
        assertEquals("hub-photo.png", onServer.get(1).get("file_name"));
        assertEquals("image/png", onServer.get(1).get("content_type"));

        List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        ScreenshotAttachmentMessage sent = (ScreenshotAttachmentMessage) shown.get(shown.size() - 1);
        assertEquals("hub-photo.png", sent.fileName);
        assertEquals("image/png", sent.contentType);
        assertEquals(image.length, sent.size);
        // After the upload, the message points at the server's copy of the file.
        assertTrue(sent.url.startsWith("http://" + server.domain() + "/attachments/"));

        server.conversations.open(started.tag).status = "RESOLUTION_ACCEPTED";
        final app.chat.adapter.ChatAdapter rows = (app.chat.adapter.ChatAdapter) ((RecyclerView) host.findViewById(R.id.hs__messagesList)).getAdapter();
        until(() -> server.connectedSockets() == 1);
        server.push("{\"type\":\"status_changed\",\"conversation\":" + server.conversations.conversationJson(started.tag) + "}");
        // The status push for the conversation just started must show the rating footer too.
        until(() -> rows.footer == MessageMarker.CSAT_RATING);
    }

    @Test
    public void faqSuggestedInTheConversationOpensOnTheSingleFaqScreenAndItsReadReachesTheServer() throws Exception {
        server.faqs.add("privacy-policy", "Privacy", "faq-2", "Can I delete my data?", "Yes, from the account screen.");
        existingConversation();
        FormActivity host = openConversation();

        // The suggestion carries empty content; the answer shown comes from the server's FAQ.
        TextView faq = pushed(host, "faq_list", "This may help", ",\"faqs\":[{\"id\":\"faq-2\",\"title\":\"Can I delete my data?\",\"content\":\"\"}]")
                .findViewById(R.id.admin_suggestion_message);
        assertEquals("Can I delete my data?", faq.getText().toString());
        ((View) faq.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();

        assertEquals("Yes, from the account screen.", ((TextView) host.findViewById(R.id.hs__faq_body)).getText().toString());
        Map<String, String> read = server.conversations.suggestionReads.get(0);
        assertEquals("faq-2", read.get("faq_publish_id"));
        // "m0" is the pushed suggestion, the first message on the screen.
        assertEquals("m0", read.get("message_id"));
        assertEquals("42", read.get("issue_id"));
    }

    @Test
    public void longPressOnALinkInAMessageOffersCopyWhichPutsItOnTheClipboard() throws Exception {
        existingConversation();
        FormActivity host = openConversation();
        TextView text = pushed(host, "admin_text", "Reset it at https://example.com/reset", "").findViewById(R.id.admin_message_text);

        ContextMenuBuilder menu = new ContextMenuBuilder(host);
        text.createContextMenu(menu);
        // Copy is the last item in the menu.
        MenuItem copy = menu.getItem(menu.size() - 1);
        assertEquals(host.getString(android.R.string.copy), copy.getTitle().toString());
        menu.performItemAction(copy, 0);

        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Reset it at https://example.com/reset", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void agentsFileIsDownloadedIntoTheAppThenOpenedFromThere() throws Exception {
        // 60 000 random bytes from a fixed seed, so every run sends the same file.
        byte[] manual = new byte[60_000];
        new java.util.Random(7).nextBytes(manual);
        server.putAttachment("manual.pdf", "application/pdf", manual);
        // Called before and after, so no FileProvider roots carry over between tests.
        forgetFileProviderRoots();
        existingConversation();
        final FormActivity host = openConversation();

        pushed(host, "file", "", ",\"attachment\":{\"url\":\"http://" + server.domain()
                + "/attachments/manual.pdf\",\"content_type\":\"application/pdf\",\"file_name\":\"manual.pdf\",\"size\":60000}")
                .findViewById(R.id.attachment_container).performClick();
        // The download runs off the main thread; the viewer starts only once it has finished.
        until(() -> shadowOf(host).peekNextStartedActivity() != null);

        Intent viewer = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // Each download gets its own directory segment before the file name.
        assertTrue(viewer.getData().toString().matches("content://com.lorvelio.android.monitor1.fileprovider/support/[^/]+/manual.pdf"));
        assertArrayEquals(manual, opened(host, viewer));
        forgetFileProviderRoots();
    }

    /** The server has the image at /attachments/PATH and pushes the agent's image message of that file name; returns its row. */
    private View agentImage(FormActivity host, String path, String name, byte[] image) throws Exception {
        server.putAttachment(path, "image/png", image);
        return pushed(host, "image", "", ",\"attachment\":{\"url\":\"http://" + server.domain()
                + "/attachments/" + path + "\",\"file_name\":\"" + name + "\",\"size\":" + image.length + "}");
    }

    @Test
    public void agentsImageFromASlowHostShowsItsSizeBesideTheDownloadButtonThenTheBytesItHasBesideTheSpinner() throws Exception {
        // Serving is slowed so that the in-progress state can be seen.
        server.attachmentRate = 100_000;
        existingConversation();
        final FormActivity host = openConversation();
        // 107 379 B / 1024 ≈ 104.9, shown rounded as "105 KB".
        View row = agentImage(host, "hub.jpg", "hub.jpg", new byte[107_379]);
        assertTrue(shows(row, R.id.download_button) && shows(row, R.id.attachment_file_size));
        assertEquals("105 KB", ((TextView) row.findViewById(R.id.attachment_file_size)).getText().toString());
        final List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        final ImageAttachmentMessage message = (ImageAttachmentMessage) shown.get(shown.size() - 1);

        row.findViewById(R.id.download_button).performClick();
        final RecyclerView list = host.findViewById(R.id.hs__messagesList);
        until(() -> {
            View downloading = row(list, shown.size() - 1);
            return shows(downloading, R.id.download_attachment_progressbar) && shows(downloading, R.id.attachment_file_size)
                    && ((TextView) downloading.findViewById(R.id.attachment_file_size)).getText().toString().matches("\\d+ KB/105 KB");
        });
        until(() -> message.downloadState == ImageAttachmentMessage.DownloadState.IMAGE_DOWNLOADED);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void agentsImageIsDownloadedShowingItsProgressThenShownAndATapOpensItWithItsServedType() throws Exception {
        byte[] image = png();
        forgetFileProviderRoots();
        existingConversation();
        final FormActivity host = openConversation();
        View row = agentImage(host, "hub.png", "hub.png", image);
        assertEquals(image.length + " B", ((TextView) row.findViewById(R.id.attachment_file_size)).getText().toString());
        final List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        final ImageAttachmentMessage message = (ImageAttachmentMessage) shown.get(shown.size() - 1);
        final List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        // States are recorded on each change. The list is written from the download's thread,
        // hence a copy-on-write list.
        message.addObserver((changed, arg) -> states.add(message.downloadState + " " + message.getDownloadingFileSize()));

        row.findViewById(R.id.download_button).performClick();
        until(() -> message.downloadState == ImageAttachmentMessage.DownloadState.IMAGE_DOWNLOADED);
        // The small file arrives at once, so the first state already has all its bytes.
        assertEquals("IMAGE_DOWNLOADING " + image.length + " B/" + image.length + " B", states.get(0));
        final RecyclerView list = host.findViewById(R.id.hs__messagesList);
        until(() -> ((ImageView) row(list, shown.size() - 1).findViewById(R.id.admin_attachment_imageview)).getDrawable() instanceof BitmapDrawable);
        // Looked up again, because the row may have been rebound since.
        row = row(list, shown.size() - 1);
        assertEquals(View.GONE, row.findViewById(R.id.download_progressbar_container).getVisibility());

        row.findViewById(R.id.admin_attachment_imageview).performClick();
        Intent viewer = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/png", viewer.getType());
        assertTrue(viewer.getData().toString().matches("content://com.lorvelio.android.monitor1.fileprovider/support/[^/]+/hub.png"));
        forgetFileProviderRoots();
    }

    @Test
    public void agentsTwoImagesOfOneNameFromTwoUrlsKeepTheirOwnFilesAndATapOnTheFirstOpensItsOwnBytes() throws Exception {
        byte[] first = png(8);
        forgetFileProviderRoots();
        existingConversation();
        final FormActivity host = openConversation();
        final List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        agentImage(host, "1/router-back.png", "router-back.png", first).findViewById(R.id.download_button).performClick();
        final ImageAttachmentMessage one = (ImageAttachmentMessage) shown.get(shown.size() - 1);
        until(() -> one.downloadState == ImageAttachmentMessage.DownloadState.IMAGE_DOWNLOADED);
        // Same file name from another URL: it must not overwrite the first download.
        agentImage(host, "2/router-back.png", "router-back.png", png(16)).findViewById(R.id.download_button).performClick();
        final ImageAttachmentMessage two = (ImageAttachmentMessage) shown.get(shown.size() - 1);
        until(() -> two.downloadState == ImageAttachmentMessage.DownloadState.IMAGE_DOWNLOADED);

        row(host.findViewById(R.id.hs__messagesList), shown.indexOf(one)).findViewById(R.id.admin_attachment_imageview).performClick();
        Intent viewer = shadowOf(host).getNextStartedActivity();
        assertEquals("router-back.png", viewer.getData().getLastPathSegment());
        // The first image opens with its own bytes, not the 16 px image saved under the same name.
        assertArrayEquals(first, opened(host, viewer));
        forgetFileProviderRoots();
    }

    /** The bytes the viewer the screen started reads from its content URI. */
    private static byte[] opened(Activity host, Intent viewer) throws Exception {
        try (java.io.InputStream in = host.getContentResolver().openInputStream(viewer.getData())) {
            return in.readAllBytes();
        }
    }

    @Test
    public void ownImageSentInTheConversationOpensInAViewerWithItsTypeWhenTapped() throws Exception {
        byte[] image = png();
        forgetFileProviderRoots();
        existingConversation();
        FormActivity host = openConversation();
        attach(host, image);
        host.findViewById(R.id.hs__send_screenshot).performClick();
        settle();

        List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        row(host.findViewById(R.id.hs__messagesList), shown.size() - 1).findViewById(R.id.user_attachment_imageview).performClick();
        Intent viewer = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/png", viewer.getType());
        String saved = ((ScreenshotAttachmentMessage) shown.get(shown.size() - 1)).filePath;
        // The URI names the saved file under the attachments root.
        assertEquals("content://com.lorvelio.android.monitor1.fileprovider/attachments/" + new File(saved).getName(), viewer.getData().toString());
        assertArrayEquals(image, Files.readAllBytes(new File(saved).toPath()));
        forgetFileProviderRoots();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarsOfTwoAgentsAreDownloadedIntoTheAppAndShowAnAgentTheServerHasNoAvatarForKeepsTheDefault() throws Exception {
        server.putAttachment("avatar-a1", "image/png", png());
        server.putAttachment("avatar-a2", "image/png", png());
        existingConversation();
        final FormActivity host = openConversation();
        final List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        until(() -> server.connectedSockets() == 1);

        String[] agents = {"a1", "a2", "a3"};
        for (int i = 0; i < agents.length; i++) {
            // One minute apart, oldest first: agent i is (3 − i) minutes ago.
            server.push("{\"type\":\"new_message\",\"message\":{\"id\":\"m" + i + "\",\"type\":\"admin_text\",\"body\":\"Hello from "
                    + agents[i] + "\",\"created_at\":\"" + new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(
                    new java.util.Date(System.currentTimeMillis() - 60000L * (agents.length - i))) + "\",\"author\":{\"id\":\""
                    + agents[i] + "\",\"name\":\"Agent " + agents[i] + "\",\"role\":\"agent\"}}}");
        }
        // The server has no avatar for a3, so its download fails. The wait also covers both
        // bitmaps shown.
        until(() -> shown.size() >= agents.length && shown.get(shown.size() - 1).getAvatarState() == Message.AvatarState.AVATAR_IMAGE_DOWNLOAD_FAILED
                && avatar(host, "a1") instanceof BitmapDrawable && avatar(host, "a2") instanceof BitmapDrawable);

        assertFalse(avatar(host, "a3") instanceof BitmapDrawable);
        // Downloaded avatars are kept in the app's cache directory.
        assertTrue(shown.get(shown.size() - 2).getAvatarUrl().startsWith(host.getCacheDir().getPath()));
        // No file named after the agent is left in the working directory.
        assertFalse(new File("Agent a1").exists());
    }

    /** The avatar shown in the row of the agent's message. */
    private static android.graphics.drawable.Drawable avatar(FormActivity host, String agent) {
        List<Message> shown = ((ChatFragment) shown(host)).presenter.messages;
        for (int i = 0; i < shown.size(); i++) {
            if (("Hello from " + agent).equals(shown.get(i).body)) {
                return ((ImageView) row(host.findViewById(R.id.hs__messagesList), i).findViewById(R.id.avatar_image_view)).getDrawable();
            }
        }
        return null;
    }

    @Test
    public void contactUsAlwaysOfTheSupportCallShowsInTheFaqSearchFooterThoughInAppConversationsAreOff() throws Exception {
        // Turns in-app conversations off before support opens.
        SdkCore.getInstance().getKeyValueStore().putBoolean("disableInAppConversation", true);
        server.faqs.add("privacy-policy", "Privacy", "faq-1", "What do you store?", "Only your devices' readings.");
        HelpShiftLauncher.INSTANCE.launchScreen(app);
        // Takes the activity that the launch call started, so it is not mistaken for the FAQ
        // screen.
        shadowOf(app).getNextStartedActivity();
        FormActivity host = openFaqSection();

        ((EditText) host.findViewById(R.id.hs__faq_search)).setText("firmware");
        // "firmware" matches no question, so row 0 is the footer.
        View footer = row((RecyclerView) host.findViewById(R.id.hs__faq_list), 0);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.contact_us_view).getVisibility());
    }

    @Test
    public void replySentKeepsTheServersAuthorAfterARestart() throws Exception {
        existingConversation();
        FormActivity host = openConversation();
        sendReply(host);

        screens.restart();
        List<Message> shown = ((ChatFragment) shown(openConversation())).presenter.messages;
        assertEquals("The alarm beeps twice", shown.get(shown.size() - 1).body);
        // After the restart, the author is the one the server returned for the reply.
        assertEquals("user-1", shown.get(shown.size() - 1).author.id);
    }

    @Test
    public void newConversationFormShowsNeitherTheNameNorTheEmailFieldNorTheirLabels() throws Exception {
        FormActivity host = openConversation();
        assertEquals(View.GONE, host.findViewById(R.id.hs__usernameWrapper).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.hs__emailWrapper).getVisibility());
    }
}
