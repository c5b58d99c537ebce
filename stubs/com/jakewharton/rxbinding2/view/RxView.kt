// Stands in for RxBinding 2's RxView (com.jakewharton.rxbinding2:rxbinding, not served here): clicks and detaches.
package com.jakewharton.rxbinding2.view

import android.view.View
import io.reactivex.Observable

object RxView {
    /** Emits on each click of the view until disposed. */
    @JvmStatic
    fun clicks(view: View): Observable<Any> = Observable.create { emitter ->
        view.setOnClickListener { if (!emitter.isDisposed) emitter.onNext(Unit) }
        emitter.setCancellable { view.setOnClickListener(null) }
    }

    /** Emits once the view is detached from its window. */
    @JvmStatic
    fun detaches(view: View): Observable<Any> = Observable.create { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                if (!emitter.isDisposed) emitter.onNext(Unit)
            }
        }
        view.addOnAttachStateChangeListener(listener)
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }
}
