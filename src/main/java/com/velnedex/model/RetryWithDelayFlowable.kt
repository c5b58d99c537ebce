package com.velnedex.model

import gk.e_2
import java.util.concurrent.TimeUnit

/**
 * retryCount is kept per instance and never reset, so one instance spans all retries of the
 * streams it is applied to.
 */
class RetryWithDelayFlowable : e_2<ak.e_2<Throwable>, ak.e_2<Any>> {

    private var delayTime: Long = 0
    private var maxAttempt: Int = 0
    private var retryCount: Int = 0

    private val TAG: String = RetryWithDelayFlowable::class.java.name

    constructor(delayTime: Long, maxAttempt: Int) {
        this.delayTime = delayTime
        this.maxAttempt = maxAttempt
    }

    override fun apply(observable: ak.e_2<Throwable>): ak.e_2<Any> {
        var s = observable.f<Any>(e_2 { t ->
            retryCount++

            when {
                // With maxAttempt 3, errors one and two are retried after delayTime milliseconds,
                // and the third is passed along.
                retryCount < maxAttempt -> ak.l_2.k(delayTime, TimeUnit.MILLISECONDS)

                else -> {
                    retryCount = maxAttempt
                    // Max retries hit. Just pass the error along.
                    // The count stays at the maximum, so later errors are not retried either.
                    ak.l_2.d(t)
                }
            }
        })
        return s
    }


}
