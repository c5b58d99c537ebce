package com.helpshift.support.conversations.smartintent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom-sheet behaviour of the smart-intent sheet, set on its container in the layout.
 */
public class SmartIntentBottomSheetBehavior extends BottomSheetBehavior<View> {
    /**
     * CoordinatorLayout can create this behaviour from the layout's behaviour attribute only
     * through this (Context, AttributeSet) constructor.
     */
    public SmartIntentBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
