package help.ui;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.FaqResult;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsAdapterTest {
    /**
     * Binds the row at that position and returns the text under its first BackgroundColorSpan; a
     * row with no highlight makes the [0] throw ArrayIndexOutOfBoundsException.
     */
    private static String highlighted(SearchResultsAdapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()),
                adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        Spanned text = (Spanned) ((TextView) holder.itemView).getText();
        BackgroundColorSpan span = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    @Test
    public void searchTermIsHighlightedWhateverItsCaseAndTheTitlesAccents() {
        // The term is lower case while both titles hold "WiFi", and the second title starts with
        // an accented letter, so the match must ignore case and still land on the right offsets.
        SearchResultsAdapter adapter = new SearchResultsAdapter("wifi", Arrays.asList(
                new FaqResult("1", "Reset the WiFi sensor", Collections.singletonList("WiFi")),
                new FaqResult("2", "Réseau WiFi perdu", Collections.singletonList("WIFI"))), null, null);

        assertEquals("WiFi", highlighted(adapter, 0));
        assertEquals("WiFi", highlighted(adapter, 1));
        // Position 2 is past both results, and the adapter reports view type 0 there.
        assertEquals(0, adapter.getItemViewType(2));
    }
}
