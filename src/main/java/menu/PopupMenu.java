package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

/**
 * A popup list of options under an anchor; each option id is the string resource of its title.
 */
public class PopupMenu {
    public interface PopupMenuListener {
        void onOptionClicked(int optionId);
    }

    private final Context context;
    private PopupMenuListener listener;
    private android.widget.PopupMenu popup;

    public PopupMenu(Context context) {
        this.context = context;
    }

    public void setListener(PopupMenuListener listener) {
        this.listener = listener;
    }

    public void show(View anchor, List<Integer> options) {
        // Each show builds a new popup, so dismiss reaches only the last one shown.
        popup = new android.widget.PopupMenu(context, anchor);
        for (Integer option : options) {
            // The string resource is both item id and title, with order 0 for all, so items keep
            // list order.
            popup.getMenu().add(0, option, 0, option);
        }
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The listener is read at click time, so one set after show is still told.
                if (listener != null) {
                    listener.onOptionClicked(item.getItemId());
                }
                // Returns true, so the click counts as handled even without a listener.
                return true;
            }
        });
        popup.show();
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }
}
