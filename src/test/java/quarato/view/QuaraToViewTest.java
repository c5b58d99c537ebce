package quarato.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvelio.android.monitor1.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import intents.ExpandedStatus;
import intents.LeafIntent;
import intents.RootIntent;
import intents.SearchIntent;
import intents.Section;
import intents.SmartIntent;

@RunWith(RobolectricTestRunner.class)
public class QuaraToViewTest {
    private final List<String> picked = new ArrayList<>();
    private Activity activity;

    private final QuaraToActions actions = new QuaraToActions() {
        @Override public void setPeekHeight(View inputView, int peekHeight) {
            activity.addContentView(inputView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        @Override public void onCollapseRequested() { }
        @Override public void onExpandRequested() { }
        @Override public void onSearchIntentSelected(SearchIntent searchIntent) { picked.add("search " + searchIntent.label); }
        @Override public void onLeafIntentSelected(LeafIntent leafIntent) { picked.add("leaf " + leafIntent.label); }
        @Override public void onRootIntentSelected(RootIntent rootIntent) { picked.add("root " + rootIntent.label); }
        @Override public void onBackPressed() { }
        @Override public void onShowSearch() { }
        @Override public void onHideRequested() { }
        @Override public void onQueryChanged(CharSequence query) { }
    };

    private static TextView row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position).findViewById(R.id.hs__smart_intent_text_View);
    }

    @Test
    public void topicOpensItsQuestionsAndAPickedQuestionIsReported() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.HelpshiftTheme);
        LeafIntent reset = new LeafIntent("How do I reset my sensor?");
        RootIntent sensors = new RootIntent("Sensors", Arrays.<SmartIntent>asList(reset));
        QuaraToView view = new QuaraToView(activity, actions, false);

        view.showSmartIntents(new Section("What do you need help with?", "Search", Arrays.<SmartIntent>asList(sensors), true));
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.hs__si_intents_recycler_view);
        assertEquals("Sensors", row(list, 0).getText().toString());
        list.getChildAt(0).performClick();

        view.setQuaraToState(new ExpandedStatus("Sensors", "Search", true, sensors.leaves));
        ShadowLooper.idleMainLooper();
        assertEquals("How do I reset my sensor?", row(list, 0).getText().toString());
        list.getChildAt(0).performClick();

        assertEquals(Arrays.asList("root Sensors", "leaf How do I reset my sensor?"), picked);
        assertTrue(view.isNotRootState());
    }
}
