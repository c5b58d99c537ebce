/*
 * Shows a message whose leading words act as a link that asks the current connection flow to
 * retry. newInstance stores the sequence key and a request code in the arguments, and onCreate
 * reads them back. onViewCreated builds a clickable span over the start of the text. Its click
 * emits a retry Triple into whichever activity-scoped view model owns that sequence, so setup
 * screens of the same activity that observe those subjects receive it. The binding exists only
 * between onCreateView and onDestroyView.
 */
package app.setup

import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.analytics.Analytics
import app.analytics.Event
import app.analytics.Status
import app.analytics.TextField
import app.binding.FragmentConnectAgainBinding
import app.bridge.AppLogger
import app.model.ConnectSequence
import app.setup2.BaseActivity
import app.wifi.setup.AddDeviceViewModel
import app.wifi.setup.AttachDeviceViewModel
import app.wifi.setup.NoBleWifiViewModel
import app.wifi.setup.ReadyToConnectViewModel
import app.wifi.setup.WifiSetupViewModel
import app.wifi.setup.BleWifiSetupViewModel
import com.lorvelio.android.monitor1.R
import org.slf4j.LoggerFactory

class ConnectAgainFragment : Fragment() {

    companion object {
        /**
         * Stores the sequence by its key string rather than the enum itself, so onCreate has to
         * map it back through fromKey.
         */
        fun newInstance(sequence: ConnectSequence, requestCode: String): ConnectAgainFragment {
            return ConnectAgainFragment().also {
                it.arguments = Bundle().apply {
                    putString("connectSequence", sequence.key)
                    putString("requestCode", requestCode)
                }
            }
        }
    }

    /**
     * Nullable so that onDestroyView can drop the view hierarchy; it is only dereferenced between
     * onCreateView and onDestroyView.
     */
    private var binding: FragmentConnectAgainBinding? = null

    private var sequence: ConnectSequence? = null

    private var requestCode: String? = null

    /**
     * Passed to AppLogger together with the slf4j logger on every debug line of this fragment.
     */
    private val tag = "AD__ConnectAgain"

    private val log by lazy {
        LoggerFactory.getLogger(ConnectAgainFragment::class.java)
    }

    /**
     * Every view model here is fetched from the activity's store, not the fragment's, so each
     * subject emitted into is the same instance that other screens of that activity observe; being
     * lazy, only the model for the sequence actually clicked is looked up.
     */
    private val addDeviceModel by lazy {
        ViewModelProviders.of(requireActivity()).get(AddDeviceViewModel::class.java)
    }

    private val wifiModel by lazy {
        ViewModelProviders.of(requireActivity()).get(WifiSetupViewModel::class.java)
    }

    private val bleSetupModel by lazy {
        ViewModelProviders.of(requireActivity()).get(BleWifiSetupViewModel::class.java)
    }

    private val attachModel by lazy {
        ViewModelProviders.of(requireActivity()).get(AttachDeviceViewModel::class.java)
    }

    private val readyModel by lazy {
        ViewModelProviders.of(requireActivity()).get(ReadyToConnectViewModel::class.java)
    }

    private val noBleWifiModel by lazy {
        ViewModelProviders.of(requireActivity()).get(NoBleWifiViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Decodes the key through fromKey on the ADD_DEVICE constant; if that yields null, the
            // click handler below does nothing.
            sequence = ConnectSequence.ADD_DEVICE.fromKey(it.getString("connectSequence"))
            requestCode = it.getString("requestCode")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentConnectAgainBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A Spannable copy of the string resource, so a span can be attached to part of the
        // displayed text.
        val spannableString = Spannable.Factory.getInstance().newSpannable(getString(R.string.try_connecting_again))

        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Requires the host activity to be a BaseActivity, since its screen name is read
                // through this cast on every click.
                Analytics.trackControlEvent(
                    (activity as BaseActivity).getScreenName(),
                    TextField.TEXT_FIELD.value,
                    getString(R.string.try_connecting_again),
                    Event.CLICKED.value,
                    controlState = Status.ACTIVE.value
                )
                AppLogger.logDebug(
                    tag, log, "sequence = $sequence", true
                )
                // Tell the view model that owns the current sequence to retry the connection
                sequence?.let {
                    // Each branch emits the same Triple of true, the request code taken from the
                    // arguments, and null, so subscribers can match the retry to the request that
                    // started it.
                    when (sequence) {
                        ConnectSequence.ADD_DEVICE -> {
                            addDeviceModel.resultSubject.onNext(Triple(true, requestCode, null))
                        }
                        ConnectSequence.CONNECT -> {
                            wifiModel.retryConnectionSubject.onNext(Triple(true, requestCode, null))
                        }
                        ConnectSequence.CONNECT_IAQ -> {
                            bleSetupModel._connectResult.onNext(Triple(true, requestCode, null))
                        }
                        ConnectSequence.ATTACH_DEVICE -> {
                            attachModel.resultSubject.onNext(Triple(true, requestCode, null))
                        }
                        ConnectSequence.READY_TO_CONNECT -> {
                            readyModel.resultSubject.onNext(Triple(true, requestCode, null))
                        }
                        ConnectSequence.NO_BLE_CONNECT_WIFI -> {
                            noBleWifiModel.resultSubject.onNext(Triple(true, requestCode, null))
                        }
                        else -> {
                            AppLogger.logDebug(
                                tag, log, "Sequence not found, something went wrong.", true
                            )
                        }
                    }
                }
            }
        }
        // The span covers the first 20 characters ("Try connecting again"), or the whole text when
        // a translation is shorter.
        spannableString.setSpan(clickableSpan, 0, minOf(20, spannableString.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The spannable must be set as the text for the span to stay attached.
        binding!!.connectAgain.setText(spannableString)
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the span
        // never receives clicks.
        binding!!.connectAgain.setMovementMethod(LinkMovementMethod.getInstance())
        // Colours only the span-covered part, since link colour applies to clickable spans.
        binding!!.connectAgain.setLinkTextColor(ContextCompat.getColor(requireContext(), R.color.lorvelio_red))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference lets the destroyed views be collected while the fragment instance
        // may still be kept, for example on the back stack.
        binding = null
    }
}
