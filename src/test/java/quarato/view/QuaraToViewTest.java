package quarato.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvelio.android.monitor1.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res.SdkInstall;
import core.TaskRunner;
import dynamicform.FormActivity;
import supportchat.SupportServer;
import testsupport.SupportScreen;

/** The smart-intent sheet as the app's conversation presenter drives it, on a new conversation opened by Flutter's support call. */
@RunWith(RobolectricTestRunner.class)
public class QuaraToViewTest {
    private SupportServer server;
    private TaskRunner sdk;
    private FormActivity host;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = new SupportServer(SdkInstall.APP_ID, "key-1");
        // One topic, "Sensors", with two questions. The list shows topics first, and clicking a
        // topic replaces them with its questions.
        server.setSmartIntents("What do you need help with?", "Search", Collections.singletonMap("Sensors",
                Arrays.asList("How do I reset my sensor?", "Why does my sensor beep?")));
        SupportScreen screens = new SupportScreen(server);
        sdk = screens.core();
        host = screens.openSupport();
        // Lets the worker and then the main thread finish opening the conversation, so the sheet's
        // views exist before they are looked up.
        screens.settle();
        list = host.findViewById(R.id.hs__si_intents_recycler_view);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static TextView row(RecyclerView list, int position) {
        SupportScreen.layout(list);
        // The RecyclerView has no children until it is laid out, so getChildAt would return null
        // without the layout.
        return list.getChildAt(position).findViewById(R.id.hs__smart_intent_text_View);
    }

    private String firstMessageOnServer() {
        // The first message of the current task's newest conversation, as the server stored it.
        return server.conversations.open(sdk.getTaskManager().getCurrentTask().getNewestConversation().tag).messages.get(0).get("body");
    }

    @Test
    public void topicOpensItsQuestionsAndThePickedQuestionIsTheFirstMessage() throws Exception {
        assertEquals("Sensors", row(list, 0).getText().toString());
        list.getChildAt(0).performClick();

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("How do I reset my sensor?", row(list, 0).getText().toString());
        list.getChildAt(0).performClick();
        // The click hands the send to the worker, and settle runs it before the server is read.
        SdkInstall.settle(sdk);

        assertEquals("How do I reset my sensor?", firstMessageOnServer());
        // Once a question is picked the sheet is gone, so its list is no longer in the view tree.
        assertEquals(null, host.findViewById(R.id.hs__si_intents_recycler_view));
    }

    @Test
    public void emptySendShowsTheInputErrorBackLeavesTheSearchAndAPickedHitSendsItsQuestion() throws Exception {
        EditText input = host.findViewById(R.id.hs__si_edit_text_view);
        // Sending with an empty input is refused and shows the error line.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(View.VISIBLE, host.findViewById(R.id.hs__si_error_reply_text_view).getVisibility());

        input.setText("beep");
        // Typing hides the error again.
        assertEquals(View.GONE, host.findViewById(R.id.hs__si_error_reply_text_view).getVisibility());
        // Collapsing leaves the search and brings the topics back.
        host.findViewById(R.id.hs__si_header_collapse_button).performClick();
        assertEquals("Sensors", row(list, 0).getText().toString());

        // Searching "beep" again puts the question containing "beep" first.
        input.setText("beep");
        // The rows changed, so the list is laid out again before its child is clicked.
        SupportScreen.layout(list);
        list.getChildAt(0).performClick();
        SdkInstall.settle(sdk);

        assertEquals("Why does my sensor beep?", firstMessageOnServer());
    }
}
