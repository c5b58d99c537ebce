/*
 * Declares the callbacks a smart-intent bottom sheet view raises to its controller: showing the
 * sheet at a peek height, sheet expand and collapse, intent selections, query edits, send and hide
 * requests.
 */
package quarato.view;

import android.view.View;

import intents.LeafIntent;
import intents.RootIntent;
import intents.SearchIntent;

public interface QuaraToActions {
    void showSheet(View root, int peekHeight);

    void onSendRequested();

    void onExpandRequested();

    void onSearchIntentSelected(SearchIntent searchIntent);

    void onLeafIntentSelected(LeafIntent leafIntent);

    void onRootIntentSelected(RootIntent rootIntent);

    void onSheetCollapsed();

    void onSheetExpanded();

    void onHideRequested();

    void onQueryChanged(CharSequence query);
}
