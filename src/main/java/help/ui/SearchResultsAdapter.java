/*
 * Lists FAQ search results as text rows followed by one footer row, and highlights the search
 * terms inside each title. The footer is always the last position, so getItemCount,
 * isFooterPosition, getItemViewType and getItemId must agree on it, and onCreateViewHolder and
 * onBindViewHolder pick a footer or result holder from that. When contact-us is enabled for the
 * search footer, the footer offers a report button, and its hint names the query if the list is
 * empty. When it is disabled, a no-FAQs view shows instead, and only if the list is empty. Result
 * rows carry the FAQ id in their tag for the shared item click listener.
 */
package help.ui;

import android.content.Context;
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
import java.util.regex.Matcher;

import app.res.Attr;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import support.FaqResult;
import support.ContactUsVisibility;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final String query;
    /**
     * This is the view type for result rows; the footer uses 0, and onCreateViewHolder treats any
     * type other than 0 as a result row.
     */
    public final int resultViewType = 1;
    public List<FaqResult> results;
    public View.OnClickListener onItemClickListener;
    public View.OnClickListener onFooterClickListener;

    public SearchResultsAdapter(
            String query,
            List<FaqResult> results,
            View.OnClickListener onItemClickListener,
            View.OnClickListener onFooterClickListener) {
        this.query = query;
        this.results = results;
        this.onItemClickListener = onItemClickListener;
        this.onFooterClickListener = onFooterClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's kind is chosen here from the position, so this test must match
        // getItemViewType, or the cast fails.
        if (isFooterPosition(position)) {
            bindFooter((FooterHolder) holder);
        } else {
            bindResult((ItemHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            LinearLayout footer =
                    (LinearLayout) LayoutInflater.from(parent.getContext())
                            .inflate(LayoutRes.hs__search_list_footer, parent, false);
            return new FooterHolder(footer);
        }
        TextView textView =
                (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.hs_simple_recycler_view_item, parent, false);
        return new ItemHolder(textView);
    }

    public final void bindFooter(FooterHolder holder) {
        Context context = holder.reportButton.getContext();
        String footerStr = context.getResources().getString(StringRes.hs__search_footer);
        String noResultsText = context.getResources().getString(StringRes.hs__no_search_results_message);
        if (ContactUsVisibility.isEnabled(ContactUsVisibility.Location.SEARCH_FOOTER)) {
            // A count of 1 means the results list is empty and only the footer is shown.
            if (getItemCount() == 1) {
                // Replaces the first "query" in the message with the query in quotes, so for the
                // query abc that spot reads " "abc"". quoteReplacement stops a $ or backslash in
                // the query from being read as a group reference.
                footerStr = noResultsText.replaceFirst("query", Matcher.quoteReplacement(" \"" + query + "\""));
                holder.hintText.setText(footerStr);
                // With no results above the footer, there is nothing for the divider to separate.
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
                holder.hintText.setText(footerStr);
            }
            holder.container.setVisibility(View.VISIBLE);
            holder.noFaqsView.setVisibility(View.GONE);
            holder.reportButton.setOnClickListener(onFooterClickListener);
        } else {
            holder.container.setVisibility(View.GONE);
            if (getItemCount() == 1) {
                holder.noFaqsView.setVisibility(View.VISIBLE);
            } else {
                holder.noFaqsView.setVisibility(View.GONE);
            }
        }
    }

    public final void bindResult(ItemHolder holder, int position) {
        FaqResult result = results.get(position);
        List<String> highlights = result.searchTerms;

        String text = result.title;
        // Titles are highlighted only when the result carries search terms; otherwise the plain
        // title is shown.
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
                List<Integer> normalizedToStringIndexMapping = new ArrayList<>();
                StringBuilder b = new StringBuilder();
                // Each title character is normalized on its own. For every character this
                // produces, the index of its source character is recorded, so the mapping list is
                // as long as the normalized text. If the character at index 2 normalizes to two
                // characters, normalized positions 2 and 3 both map to 2.
                for (int i = 0; i < text.length(); i++) {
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
                        // match that ends partway through one character's expansion still covers
                        // that whole source character.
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
        return position == getItemCount() - 1;
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so an empty result list still shows one row.
        return results.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        if (isFooterPosition(position)) {
            return 0;
        }
        // Result ids are parsed as decimal numbers, and a non-numeric id makes Long.valueOf throw
        // NumberFormatException; the footer always has id 0.
        return Long.valueOf(results.get(position).id);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 for the footer matches the branch in onCreateViewHolder that inflates the footer
        // layout.
        if (isFooterPosition(position)) {
            return 0;
        }
        return resultViewType;
    }

    public int getResultViewType() {
        return resultViewType;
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
        public TextView hintText;

        public Button reportButton;
        public TextView noFaqsView;
        public View divider;

        public FooterHolder(LinearLayout footer) {
            super(footer);
            // The footer layout must contain all five of these views, because bindFooter uses each
            // of them without a null check.
            container = footer.findViewById(IdRes.contact_us_view);
            hintText = footer.findViewById(IdRes.contact_us_hint_text);
            reportButton = footer.findViewById(IdRes.report_issue);
            noFaqsView = footer.findViewById(IdRes.no_faqs_view);
            divider = footer.findViewById(IdRes.search_list_footer_divider);
        }
    }
}
