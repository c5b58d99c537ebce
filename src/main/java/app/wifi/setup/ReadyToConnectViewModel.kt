/*
 * Exposes a public subject of nullable result triples; any code holding the view model can both
 * emit into it and subscribe to it.
 */
package app.wifi.setup

import io.reactivex.subjects.PublishSubject
import android.app.Application
import org.slf4j.LoggerFactory
import androidx.lifecycle.AndroidViewModel

class ReadyToConnectViewModel (private val application: Application) : AndroidViewModel(application) {
    private val logger by lazy {
        LoggerFactory.getLogger(ReadyToConnectViewModel::class.java)
    }
    private val TAG = "ReadyToConnectVM"
    val resultSubject = PublishSubject.create<Triple<Boolean?, String?, Any?>?>()
}
