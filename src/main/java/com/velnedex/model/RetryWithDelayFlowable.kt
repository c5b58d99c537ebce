package com.velnedex.model

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

/**
 * retryCount is kept per instance and never reset, so one instance spans all retries of the
 * streams it is applied to.
 */
class RetryWithDelayFlowable : Function<Flowable<Throwable>, Publisher<Any>> {

    private var delayTime: Long = 0
    private var maxAttempt: Int = 0
    private var retryCount: Int = 0

    private val TAG: String = RetryWithDelayFlowable::class.java.name

    constructor(delayTime: Long, maxAttempt: Int) {
        this.delayTime = delayTime
        this.maxAttempt = maxAttempt
    }

    override fun apply(observable: Flowable<Throwable>): Publisher<Any> {
        return observable.flatMap<Any>(Function { t ->
            retryCount++

            when {
                // With maxAttempt 3, errors one and two are retried after delayTime milliseconds,
                // and the third is passed along.
                retryCount < maxAttempt -> Flowable.timer(delayTime, TimeUnit.MILLISECONDS)

                else -> {
                    retryCount = maxAttempt
                    // Max retries hit. Just pass the error along.
                    // The count stays at the maximum, so later errors are not retried either.
                    Flowable.error(t)
                }
            }
        })
    }


}
