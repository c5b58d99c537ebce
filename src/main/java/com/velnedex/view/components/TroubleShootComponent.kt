/*
 * A row component that inflates component_troubleshoot and fills its icon and text from XML
 * attributes in the constructor; callers can replace either one through the setters. The text can
 * come from a string resource or from a SpannableString whose links become tappable.
 */
package com.velnedex.view.components

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorvelio.android.monitor1.R

/**
 * Row with an optional icon and a suggestion text, read from R.styleable.SuggestionComponent
 * attributes.
 */
class TroubleShootComponent : ConstraintLayout {

    private lateinit var container: ConstraintLayout
    private lateinit var suggestionText: TextView;
    private lateinit var suggestionIcon: ImageView;
    /**
     * XML inflation comes in here and continues in the three-argument constructor with defStyle 0.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    constructor( context: Context, attrs: AttributeSet, defStyle: Int ) : super(context, attrs, defStyle) {
        inflate(getContext(), R.layout.component_troubleshoot, this)
        container = findViewById<ConstraintLayout>(R.id.component_troubleshoot)!!
        suggestionText = findViewById<TextView>(R.id.suggestionText)!!
        suggestionIcon = findViewById<ImageView>(R.id.suggestionIcon)!!
        // Get attributes from XML
        val attrArray: TypedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.SuggestionComponent, defStyle, 0
        )

        // load initial properties values
        val icon = attrArray.getDrawable(R.styleable.SuggestionComponent_suggestionIcon)
        // Without the icon attribute, the image from the layout stays.
        if (icon != null) {
            suggestionIcon.setImageDrawable(icon)
        }
        val sugText = attrArray.getString(R.styleable.SuggestionComponent_suggestionText)

        // A missing suggestionText attribute gives empty text.
        suggestionText.text = if(sugText != null) sugText else ""
        attrArray.recycle()
    }

    fun setSuggestionIcon(icon: Drawable?) {
        if (icon != null) {
            suggestionIcon.setImageDrawable(icon)
        }else {
            // Null hides the icon view; a non-null icon only sets the drawable.
            suggestionIcon.visibility = View.GONE
        }
    }
    fun setSuggestionText(sugText : Int) {
        suggestionText.text = context.getString(sugText)
    }

    fun setSuggestionText(sugText: SpannableString) {
        suggestionText.text = sugText
        // LinkMovementMethod makes clickable spans in the text respond to taps; the string
        // resource overload does not set it.
        suggestionText.movementMethod = LinkMovementMethod.getInstance()
    }
}
