/*
 * Builds and drives a bottom-sheet picker of smart intents with a search field. A controller
 * updates it through setQuaraToState and the other setters, and it reports user input back through
 * QuaraToActions. showSmartIntents must run first: it inflates the layout, binds every widget
 * field, sets the peek height and sheet callback, and only then sets currentState. The public
 * setters return early while currentState is null, and onDismiss clears it again. Each state type
 * redraws headers, buttons, list contents and sheet expansion, while drag offsets from the sheet
 * callback swap the headers and darken the background.
 */
package quarato.view;

import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.helpshift.support.conversations.smartintent.SmartIntentBottomSheetBehavior;

import app.chat.adapter.EmptyTextWatcher;
import app.feed.ConversationController;
import app.res.AnimRes;
import app.res.Attr;
import app.res.Color;
import app.res.DrawableIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import compat.ContextHelper;

import theme.ResourceHelper;

import graphics.ColorEvaluator;

import util.CollectionUtils;
import util.DisplayUtils;
import util.DrawableTintUtils;
import util.KeyboardHelper;
import util.StringUtils;
import util.ViewAnimationHelper;
import util.ViewUtils;

import java.util.ArrayList;

import intents.ConversationStatus;
import intents.EmptySearchStatus;
import intents.ExpandedStatus;
import intents.LeafIntent;
import intents.RootIntent;
import intents.SearchIntent;
import intents.SearchStatus;
import intents.Section;
import intents.SmartIntent;

public class QuaraToView implements ConversationController, QuaraToAdapter.IntentClickListener {

    private QuaraToActions actions;
    private View scrollableViewContainer;
    private View backgroundDimView;
    private View headerCollapsedContainer;
    private TextView headerCollapsedText;
    private ImageView headerExpandButton;
    private View headerExpandedContainer;
    private View headerExpandedShadow;
    private TextView headerExpandedText;
    private ImageView collapseButton;
    private ImageView crossButton;
    private RecyclerView intentsRecyclerView;
    private TextView errorReplyTextView;
    private EditText editText;
    private ImageButton sendButton;
    private TextView emptyResultView;
    private View collapsedShadow;
    /**
     * When true, the root and expanded states make the sheet non-hideable. Search and empty-search
     * states are non-hideable either way.
     */
    private boolean isLargeScreen;
    private Context context;
    /**
     * Null before showSmartIntents and after onDismiss. hasState checks it so the setters never
     * touch unbound views.
     */
    private ConversationStatus currentState;
    private QuaraToAdapter intentAdapter;
    private Animation slideDownAnimation;
    /**
     * layoutFromRight is applied when the list is first shown and after any intent click.
     * layoutFromLeft is applied just before the back action asks for the expanded state.
     */
    private LayoutAnimationController layoutFromRight;
    private LayoutAnimationController layoutFromLeft;
    private ImageButton clearSearchButton;
    private ImageView searchImage;

    public QuaraToView(Context context, QuaraToActions actions, boolean isLargeScreen) {
        this.context = context;
        this.actions = actions;
        this.isLargeScreen = isLargeScreen;
    }

