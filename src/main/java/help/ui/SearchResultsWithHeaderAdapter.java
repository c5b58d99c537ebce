/*
 * Lists FAQ search results between a header row at position 0 and a footer row at the last
 * position, and highlights search terms in each title. Positions 1 through the result count map to
 * results at position minus one, so with three results the count is five, the results sit at
 * positions 1 to 3 and the footer at 4. getItemViewType gives 1 for the header, 2 for the footer
 * and 3 for results. onCreateViewHolder builds the matching holder, and onBindViewHolder
 * dispatches on the holder's class, which leaves the header with nothing to bind. The footer's
 * send-anyway button shows only when contact-us is enabled for the search footer.
 */
package help.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import text.TextNormalizer;

import util.DrawableTintUtils;

import java.util.ArrayList;
import java.util.List;

import app.res.Attr;
import app.res.IdRes;
import app.res.LayoutRes;

import support.FaqResult;
import support.ContactUsVisibility;

public class SearchResultsWithHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<FaqResult> results;
    public View.OnClickListener onItemClickListener;
    public View.OnClickListener onFooterClickListener;

    public SearchResultsWithHeaderAdapter(final List<FaqResult> results, View.OnClickListener onItemClickListener, View.OnClickListener onFooterClickListener) {
        this.results = results;
        this.onItemClickListener = onItemClickListener;
        this.onFooterClickListener = onFooterClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatching on the holder's class means a HeaderHolder matches neither branch and keeps
        // its inflated content.
        if (holder instanceof FooterHolder) {
            bindFooter((FooterHolder) holder);
        } else if (holder instanceof ItemHolder) {
            bindResult((ItemHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            TextView headerView =
                    (TextView) LayoutInflater.from(parent.getContext())
                            .inflate(LayoutRes.hs__search_result_header, parent, false);
            return new HeaderHolder(headerView);
        } else if (viewType == 2) {
            LinearLayout footer =
                    (LinearLayout) LayoutInflater.from(parent.getContext())
                            .inflate(LayoutRes.hs__search_result_footer, parent, false);
            return new FooterHolder(footer);
        }
        TextView textView =
                (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.hs_simple_recycler_view_item, parent, false);
        return new ItemHolder(textView);
    }

    public final void bindFooter(FooterHolder holder) {
        if (ContactUsVisibility.isEnabled(ContactUsVisibility.Location.SEARCH_FOOTER)) {
            holder.container.setVisibility(View.VISIBLE);
            // Every bind hands the footer button the same shared footer listener.
            holder.sendAnywayButton.setOnClickListener(onFooterClickListener);
        } else {
            holder.container.setVisibility(View.GONE);
        }
    }

    public final void bindResult(ItemHolder holder, int position) {
        // Header is the first item in the list
        final int indexInResults = position - 1;
        // Position 1 is the first result, at index 0.
        FaqResult result = results.get(indexInResults);
        List<String> highlights = result.searchTerms;

        String text = result.title;
        if (highlights != null && highlights.size() > 0) {
            int highlightColor = DrawableTintUtils.getThemeColor(holder.textView.getContext(), Attr.hs__searchHighlightColor);
            Spannable spannable = new SpannableString(text);

            String transformedText = TextNormalizer.normalize(text);

            // When normalization leaves the title unchanged, match positions in the lowercased
            // title are used directly as span bounds.
            if (text.equals(transformedText)) {
                // Text is unchanged by normalization, so search it directly
                String lowerText = text.toLowerCase();
                for (String query : highlights) {
                    query = query.toLowerCase();
                    // Terms shorter than three characters are never highlighted.
                    if (query.length() < 3) {
                        continue;
                    }
                    int startIndex = TextUtils.indexOf(lowerText, query, 0);
                    while (startIndex >= 0) {
                        spannable.setSpan(new BackgroundColorSpan(highlightColor), startIndex, startIndex + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The search resumes after the end of each match, so matches never
                        // overlap: in "aaaa" the term "aaa" gets one span, from 0 to 3.
                        startIndex = TextUtils.indexOf(lowerText, query, startIndex + query.length());
                    }
                }
            } else {
                // Map each normalized char to its index in the original text and
                // perform search on the normalized text.
                int len = text.length();
                List<Integer> normalizedToStringIndexMapping = new ArrayList<>();
                StringBuilder b = new StringBuilder();
                // Each title character is normalized on its own, and the source index is recorded
                // once for every character it produces. If the character at index 2 yields two
                // characters, normalized positions 2 and 3 both map back to 2.
                for (int i = 0; i < len; i++) {
                    String normalized = TextNormalizer.normalize(""+text.charAt(i));
                    for (int k = 0; k < normalized.length(); k++) {
                        b.append(normalized.charAt(k));
                        normalizedToStringIndexMapping.add(i);
                    }
                }
                String lowerText = b.toString().toLowerCase();
                for (String query : highlights) {
                    query = query.toLowerCase();
                    if (query.length() < 3) {
                        continue;
                    }
                    int startIndex = TextUtils.indexOf(lowerText, query, 0);
                    while (startIndex >= 0) {
                        int stringStartIndex = normalizedToStringIndexMapping.get(startIndex);
                        // The end is the source index of the last matched character plus one, so a
                        // match ending inside one character's expansion still covers that whole
                        // character.
                        int stringEndIndex = normalizedToStringIndexMapping.get(startIndex + query.length() - 1) + 1;
                        spannable.setSpan(new BackgroundColorSpan(highlightColor), stringStartIndex, stringEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        startIndex = TextUtils.indexOf(lowerText, query, startIndex + query.length());
                    }
                }
            }
            holder.textView.setText(spannable);
        } else {
            holder.textView.setText(text);
        }
        holder.textView.setOnClickListener(onItemClickListener);
        holder.textView.setTag(result.id);
    }

    /**
     * Scans the results in order and returns the first whose id equals the given id, or null if
     * none does or the list is null.
     */
    public FaqResult findResultById(String id) {
        if (results != null) {
            for (FaqResult result : results) {
                if (result.id.equals(id)) {
                    return result;
                }
            }
        }

        return null;
    }

    public final boolean isFooterPosition(int position) {
        // With an empty list the count is 2, so position 1 is the footer and no result is ever
        // bound.
        return position == getItemCount() - 1;
    }

    @Override
    public int getItemCount() {
        // Header and footer at the beginning and end of the list
        return results.size() + 2;
    }

    @Override
    public long getItemId(int position) {
        // The header and footer get the fixed ids 1 and 2.
        if (position == 0) {
            return 1;
        } else if (isFooterPosition(position)) {
            return 2;
        }
        // Result ids are parsed as decimal numbers, and a non-numeric id makes Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf(results.get(position - 1).id);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // Header
            return 1;
        } else if (isFooterPosition(position)) {
            return 2;
        } else {
            // onCreateViewHolder treats every type other than 1 and 2 as a result row.
            return 3;
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ItemHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }

    public static class FooterHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public Button sendAnywayButton;

        public FooterHolder(LinearLayout footer) {
            super(footer);
            // The container is the whole footer layout, so hiding it also hides the button.
            container = footer;
            sendAnywayButton = footer.findViewById(IdRes.send_anyway_button);
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        /**
         * The header's content comes entirely from its layout, so the holder keeps no view
         * references.
         */
        public HeaderHolder(TextView itemView) {
            super(itemView);
        }
    }
}
