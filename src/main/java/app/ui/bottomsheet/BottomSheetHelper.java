/*
 * Builds a bottom sheet and adds it to an Android Window. The Builder inflates the chosen layout
 * and a CoordinatorLayout wrapper that holds the sheet container, first adding a dim view to the
 * window when dimming is on. show() puts the inflated layout into the container and registers one
 * BottomSheetBehavior callback. That callback tints the dim view by slide offset and relays each
 * event to the callbacks in the list. show() then adds the wrapper either full screen or at the
 * anchor's x position and width, and removeViews takes the wrapper and dim view back out of the
 * window.
 */
package app.ui.bottomsheet;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.helpshift.views.bottomsheet.HSBottomSheetBehaviour;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;

import androidx.core.view.ViewCompat;

public class BottomSheetHelper {

    /**
     * Scales the tint: the dim view reaches this fraction of opaque black when the sheet is fully
     * expanded.
     */
    public final float dimAlpha;
    public final boolean dimEnabled;
    /**
     * The inflated sheet layout, which show adds into sheetContainer.
     */
    public final View contentView;
    /**
     * Sets the sheet's position and width; when null, the sheet is added full screen. The Builder
     * passes its setContentView view here.
     */
    public final View anchorView;
    public final View wrapperView;
    /**
     * The dim view created by build, or null when dimming is off.
     */
    public final View backgroundView;
    public final Window window;
    public final ViewGroup sheetContainer;
    /**
     * Read on every slide and state event, so callbacks added before or after show all receive
     * later events.
     */
    public List<BottomSheetBehavior.BottomSheetCallback> callbacks = new ArrayList<>();

    public static class Builder {

        public int layoutRes;

        public View contentView;

        public Window window;

        public boolean dimmed;

        public float dimAlpha = 1.0f;

        public View inflatedView;

        public Builder(Window window) {
            this.window = window;
        }

        public BottomSheetHelper.Builder setLayoutRes(int resId) {
            this.layoutRes = resId;
            return this;
        }

        public BottomSheetHelper.Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public BottomSheetHelper.Builder setDimAlpha(float dimAlpha) {
            this.dimAlpha = dimAlpha;
            return this;
        }

        public BottomSheetHelper.Builder setDimmed(boolean dimmed) {
            this.dimmed = dimmed;
            return this;
        }

        @SuppressLint("InflateParams")
        public BottomSheetHelper build() {
            if (window == null) {
                throw new IllegalArgumentException("Bottomsheet layout window can not be null");
            }

            View dimView = null;
            if (dimmed) {
                // Dimming needs setContentView to have been called, since the dim view takes its
                // Context from that view. The dim view is added before the wrapper, so the wrapper
                // that show adds later lies above it.
                dimView = new View(contentView.getContext());
                window.addContentView(dimView, window.getAttributes());
            }

            LayoutInflater inflater = LayoutInflater.from(window.getContext());
            // layoutRes must have been set. With a null root no layout params come from the XML,
            // so the view only gets params once show adds it to the sheet container.
            inflatedView = inflater.inflate(layoutRes, null);

            CoordinatorLayout wrapper = (CoordinatorLayout) inflater.inflate(LayoutRes.hs__bottomsheet_wrapper, null);
            FrameLayout sheet = wrapper.findViewById(IdRes.hs__bottom_sheet);

            // The inflated layout becomes contentView, and the Builder's contentView becomes
            // anchorView.
            return new BottomSheetHelper(
                    inflatedView,
                    window,
                    contentView,
                    dimView,
                    dimmed,
                    dimAlpha,
                    wrapper,
                    sheet
            );

        }
    }

    public BottomSheetHelper(
            View contentView,
            Window window,
            View anchorView,
            View backgroundView,
            boolean dimmed,
            float dimAlpha,
            View wrapperView,
            ViewGroup sheetContainer) {

        this.contentView = contentView;
        this.window = window;
        this.anchorView = anchorView;
        this.backgroundView = backgroundView;
        this.dimEnabled = dimmed;
        this.dimAlpha = dimAlpha;
        this.wrapperView = wrapperView;
        this.sheetContainer = sheetContainer;
    }

