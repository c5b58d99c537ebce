package res

import com.lorvelio.android.monitor1.R

/** The attribute sets the custom views read from XML (R.styleable under the names the views use). */
object Styleable {
    @JvmField val PrimaryButton: IntArray = R.styleable.PrimaryButton
    @JvmField val SuggestionComponent: IntArray = R.styleable.SuggestionComponent
    @JvmField val EdittextErrorComponent: IntArray = R.styleable.EdittextErrorComponent
}
