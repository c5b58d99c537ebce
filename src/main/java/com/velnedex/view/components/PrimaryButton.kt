/*
 * A custom button made of an AppCompatButton inside a ConstraintLayout whose background carries
 * the look. The active flag drives the enabled state and the background, primary picks one of the
 * two normal backgrounds, and buttonPressed swaps in the pressed look while active. The button's
 * own touch listener sets buttonPressed from each event and forwards the event to the listener
 * given through setTouchListener, so callers react to touches through that listener.
 */
package com.velnedex.view.components

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.lorvelio.android.monitor1.R

class PrimaryButton : ConstraintLayout {
    private lateinit var backgroundLayout: ConstraintLayout
    private lateinit var button: AppCompatButton
    var primary = true
    var inProgress = false
    private var touchListener: OnTouchListener? = null
    /**
     * Property initializers write the backing field without calling this setter, so the views are
     * first touched when the constructor assigns active after inflation.
     */
    var active = true
        set(value) {
            setPrimaryButtonBackground(value)
            button.isEnabled = value
            field = value
        }

    var buttonPressed = false
        set(value) {
            // When inactive, the pressed flag is still stored, but the disabled look stays as it
            // is.
            if (this.active) {
                if (value) {
                    backgroundLayout.background =
                        AppCompatResources.getDrawable(context, R.drawable.secondary_button_background)
                    button.setTextColor(ContextCompat.getColor(context, R.color.black))
                } else {
                    backgroundLayout.background = if (this.primary) AppCompatResources.getDrawable(
                        context, R.drawable.primary_button_bg
                    ) else AppCompatResources.getDrawable(context, R.drawable.primary_button_black_bg)
                    button.setTextColor(ContextCompat.getColor(context, R.color.white))
                }
            }
            field = value
        }

    /**
     * XML inflation comes in here and continues in the three-argument constructor with defStyle 0.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    private fun setPrimaryButtonBackground(value: Boolean) {
        if (value) {
            backgroundLayout.background = if (this.primary) AppCompatResources.getDrawable(
                context, R.drawable.primary_button_bg
            ) else AppCompatResources.getDrawable(context, R.drawable.primary_button_black_bg)
            button.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            backgroundLayout.background =
                AppCompatResources.getDrawable(context, R.drawable.disabled_button_background)
            button.setTextColor(ContextCompat.getColor(context, R.color.white))
        }
    }

    fun getPrimaryButtonText(): String {
        return button.text.toString().trim()
    }

    fun setPrimaryButtonText(@StringRes textId: Int) {
        button.text = context.getString(textId)
    }

    fun setPrimaryButtonTextSize(size: Float?) {
        // A null size falls back to 18; TextView treats this value as sp.
        button.textSize = size ?: 18F
    }

    fun setTouchListener(listener: OnTouchListener) {
        touchListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        inflate(getContext(), R.layout.primary_button, this)
        backgroundLayout = findViewById<ConstraintLayout>(R.id.primary_button_layout)!!
        button = findViewById<AppCompatButton>(R.id.primary_button)!!
        backgroundLayout.background = AppCompatResources.getDrawable(context, R.drawable.primary_button_bg)
        // Returning true while active consumes the event, so the button's own onTouchEvent and
        // click handling are skipped and callers must act through touchListener. When inactive,
        // returning false lets the disabled button handle the event.
        button.setOnTouchListener { view, event ->
            when {
                active -> {
                    // Pressed only while the latest event is ACTION_DOWN; MOVE, UP or CANCEL all
                    // clear it.
                    buttonPressed = event.action == MotionEvent.ACTION_DOWN
                    touchListener?.onTouch(view, event)
                    true
                }
                else -> false
            }
        }

        // Get attributes from XML
        val attrArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.PrimaryButton, defStyle, 0
        )

        val icon = attrArray.getDrawable(R.styleable.PrimaryButton_primaryIcon)
        val isActive = attrArray.getBoolean(R.styleable.PrimaryButton_primaryActive, true)
        // primary must be read before active is assigned, because the active setter picks the
        // background from it.
        this@PrimaryButton.primary = attrArray.getBoolean(R.styleable.PrimaryButton_primary, true)
        this.active = isActive
        if (icon != null) {
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        }
        val text = attrArray.getString(R.styleable.PrimaryButton_primaryText)
        attrArray.recycle()

        // A missing primaryText attribute leaves the button with empty text.
        button.text = text ?: ""


    }

    fun setPrimaryButtonText(s: String?) {
        button.text = s ?: ""
    }

}