    public void addCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        callbacks.add(callback);
    }

    public final void attachCallbacks() {

        BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

                if (dimEnabled && backgroundView != null) {
                    // slideOffset runs from -1 (hidden) to 1 (expanded), and negatives are clamped
                    // to 0 so the tint never drops below transparent. For example, offset 0.5 with
                    // dimAlpha 0.6 blends at 0.3, giving black at about 30% alpha.
                    float offset = slideOffset > 0 ? slideOffset : 0;
                    backgroundView.setBackgroundColor(ColorUtils.blendARGB(0, 0xFF000000, offset * dimAlpha));
                }

                if (callbacks.size() > 0) {
                    for (BottomSheetBehavior.BottomSheetCallback callback : BottomSheetHelper.this.callbacks) {
                        callback.onSlide(bottomSheet, slideOffset);
                    }
                }
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                // A clickable dim view takes touches while the sheet is expanded and lets them
                // through once it is collapsed; other states leave it unchanged.
                if (backgroundView != null) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        backgroundView.setClickable(true);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        backgroundView.setClickable(false);
                    }
                }

                if (callbacks.size() > 0) {
                    for (BottomSheetBehavior.BottomSheetCallback callback : BottomSheetHelper.this.callbacks) {
                        callback.onStateChanged(bottomSheet, newState);
                    }
                }
            }
        };

        // show calls this on every call, so a second show would register the relay twice.
        getBehavior().addBottomSheetCallback(behaviorCallback);
    }

    public final void addToWindow(ViewGroup.LayoutParams params) {
        window.addContentView(wrapperView, params);

    }

    public BottomSheetBehavior getBehavior() {
        return BottomSheetBehavior.from(sheetContainer);
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Reuses and changes the content view's own layout params, which exist only after show has
     * added it to sheetContainer. The wrapper is then added with them, at full height and as wide
     * as the anchor.
     */
    public ViewGroup.LayoutParams matchAnchorWidthParams() {
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = anchorView.getWidth();
        return params;
    }

    public ViewGroup.LayoutParams fullScreenParams() {
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        return params;
    }

    /**
     * An anchor that has not been laid out yet reports zero width and position, so layout is
     * deferred with post until after its pending layout pass.
     */
    public final void layoutWhenAnchored() {
        if (ViewCompat.isLaidOut(anchorView)) {
            layoutAndAdd();
        } else {
            anchorView.post(new Runnable() {
                @Override
                public void run() {
                    layoutAndAdd();
                }
            });
        }
    }

    /**
     * Each view is removed only while attached, so calling this again after removal does nothing.
     */
    public void removeViews() {
        if (ViewCompat.isAttachedToWindow(wrapperView)) {
            ((ViewGroup) wrapperView.getParent()).removeView(wrapperView);
        }

        if (backgroundView != null && ViewCompat.isAttachedToWindow(backgroundView)) {
            ((ViewGroup) backgroundView.getParent()).removeView(backgroundView);
        }
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    /**
     * The cast throws ClassCastException unless the sheet's behavior is an HSBottomSheetBehaviour.
     */
    public void setHideable(boolean hideable) {
        HSBottomSheetBehaviour behaviour = (HSBottomSheetBehaviour) getBehavior();
        behaviour.setHideable(hideable);
    }

    /**
     * Places the wrapper at the anchor's x relative to the window's content container, clamped at
     * 0. For example, an anchor at x 300 and a container at x 40 give 260, and an anchor left of
     * the container gives 0.
     */
    public void alignToAnchor() {
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        int x = location[0];


        int activityContainerXOffset = 0;
        // Horizontal offset of the content container inside the window.
        View decor = window.getDecorView();
        if (decor != null) {
            View contentContainer = decor.findViewById(android.R.id.content);
            if (contentContainer != null) {
                int[] contentContainerCoords = new int[2];
                contentContainer.getLocationInWindow(contentContainerCoords);
                activityContainerXOffset = contentContainerCoords[0];
            }
        }
        int relativeX = x - activityContainerXOffset;
        relativeX = relativeX > 0 ? relativeX : 0;
        wrapperView.setX(Math.max(0, relativeX));
    }

    public void show() {

        // contentView must be in sheetContainer before fullScreenParams or matchAnchorWidthParams
        // read its layout params. A second show would fail here, because contentView already has a
        // parent.
        sheetContainer.addView(contentView);
        attachCallbacks();

        if (anchorView != null) {
            layoutWhenAnchored();
        } else {
            window.addContentView(wrapperView, fullScreenParams());
        }
    }

    public void layoutAndAdd() {
        // Sets the position first, then adds the wrapper using the anchor's measured width.
        alignToAnchor();
        addToWindow(matchAnchorWidthParams());
    }
}