    /**
     * Used as the collapse button's handler in search state, where that button acts as back. It
     * queues the left-entry list animation and then asks the controller for the expanded state.
     */
    private View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            intentsRecyclerView.setLayoutAnimation(layoutFromLeft);
            actions.onExpandRequested();
        }
    };

    /**
     * Used as the collapse button's handler in expanded state, and reattached there because search
     * state swaps it out.
     */
    private View.OnClickListener collapseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            collapseSheet();
        }
    };

    private int calculatePeekHeight(int itemSize) {
        // 64dp per item plus 112dp, capped at half the screen height
        int peekHeight = (64 * itemSize) + 112;

        // The dp total is converted to pixels here. For example, 3 items give 64 * 3 + 112 =
        // 304dp, which is 608 pixels at a density of 2.
        peekHeight = (int) DrawableTintUtils.dpToPx(context, peekHeight);

        int screenHeight = DisplayUtils.getScreenHeight(context);

        // With a screen height of 1920 the cap is 960, so 608 stands. Twenty items (1392dp, or
        // 2784 pixels at density 2) would be cut to 960.
        return Math.min(peekHeight, screenHeight / 2);
    }

    /**
     * onSlide calls this on every drag event. The early return stops the show and hide animations
     * from restarting once the collapsed header is already in place.
     */
    private void showHeaderCollapsed() {
        if (ViewUtils.isVisible(headerCollapsedContainer) && ViewUtils.isGone(headerExpandedContainer)) {
            return;
        }

        ViewAnimationHelper.showView(headerCollapsedContainer, 0);
        ViewAnimationHelper.hideView(headerExpandedContainer, 0);
    }


    /**
     * Disabling needs three steps: the view's enabled flag, a themed alpha, and the drawable's
     * enabled state.
     */
    private void disableSendButton() {
        sendButton.setEnabled(false);
        int alpha = ResourceHelper.getAttrValue(context, Attr.hs__reply_button_disabled_alpha);
        ResourceHelper.setViewAlpha(sendButton, alpha);
        ResourceHelper.setDrawableEnabled(context, sendButton.getDrawable(), false);
    }

    private void enableSendButton() {
        sendButton.setEnabled(true);
        final int alpha = 255;
        ResourceHelper.setViewAlpha(sendButton, alpha);
        ResourceHelper.setDrawableEnabled(context, sendButton.getDrawable(), true);
    }

    /**
     * The collapse arrow is turned back to angle 0, undoing the 90 or -90 degree turn that search
     * state applies.
     */
    private void showHeaderExpanded() {

        if (ViewUtils.isGone(headerCollapsedContainer) && ViewUtils.isVisible(headerExpandedContainer)) {
            return;
        }

        ViewAnimationHelper.hideView(headerCollapsedContainer, 0);
        ViewAnimationHelper.showView(headerExpandedContainer, 0);
        ViewAnimationHelper.rotateView(collapseButton, 100, 0);

    }


    /**
     * Forwards sheet drags and settled states to this view's private handlers. It is registered
     * once in showSmartIntents.
     */
    private BottomSheetBehavior.BottomSheetCallback createSheetCallback() {

        return new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                QuaraToView.this.onStateChanged(newState);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                QuaraToView.this.onSlide(slideOffset);
            }
        };
    }

    /**
     * The cast requires the container's layout to declare SmartIntentBottomSheetBehavior. The
     * behavior is looked up on each call, which also requires scrollableViewContainer to be bound,
     * so this works only after showSmartIntents.
     */
    public SmartIntentBottomSheetBehavior getBehavior() {
        return ((SmartIntentBottomSheetBehavior) BottomSheetBehavior.from(scrollableViewContainer));
    }

    private void onSlide(float slideOffset) {
        // The collapsed shadow is hidden once the drag passes 0.1 but is not restored here when
        // the offset falls back. showRootIntents shows it again.
        if (slideOffset > 0.1) {
            collapsedShadow.setVisibility(View.INVISIBLE);
        }

        // For example, an offset of 0.2 keeps the collapsed header and 0.5 shows the expanded one.
        // In search state the expanded header is shown with its arrow turned.
        if (slideOffset > 0.3) {
            if (isSearchState()) {
                showHeaderExpandedRotated();
            } else {
                showHeaderExpanded();
            }
        } else {
            showHeaderCollapsed();
        }

        // The dim colour is computed from 0, which is fully transparent, and opaque black using
        // the offset, so the backdrop darkens as the sheet is dragged up.
        backgroundDimView.setBackgroundColor(ColorEvaluator.evaluate(0, android.graphics.Color.BLACK, slideOffset));
    }

    private void onStateChanged(int newState) {
        // Only the settled expanded and collapsed states are passed on; dragging, settling and
        // hidden states are ignored.
        switch (newState) {
            case STATE_EXPANDED:
                actions.onSheetExpanded();
                break;
            case STATE_COLLAPSED:
                actions.onSheetCollapsed();
                break;
        }
    }

    private void hideKeyboard() {
        if (editText != null) {
            KeyboardHelper.hideKeyboard(context, editText);
        }
    }

    private boolean isSearchState() {
        // EmptySearchStatus is a separate type and does not count as search state here.
        return currentState instanceof SearchStatus;
    }

    private void showHeaderExpandedRotated() {

        // If the expanded header is already showing, this returns before rotating, so the rotation
        // set by showSearchIntents stays as it is.
        if (ViewUtils.isGone(headerCollapsedContainer) && ViewUtils.isVisible(headerExpandedContainer)) {
            return;
        }

        ViewAnimationHelper.hideView(headerCollapsedContainer, 0);
        ViewAnimationHelper.showView(headerExpandedContainer, 0);
        ViewAnimationHelper.rotateView(collapseButton, 100, ViewUtils.isRtl(headerExpandedContainer) ? -90 : 90);
    }

    private void collapseSheet() {
        // The header is switched before setState so it matches at once, without waiting for slide
        // callbacks.
        showHeaderCollapsed();
        getBehavior().setState(STATE_COLLAPSED);
    }

    private void expandSheet() {
        showHeaderExpanded();
        getBehavior().setState(STATE_EXPANDED);
    }

    private boolean hasState() {
        return currentState != null;
    }

    /**
     * Gaining focus expands the sheet. Losing focus only hides the keyboard and never collapses
     * the sheet.
     */
    private void setFocusedState(boolean hasFocus) {
        if (hasFocus) {
            getBehavior().setState(STATE_EXPANDED);
        } else {
            hideKeyboard();
        }
    }

    private void setupListeners() {

        editText.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence != null) {
                    actions.onQueryChanged(charSequence);
                }
            }
        });


        // Clicking a field that already has focus fires no focus change, so the click listener
        // expands the sheet as well.
        editText.setClickable(true);
        editText.setFocusable(true);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                setFocusedState(hasFocus);
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocusedState(true);
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action sends the current text again as the query and closes the
                // keyboard. Returning false lets the editor keep its default handling for both
                // actions.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    actions.onSendRequested();
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    actions.onQueryChanged(editText.getText());
                    hideKeyboard();
                }
                return false;
            }
        });

        headerExpandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandSheet();
            }
        });

        collapseButton.setOnClickListener(collapseClickListener);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onSendRequested();
            }
        });

        // The cross button is visible only in empty-search state. It returns to the expanded state
        // and clears the query when the state is searchable.
        crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.onExpandRequested();
                if (currentState.searchable) {
                    editText.setText("");
                }
            }
        });

        headerCollapsedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandSheet();
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentState instanceof EmptySearchStatus) {
                    actions.onExpandRequested();
                }
                // Clearing the text fires the text watcher, which also reports the empty query to
                // actions.
                editText.setText("");
            }
        });
    }

    @Override
    public void setSendButtonState(boolean showSendButton, boolean enabled) {
        if (!hasState()) {
            return;
        }
        // The visible button decides the keyboard action: send when the button shows and search
        // otherwise. This matches the two branches handled in the editor listener.
        if (showSendButton) {
            sendButton.setVisibility(View.VISIBLE);
            editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        } else {
            sendButton.setVisibility(View.GONE);
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        if (enabled) {
            enableSendButton();
        } else {
            disableSendButton();
        }

    }

    @Override
    public void setQuaraToState(ConversationStatus conversationStatus) {
        // The state is stored before the branches run, so a type that matches no branch is still
        // kept as current but redraws nothing.
        currentState = conversationStatus;
        if (conversationStatus instanceof ExpandedStatus) {
            showExpandedIntents((ExpandedStatus) conversationStatus);
        } else if (conversationStatus instanceof Section) {
            showRootIntents((Section) conversationStatus);
        } else if (conversationStatus instanceof SearchStatus) {
            showSearchIntents((SearchStatus) conversationStatus);
        } else if (conversationStatus instanceof EmptySearchStatus) {
            showEmptySearchResult((EmptySearchStatus) conversationStatus);
        }
    }

    @Override
    public void showSmartIntents(Section section) {
        View rootLayout = LayoutInflater.from(context).inflate(LayoutRes.hs__smart_intents_container, null, false);
        scrollableViewContainer = rootLayout.findViewById(IdRes.hs__si_scrollable_view_container);
        backgroundDimView = rootLayout.findViewById(IdRes.hs__si_background_dim_view);

        Animation slideUpAnimation = AnimationUtils.loadAnimation(context, AnimRes.hs__slide_up);
        // The slide-up animation starts on the container before the sheet is handed to
        // actions.showSheet.
        scrollableViewContainer.startAnimation(slideUpAnimation);

        headerCollapsedContainer = rootLayout.findViewById(IdRes.hs__si_header_collapsed_view_container);
        collapsedShadow = rootLayout.findViewById(IdRes.hs__si_collapsed_shadow);
        headerCollapsedText = rootLayout.findViewById(IdRes.hs__si_header_collapsed_text);
        headerExpandButton = rootLayout.findViewById(IdRes.hs__si_header_expand_button);
        headerExpandedContainer = rootLayout.findViewById(IdRes.hs__si_header_expanded_view_container);
        headerExpandedShadow = rootLayout.findViewById(IdRes.hs__si_header_expanded_shadow);
        headerExpandedText = rootLayout.findViewById(IdRes.hs__si_header_expanded_text);
        collapseButton = rootLayout.findViewById(IdRes.hs__si_header_collapse_button);
        crossButton = rootLayout.findViewById(IdRes.hs__si_header_cross_button);
        emptyResultView = rootLayout.findViewById(IdRes.hs__si_empty_search_result_view);
        slideDownAnimation = AnimationUtils.loadAnimation(context, AnimRes.hs__slide_down);
        layoutFromRight = AnimationUtils.loadLayoutAnimation(context, AnimRes.hs__smart_intent_layout_from_right);
        layoutFromLeft = AnimationUtils.loadLayoutAnimation(context, AnimRes.hs__smart_intent_layout_from_left);


        headerCollapsedContainer.setVisibility(View.VISIBLE);
        headerExpandedContainer.setVisibility(View.GONE);

        editText = rootLayout.findViewById(IdRes.hs__si_edit_text_view);
        errorReplyTextView = rootLayout.findViewById(IdRes.hs__si_error_reply_text_view);
        intentsRecyclerView = rootLayout.findViewById(IdRes.hs__si_intents_recycler_view);
        intentsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A copy is passed because setItems clears the adapter's list in place, which would
        // otherwise empty section.items.
        intentAdapter = new QuaraToAdapter(new ArrayList<>(section.items), this);
        intentsRecyclerView.setLayoutAnimation(layoutFromRight);
        intentsRecyclerView.setAdapter(intentAdapter);

        sendButton = rootLayout.findViewById(IdRes.hs__si_send_button_view);
        if (ViewUtils.isRtl(headerExpandedContainer)) {
            //Flipping the send by rotating to 180 degree.
            sendButton.setRotationY(180);
        }

        int sendButtonIconId = ResourceHelper.getAttrResourceId(context, Attr.hs__messageSendIcon);
        // mutate gives this button its own drawable state, so enabling or disabling it does not
        // change other users of the same drawable resource.
        sendButton.setImageDrawable(context.getResources().getDrawable(sendButtonIconId).mutate());
        disableSendButton();

        DrawableTintUtils.setGradient(collapsedShadow, ContextHelper.getColor(context, Color.hs__color_40000000), 0, GradientDrawable.Orientation.BOTTOM_TOP);
        DrawableTintUtils.setGradient(headerExpandedShadow, ContextHelper.getColor(context, Color.hs__color_40000000), 0, GradientDrawable.Orientation.TOP_BOTTOM );

        // The peek height comes from the first section's item count and is not recalculated when
        // later root states arrive.
        int peekHeight = calculatePeekHeight(section.items.size());
        SmartIntentBottomSheetBehavior sheetBehavior = getBehavior();
        sheetBehavior.setPeekHeight(peekHeight);
        sheetBehavior.addBottomSheetCallback(createSheetCallback());

        actions.showSheet(rootLayout, peekHeight);


        // Bound before setupListeners, which attaches a click handler to it.
        clearSearchButton = rootLayout.findViewById(IdRes.hs__si_clear_search_btn);

        showRootIntents(section);
        setupListeners();
        // currentState is set last, so the setters guarded by hasState do nothing until every
        // widget is bound.
        currentState = section;

        // The search icon is shown only for searchable sections; otherwise searchImage stays null.
        if (section.searchable) {
            searchImage = rootLayout.findViewById(IdRes.hs__smart_intent_replyfooter_search_image);
            searchImage.setImageDrawable(context.getResources().getDrawable(DrawableIds.hs__action_search).mutate());
            searchImage.setVisibility(View.VISIBLE);
            DrawableTintUtils.tint(searchImage.getContext(), searchImage.getDrawable(), android.R.attr.textColorPrimary);
        }
    }

    @Override
    public boolean isNotRootState() {
        // Also returns true when currentState is null, because null is not an instance of Section.
        return !(currentState instanceof Section);
    }

    @Override
    public void hideErrorMessage() {
        if (hasState()) {
            errorReplyTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getInputText() {
        if (hasState()) {
            return editText.getText().toString();
        } else {
            // Null means no sheet is shown, which is different from an empty string.
            return null;
        }
    }

    @Override
    public void onIntentClick(SmartIntent quaraTo) {
        if (quaraTo instanceof LeafIntent) {
            actions.onLeafIntentSelected((LeafIntent) quaraTo);
        } else if (quaraTo instanceof RootIntent) {
            actions.onRootIntentSelected((RootIntent) quaraTo);
        } else if (quaraTo instanceof SearchIntent) {
            actions.onSearchIntentSelected((SearchIntent) quaraTo);
        }

        // Whatever state the selection leads to, the next list refresh slides in from the right.
        intentsRecyclerView.setLayoutAnimation(layoutFromRight);
    }

    @Override
    public void onDismiss(boolean animate) {
        // currentState is cleared first so later setter calls are ignored. The slide-down runs
        // only when animate is requested and the views were inflated, but onHideRequested is
        // always called.
        currentState = null;
        if (animate && scrollableViewContainer != null && slideDownAnimation != null) {
            scrollableViewContainer.startAnimation(slideDownAnimation);
        }
        actions.onHideRequested();
    }

    @Override
    public void showInputError() {
        if (!hasState()) {
            return;
        }
        // In landscape the error appears in a cancelable dialog whose OK button cancels it. In
        // portrait it appears as inline text.
        boolean isLandscape = (scrollableViewContainer.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        Resources resources = context.getResources();
        String inputErrorMsg = resources.getString(StringRes.hs__conversation_detail_error);
        if (isLandscape) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(resources.getString(StringRes.hs__landscape_input_validation_dialog_title));
            builder.setCancelable(true);
            builder.setMessage(inputErrorMsg);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } else {
            errorReplyTextView.setText(inputErrorMsg);
            errorReplyTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setClearButtonVisible(boolean visible) {
        if (!hasState()) {
            return;
        }
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (visibility == View.VISIBLE) {
            // The button is tinted each time it becomes visible, before the visibility change.
            DrawableTintUtils.tint(clearSearchButton.getContext(),
                    clearSearchButton.getDrawable(), android.R.attr.textColorPrimary);
        }
        clearSearchButton.setVisibility(visibility);
    }

    @Override
    public void setInputText(String inputText) {
        if (!hasState()) {
            return;
        }
        // setText fires the text watcher, which reports the query back to actions. Skipping
        // identical text avoids a redundant report and leaves the cursor where it is.
        if (!StringUtils.isEqual(inputText, editText.getText().toString())) {
            editText.setText(inputText);
            // After a real change, the cursor is moved to the end of the new text.
            editText.setSelection(editText.getText().length());
        }
    }

    private void showRootIntents(Section section) {
        // Root state always collapses the sheet, so the keyboard is closed first.
        hideKeyboard();

        headerExpandedContainer.setVisibility(View.GONE);
        headerCollapsedContainer.setVisibility(View.VISIBLE);
        headerCollapsedText.setText(section.title);
        // Restores the collapsed shadow that onSlide hides during a drag.
        ViewAnimationHelper.showView(collapsedShadow, 0);

        headerExpandedText.setText(section.title);

        intentsRecyclerView.setVisibility(View.VISIBLE);
        intentAdapter.setItems(new ArrayList<>(section.items));


        editText.setHint(section.hint);

        final SmartIntentBottomSheetBehavior behavior = getBehavior();

        // Only calls setState when the state differs. The resulting state callback for collapse
        // calls onSheetCollapsed.
        if (behavior.getState() != STATE_COLLAPSED) {
            behavior.setState(STATE_COLLAPSED);
        }
        DrawableTintUtils.tint(context, headerExpandButton.getDrawable(), android.R.attr.textColorPrimary);

        // The sheet can be swiped away only on small screens.
        if (isLargeScreen) {
            behavior.setHideable(false);
        } else {
            behavior.setHideable(true);
        }

        String contentDescription = context.getResources().getString(StringRes.hs__picker_options_expand_header_voice_over, section.title);
        headerCollapsedContainer.setContentDescription(contentDescription);
    }

    private void showExpandedIntents(final ExpandedStatus expandedStatus) {
        headerCollapsedContainer.setVisibility(View.GONE);
        headerExpandedContainer.setVisibility(View.VISIBLE);

        collapseButton.setVisibility(View.VISIBLE);
        // The handler is reassigned because search state replaces it with expandClickListener.
        collapseButton.setOnClickListener(collapseClickListener);
        ViewAnimationHelper.rotateView(collapseButton, 100, 0);

        crossButton.setVisibility(View.GONE);
        emptyResultView.setVisibility(View.GONE);

        headerExpandedText.setText(expandedStatus.title);

        DrawableTintUtils.tint(context, collapseButton.getDrawable(), android.R.attr.textColorPrimary);

        intentsRecyclerView.setVisibility(View.VISIBLE);
        intentAdapter.setItems(new ArrayList<>(expandedStatus.items));

        editText.setHint(expandedStatus.hint);

        SmartIntentBottomSheetBehavior behavior = getBehavior();
        // setState is called only when the state differs, so no redundant state callback reaches
        // actions.
        if (behavior.getState() != STATE_EXPANDED) {
            behavior.setState(STATE_EXPANDED);
        }

        if (isLargeScreen) {
            behavior.setHideable(false);
        } else {
            behavior.setHideable(true);
        }

        collapseButton.setContentDescription(context.getString(StringRes.hs__picker_options_list_collapse_btn_voice_over));

    }

    private void showSearchIntents(final SearchStatus search) {

        headerCollapsedContainer.setVisibility(View.GONE);
        headerExpandedContainer.setVisibility(View.VISIBLE);

        collapseButton.setVisibility(View.VISIBLE);
        crossButton.setVisibility(View.GONE);
        emptyResultView.setVisibility(View.GONE);

        headerExpandedText.setText(search.title);

        // In search state the collapse button works as back: it is turned sideways, 90 degrees or
        // -90 in right-to-left layouts, and requests the expanded state instead of collapsing.
        collapseButton.setOnClickListener(expandClickListener);
        ViewAnimationHelper.rotateView(collapseButton, 100, ViewUtils.isRtl(headerExpandedContainer) ? -90 : 90);
        DrawableTintUtils.tint(context, collapseButton.getDrawable(), android.R.attr.textColorPrimary);

        intentsRecyclerView.setVisibility(View.VISIBLE);
        intentAdapter.setItems(new ArrayList<>(search.results));

        editText.setHint(search.hint);

        SmartIntentBottomSheetBehavior behavior = getBehavior();

        if (behavior.getState() != STATE_EXPANDED) {
            behavior.setState(STATE_EXPANDED);
        }

        // The sheet cannot be swiped away during a search, whatever the screen size.
        behavior.setHideable(false);
        collapseButton.setContentDescription(context.getString(StringRes.hs__picker_search_edit_back_btn_voice_over));
    }

    private void showEmptySearchResult(final EmptySearchStatus empty) {

        headerCollapsedContainer.setVisibility(View.GONE);
        headerExpandedContainer.setVisibility(View.VISIBLE);

        collapseButton.setVisibility(View.GONE);
        crossButton.setVisibility(View.VISIBLE);
        headerExpandedText.setText(empty.title);

        DrawableTintUtils.tint(context, crossButton.getDrawable(), android.R.attr.textColorPrimary);

        // With no items, the message replaces the list. INVISIBLE keeps the list's layout space,
        // and the adapter still holds the previous items, hidden.
        boolean isSearchResultEmpty = CollectionUtils.isEmpty(empty.items);
        if (isSearchResultEmpty) {
            emptyResultView.setVisibility(View.VISIBLE);
            emptyResultView.setText(empty.message);
            intentsRecyclerView.setVisibility(View.INVISIBLE);
        } else {
            emptyResultView.setVisibility(View.GONE);
            intentsRecyclerView.setVisibility(View.VISIBLE);
            intentAdapter.setItems(new ArrayList<>(empty.items));
        }


        SmartIntentBottomSheetBehavior behavior = getBehavior();
        if (behavior.getState() != STATE_EXPANDED) {
            behavior.setState(STATE_EXPANDED);
        }
        // Empty-search state also keeps the sheet non-hideable on every screen size.
        behavior.setHideable(false);

    }
}
