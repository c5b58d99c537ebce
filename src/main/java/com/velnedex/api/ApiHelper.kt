/*
 * Sends two kinds of analytics to the backend without blocking the caller: mobile error logs and
 * the user's choices for sharing speed-testing and smart Wi-Fi data. Both methods get the Retrofit
 * service from App.getVelnedexService(context) and subscribe at once. The network work runs on the
 * io scheduler, and the outcome is logged on the main thread. The returned Disposable is the only
 * handle for cancelling a request that is still in flight.
 */
package com.velnedex.api

import android.content.Context
import app.bridge.AppLogger
import com.velnedex.App
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.slf4j.LoggerFactory

object ApiHelper {
    private val TAG: String = "ApiHelper"
    /**
     * Lazy, so the logger is built on first use rather than when the object is first loaded.
     */
    private val log by lazy { LoggerFactory.getLogger(ApiHelper::class.java) }

    fun sendUserExperienceErrorLogs(context: Context, req: UserExperienceErrorLogsRequest): Disposable {
        AppLogger.logDebug(TAG, log, "sent UserExperienceStats")
        // The error consumer logs the failure, so a network error does not reach RxJava's global
        // error handler.
        return App.getVelnedexService(context)
            .sendErrorLogs(req)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AppLogger.logDebug(TAG, log, "sendUserExperienceStats success")
            }, { e ->
                AppLogger.logError(TAG, log,"error sending sendUserExperienceStats", e)
            })
    }
  fun sendUserExperienceStats(context: Context, sharewithspeedtesting: Boolean, sharewithsmartwifi: Boolean): Disposable {
      AppLogger.logDebug(TAG, log, "sent UserExperienceStats")
      // The two flags are wrapped into a UserExperienceRequest body in the order given, speed
      // testing first.
      return App.getVelnedexService(context)
              .sendUserExperienceStats(UserExperienceRequest(sharewithspeedtesting, sharewithsmartwifi))
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe({
                  AppLogger.logDebug(TAG, log, "sendUserExperienceStats success")
              }, { e ->
                  AppLogger.logError(TAG, log,"error sending sendUserExperienceStats", e)
              })
  }
}
