/*
 * Shows the splash layout, then either stops on a rooted device or passes the launch data on.
 * onCreate asks SplashViewModel for the root check. On a rooted device, the alert's OK button ends
 * the process. Otherwise the payload extra is passed through resolveExtrasJson and kept in a
 * field, and a delayed main-thread task opens LorvelioFlutterActivity with it. scheduleNavigation
 * and onDestroy share the same Handler, so a destroyed screen never navigates.
 */
package com.velnedex.view

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.setup2.BaseActivity
import com.lorvelio.android.monitor1.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import app.bridge.AppLogger
import app.wifi.setup.SplashViewModel
import kotlin.system.exitProcess

/**
 * Splash screen that blocks rooted devices and otherwise forwards the "payload" extra to
 * LorvelioFlutterActivity after a fixed delay.
 */
class SplashActivity: BaseActivity() {
    private val log: Logger by lazy { LoggerFactory.getLogger(SplashActivity::class.java) }
    val viewModel: SplashViewModel by lazy{
        ViewModelProvider(this).get(SplashViewModel::class.java)
    }
    /**
     * May be null when the extra is absent; it is put into the next intent as it is.
     */
    private var payload:String? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyWindowSettings(false)
        setContentView(R.layout.activity_splash)
        AppLogger.logDebug(TAG, log,"onCreate...")


        payload = intent.getStringExtra("payload")
        findViewById<TextView>(R.id.splash_text)?.text = getLocalizedString(R.string.splash_text)

        if (viewModel.isDeviceRooted(this)){
            AlertDialog.Builder(this)
                .setTitle(getLocalizedString(R.string.error_title))
                .setMessage(getLocalizedString(R.string.msg_rooted_device))
                .setPositiveButton(getLocalizedString(R.string.ok)) { _, _ ->
                    exitApplication()
                }
                .show().apply {
                    // Touches outside the dialog do not dismiss it, which leaves OK, and so
                    // exiting, as the way out.
                    setCanceledOnTouchOutside(false)
                }
        }else{
            payload = viewModel.resolveExtrasJson( payload, intent)
            scheduleNavigation()
        }
    }
    /**
     * Opens the next screen 2000 ms later, unless this screen is destroyed first.
     */
    internal fun scheduleNavigation() {
        handler.postDelayed({
            openLorvelioFlutterActivity()
        }, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback on this handler, including the 2000 ms
        // navigation, so LorvelioFlutterActivity is not started after the splash is gone.
        handler.removeCallbacksAndMessages(null)
    }
    internal fun exitApplication() {
        AppLogger.logDebug(TAG, log,"exit application called!")
        // finishAffinity closes this activity and those below it with the same affinity before
        // exitProcess(0) ends the process.
        finishAffinity();
        exitProcess(0)
    }
    private fun openLorvelioFlutterActivity() {
        val intent = Intent(this, LorvelioFlutterActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing LorvelioFlutterActivity in the task and
        // clears the activities above it, so that instance receives the payload through
        // onNewIntent instead of a second instance being created.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("payload", payload)
        startActivity(intent)
        // Removes the splash from the back stack so Back does not return to it.
        finish()
    }

    override fun getScreenName() = "SPLASH"

    companion object {
        private const val TAG = "SplashActivity"

    }
}
