package dynamicform;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.messaging.Conversation;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.SdkCore;
import conversation.ChatFragment;
import conversation.UserSetupFragment;
import conversation.NewConversationFragment;
import csat.CsatState;
import form.FormListener;
import rules.ConversationRules;

/**
 * The host of the support screens: the conversation (or the new-conversation form when the user
 * has none, or its newest is resolved and rated) after the user set-up screen, an FAQ section or one
 * FAQ, as the extra "screen" says.
 */
public class FormActivity extends AppCompatActivity implements FormListener {
    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_ID = "id";
    public static final String SCREEN_CONVERSATION = "conversation";
    public static final String SCREEN_FAQ_SECTION = "faq_section";
    public static final String SCREEN_SINGLE_FAQ = "single_faq";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.hs__form_activity);
        // Only on first creation: after re-creation, the fragment manager restores the screen, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            String screen = getIntent().getStringExtra(EXTRA_SCREEN);
            String id = getIntent().getStringExtra(EXTRA_ID);
            // EXTRA_ID is read only by the FAQ screens. A missing or unknown screen value opens
            // the user set-up screen.
            if (SCREEN_FAQ_SECTION.equals(screen)) {
                show(help.ui.FaqFragment.newSection(id));
            } else if (SCREEN_SINGLE_FAQ.equals(screen)) {
                show(help.ui.FaqFragment.newQuestion(id));
            } else {
                // The user set-up screen opens the conversation once the user is identified.
                show(UserSetupFragment.newInstance());
            }
        }
    }

    public FormListener getFormListener() {
        return this;
    }

    /** Shows the screen; back returns from it to a screen that allows back navigation. */
    public void show(Fragment fragment) {
        // Read before the replace, since the back entry depends on the screen being left, not the
        // one shown.
        Fragment current = getSupportFragmentManager().findFragmentById(IdRes.hs__fragment_container);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(IdRes.hs__fragment_container, fragment);
        // Only a BaseFragment can ask for a back entry; any other screen is replaced without one.
        if (current instanceof BaseFragment && ((BaseFragment) current).allowBackNavigation()) {
            transaction.addToBackStack(null);
        }
        // Applied asynchronously. Committing after the state is saved throws
        // IllegalStateException.
        transaction.commit();
    }

    @Override
    public void openConversation() {
        // getCurrentTask may create and store an anonymous user if none exists yet.
        Conversation newest = SdkCore.getInstance().component.component.getTaskManager().getCurrentTask().getNewestConversation();
        // Once resolved and rated, a conversation is over: the user starts a new one.
        boolean hasConversation = newest != null
                && !(ConversationRules.isResolvedState(newest.resolution) && newest.state != CsatState.NONE);
        show(hasConversation ? new ChatFragment() : new NewConversationFragment());
    }

    @Override
    public void release() {
        // Closes the host and all its screens.
        finish();
    }
}
