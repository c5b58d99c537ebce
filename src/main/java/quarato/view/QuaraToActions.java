package quarato.view;

import android.view.View;

import intents.LeafIntent;
import intents.RootIntent;
import intents.SearchIntent;

/**
 * Callbacks from the smart intent view to whoever drives its state.
 */
public interface QuaraToActions {
    /**
     * Receives the root layout together with the peek height computed for it.
     */
    void setPeekHeight(View inputView, int peekHeight);

    void onCollapseRequested();

    void onExpandRequested();

    void onSearchIntentSelected(SearchIntent searchIntent);

    void onLeafIntentSelected(LeafIntent leafIntent);

    void onRootIntentSelected(RootIntent rootIntent);

    void onBackPressed();

    void onShowSearch();

    void onHideRequested();

    void onQueryChanged(CharSequence query);
}
