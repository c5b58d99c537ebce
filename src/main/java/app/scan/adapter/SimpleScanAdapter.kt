package app.scan.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnedex.model.SimpleScanResult
import com.lorvelio.android.monitor1.R
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Adapter that lists scan results by SSID and emits the clicked SimpleScanResult. The read-only
 * dataSource is fixed at construction, and nothing here replaces it.
 */
class SimpleScanAdapter(
    private val dataSource: List<SimpleScanResult>
) : RecyclerView.Adapter<SimpleScanAdapter.SimpleViewHolder>() {
    /**
     * Emits the [SimpleScanResult] of a clicked row; exposed via [clickStream].
     */
    private val subject: PublishSubject<SimpleScanResult> =
        PublishSubject.create()

    val clickStream : Observable<SimpleScanResult>
        get() = subject.hide()

    class SimpleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Provides reference to the contained [SimpleScanResult]
         * on which a click originated.
         */
        var scanResult: SimpleScanResult? = null
    }


    /**
     * Returns the [SimpleScanResult] held by [viewHolder].
     *
     * @param viewHolder the view holder that was clicked.
     * @param item the click event, not used.
     *
     * @return the [SimpleScanResult] of the clicked row.
     */
    private fun scanResultFrom(
        viewHolder: SimpleScanAdapter.SimpleViewHolder,
        item : Any
    ) : SimpleScanResult {
        // The cast throws while scanResult is still null. It only succeeds once onBindViewHolder
        // has filled the holder.
        return viewHolder.scanResult as SimpleScanResult
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // The holder keeps the bound result so a click on a recycled view maps to the row it
        // currently shows.
        holder.scanResult = dataSource[position]
        holder.itemView.findViewById<TextView>(R.id.ssid)!!.setText(dataSource[position].ssid)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.scan_result_row, parent, false)
        val simpleViewHolder = SimpleViewHolder(view)
        // The click mapping reads the holder's scanResult when the click happens, not when the
        // holder is created.
        RxView.clicks(view)
            .takeUntil(RxView.detaches(parent))
            .map { scanResultFrom(simpleViewHolder, it) }
            .subscribe(subject)
        return simpleViewHolder
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
}
