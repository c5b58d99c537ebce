/*
 * Feeds a RecyclerView from a list of SmartIntent items and picks a row layout and holder class
 * from each item's type. getItemViewType returns the IntentType ordinal, and onCreateViewHolder
 * maps that ordinal back to the root, leaf or search layout, so the two must stay in step. Every
 * holder binds the label, an accessibility description and a click handler that passes the item to
 * the one IntentClickListener given at construction. The subclasses add a title or a
 * direction-aware arrow on top of that base binding.
 */
package quarato.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import util.DrawableTintUtils;
import util.ViewUtils;

import java.util.List;

import intents.IntentType;
import intents.SearchIntent;
import intents.SmartIntent;

public class QuaraToAdapter extends RecyclerView.Adapter<QuaraToAdapter.IntentViewHolder> {
    /**
     * setItems clears and refills this same list object. The list passed to the constructor must
     * therefore be mutable, and it is changed by later updates.
     */
    private List<SmartIntent> items;
    private IntentClickListener clickListener;

    public interface IntentClickListener {
        void onIntentClick(SmartIntent item);
    }

    public QuaraToAdapter(List<SmartIntent> items, IntentClickListener listener) {
        this.items = items;
        clickListener = listener;
    }

    public SmartIntent getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(IntentViewHolder holder, int position) {
        holder.bind(getItem(position), clickListener);
    }

    @Override
    public IntentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view;
        if (viewType == IntentType.ROOT_INTENT.ordinal()) {
            view = inflater.inflate(LayoutRes.hs__list_item_smart_intent, viewGroup, false);
            return new RootIntentViewHolder(view);
        } else if (viewType == IntentType.LEAF_INTENT.ordinal()) {
            view = inflater.inflate(LayoutRes.hs__list_item_leaf_intent, viewGroup, false);
            return new IntentViewHolder(view);
        } else if (viewType == IntentType.SEARCH_INTENT.ordinal()) {
            view = inflater.inflate(LayoutRes.hs__list_item_search_intent, viewGroup, false);
            return new SearchIntentViewHolder(view);
        }
        // Reached for any view type outside the three ordinals above, for example an IntentType
        // constant that has no branch here.
        throw new IllegalStateException("Unknown smart intent type : " + viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    /**
     * Replaces the whole contents and refreshes every row at once, with no per-item change
     * notifications.
     */
    public void setItems(List<SmartIntent> intents) {
        items.clear();
        items.addAll(intents);
        notifyDataSetChanged();
    }

    public class SearchIntentViewHolder extends IntentViewHolder {
        TextView titleText;

        public SearchIntentViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(IdRes.hs__smart_intent_title_text_View);
        }

        @Override
        public void bind(final SmartIntent quaraTo, final IntentClickListener clickListener) {
            super.bind(quaraTo, clickListener);
            // The cast holds only because getItemViewType routes SEARCH_INTENT items, and no
            // others, to this holder.
            final SearchIntent searchIntent = (SearchIntent) quaraTo;
            titleText.setText(searchIntent.title);
            // Replaces the label-only description set by super.bind. For example, title "Refund"
            // and label "Billing" give "Refund Billing".
            final String contentDescription = searchIntent.title + " " + searchIntent.label;
            itemView.setContentDescription(contentDescription);
        }
    }

    public class RootIntentViewHolder extends IntentViewHolder {
        ImageView nextIcon;

        public RootIntentViewHolder(View itemView) {
            super(itemView);
            nextIcon = itemView.findViewById(IdRes.hs__smart_intent_next_icon_view);
        }

        @Override
        public void bind(final SmartIntent quaraTo, final IntentClickListener clickListener) {
            super.bind(quaraTo, clickListener);
            DrawableTintUtils.tint(nextIcon.getContext(), nextIcon.getDrawable(), android.R.attr.textColorPrimary);

            // In right-to-left layouts the arrow is mirrored around its vertical axis so it points
            // in the reading direction.
            if (ViewUtils.isRtl(itemView)) {
                nextIcon.setRotationY(180);
            }
            // Overrides the plain-label description from super.bind with a string resource that
            // has the label inserted.
            String contentDescription = itemView.getContext().getString(StringRes.hs__si_root_intent_list_item_voice_over, quaraTo.label);
            itemView.setContentDescription(contentDescription);
        }
    }

    public class IntentViewHolder extends RecyclerView.ViewHolder {
        TextView intentText;

        public IntentViewHolder(View itemView) {
            super(itemView);
            intentText = itemView.findViewById(IdRes.hs__smart_intent_text_View);
        }

        public void bind(final SmartIntent quaraTo, final IntentClickListener clickListener) {
            intentText.setText(quaraTo.label);
            // A new listener is set on each bind, so a recycled row always reports the item it was
            // last bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onIntentClick(quaraTo);
                }
            });
            itemView.setContentDescription(quaraTo.label);
        }
    }
}
