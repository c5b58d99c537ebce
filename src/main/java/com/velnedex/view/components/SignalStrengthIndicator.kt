/*
 * Shows signal strength as up to six bars, each a view from SignalStrengthBinding. Setting
 * signalStrength hides every bar, then shows bars 1 up to the given count. Setting rssi converts a
 * dBm reading into that count and assigns it. The binding is inflated in init with every bar
 * hidden, so a new indicator starts empty.
 */
package com.velnedex.view.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.binding.SignalStrengthBinding

class SignalStrengthIndicator(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private lateinit var binding: SignalStrengthBinding
    var signalStrength: Int = 0
        set(value) {
            field = value
            // Hiding first means a lower value clears the bars left over from a higher one.
            hideAllBars()
            when (value) {
                1 -> {
                    showBar(binding.signalBar1)
                }

                2 -> {
                    showBar(binding.signalBar1)
                    showBar(binding.signalBar2)
                }

                3 -> {
                    showBar(binding.signalBar1)
                    showBar(binding.signalBar2)
                    showBar(binding.signalBar3)
                }

                4 -> {
                    showBar(binding.signalBar1)
                    showBar(binding.signalBar2)
                    showBar(binding.signalBar3)
                    showBar(binding.signalBar4)
                }

                5 -> {
                    showBar(binding.signalBar1)
                    showBar(binding.signalBar2)
                    showBar(binding.signalBar3)
                    showBar(binding.signalBar4)
                    showBar(binding.signalBar5)
                }

                6 -> {
                    showBar(binding.signalBar1)
                    showBar(binding.signalBar2)
                    showBar(binding.signalBar3)
                    showBar(binding.signalBar4)
                    showBar(binding.signalBar5)
                    showBar(binding.signalBar6)
                }

                else -> hideAllBars()
            }
        }

    var rssi: Int? = 0
        set(value) {
            field = value
            // Null only stores the field and leaves the bars as they were.
            if (value != null) {
                // Scales the RSSI from the -26..-100 dBm range onto six bars
                this.signalStrength = 6 - ((value * -1 - 26).toFloat() / 74 * 100 / 16).toInt()
            }
        }

    init {
        val inflater = LayoutInflater.from(context)
        binding = SignalStrengthBinding.inflate(inflater, this, true)
        hideAllBars()
    }

    fun hideAllBars() {
        binding.signalBar1.visibility = View.INVISIBLE
        binding.signalBar2.visibility = View.INVISIBLE
        binding.signalBar3.visibility = View.INVISIBLE
        binding.signalBar4.visibility = View.INVISIBLE
        binding.signalBar5.visibility = View.INVISIBLE
        binding.signalBar6.visibility = View.INVISIBLE
    }

    fun showBar(bar: View) {
        bar.visibility = View.VISIBLE
    }
}
