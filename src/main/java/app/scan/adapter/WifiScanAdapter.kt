package app.scan.adapter

import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binding.WifiScanRowBinding
import blufi.espressif.response.BlufiScanResult
import com.lorvelio.android.monitor1.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Adapter that lists Wi-Fi networks by SSID and emits the clicked BlufiScanResult.
 */
class WifiScanAdapter(
    dataSource: ArrayList<BlufiScanResult>
) : RecyclerView.Adapter<WifiScanAdapter.WifiViewHolder>() {
    private var dataSource = dataSource

    private val TAG = "AD__IAQWifiScan"
    val log : Logger by lazy { LoggerFactory.getLogger(WifiScanAdapter::class.java) }
    /**
     * Emits the [BlufiScanResult] of a clicked row; exposed via [getClickStream].
     */
    private val subject: PublishSubject<BlufiScanResult> =
        PublishSubject.create()

    fun getClickStream(): Observable<BlufiScanResult> {
        return subject.hide()
    }

    class WifiViewHolder(view : View) : RecyclerView.ViewHolder(view) {
        /**
         * Provides reference to the contained [BlufiScanResult]
         * on which a click originated.
         */
        var scanResult : BlufiScanResult? = null
    }

    /**
     * Returns the [BlufiScanResult] held by [viewHolder].
     *
     * @param viewHolder the view holder that was clicked.
     * @param item the click event, not used.
     *
     * @return the [BlufiScanResult] of the clicked row.
     */
    private fun scanResultFrom(
        viewHolder: WifiScanAdapter.WifiViewHolder,
        item : Any
    ) : BlufiScanResult {
        // The cast throws while scanResult is still null. It only succeeds once onBindViewHolder
        // has filled the holder.
        return viewHolder.scanResult as BlufiScanResult
    }

    override fun onBindViewHolder(holder: WifiViewHolder, position: Int) {
        // The holder keeps the bound result so a click on a recycled view maps to the row it
        // currently shows.
        holder.scanResult = dataSource[position]
        holder.itemView.findViewById<TextView>(R.id.ssid)?.setText(dataSource[position].ssid)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiViewHolder {
        val binding: WifiScanRowBinding = WifiScanRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val cardView = binding.root
        val viewHolder = WifiViewHolder(cardView)
        // The click mapping reads the holder's scanResult when the click happens, not when the
        // holder is created.
        RxView.clicks(binding.root)
            .takeUntil(RxView.detaches(parent))
            .map { scanResultFrom(viewHolder, it) }
        .subscribe(subject)
        return viewHolder
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    fun setDataSource(newWifiList: ArrayList<BlufiScanResult>) {
        // The new list is held as given, not copied. Every row is rebound.
        dataSource = newWifiList
        notifyDataSetChanged()
    }
}
