package com.helpshift.views.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom-sheet behaviour of the support screens' sheets, set on the sheet in its wrapper
 * layout.
 */
public class HSBottomSheetBehaviour extends BottomSheetBehavior<View> {
    /**
     * The layout inflater needs this constructor to create the behaviour named in the sheet's XML.
     */
    public HSBottomSheetBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
