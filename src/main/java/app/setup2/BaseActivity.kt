/*
 * Serves as the shared base for app screens. Subclasses call setContentView, which places their
 * layout inside a common base layout that holds the toolbar, progress and message views, and the
 * show and progress helpers then switch those views. onCreate registers a local logout receiver
 * that finishes the screen and subscribes to the log upload results, and onDestroy undoes both and
 * disposes the subscriptions. setToolbarVisible must be called before setContentView to keep the
 * toolbar from becoming the action bar, because setContentView reads the flag only once.
 */
package app.setup2

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PatternMatcher
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.get
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.wifi.setup.LogUploadViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velnedex.App
import com.velnedex.model.DeviceModel
import com.velnedex.view.AddDeviceActivity
import com.lorvelio.android.monitor1.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import app.analytics.Analytics
import connection.RemoteSetup
import io.reactivex.subjects.PublishSubject
import sh.ErrorDisplay
import app.binding.BaseLayoutBinding
import app.binding.SaveDialogBinding
import app.bridge.AlertUtils
import app.bridge.AppLogger
import app.bridge.NetworkHelper
import app.network.NetworkType
import app.bridge.ProfileHelper
import app.bridge.LocaleHelper
import app.bridge.buildEmailIntent
import app.bridge.localizedResources
import app.bridge.targetSdkVersion

/**
 * Subclasses supply getScreenName, which feeds the analytics calls in onCreate, onResume and
 * onDestroy and the debug log in setContentView.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Holds the root of the subclass layout, taken as the last child of the coordinator layout;
     * reading it before setContentView throws UninitializedPropertyAccessException.
     */
    lateinit var childView: View
    /**
     * Assigned only in setContentView, so setupToolbar throws if it is called before that.
     */
    lateinit var toolbar: Toolbar
    private val logTag = "BaseActivity"
    private val log: Logger by lazy { LoggerFactory.getLogger(BaseActivity::class.java) }
    /**
     * The view model is created on first access in onCreate and scoped to this activity, so it
     * survives configuration changes.
     */
    private val logUploadViewModel: LogUploadViewModel by lazy { ViewModelProvider(this).get(LogUploadViewModel::class.java) }
    /**
     * Stays null until setContentView, so the message and progress helpers, which use safe calls,
     * do nothing before then.
     */
    private var drawerBinding: BaseLayoutBinding? = null
    /**
     * These subscriptions are cleared on every onPause, while lifecycleDisposables is only
     * disposed in onDestroy; once disposed, a CompositeDisposable disposes anything added to it at
     * once.
     */
    private val disposables = CompositeDisposable()
    protected val lifecycleDisposables = CompositeDisposable()
    private val stateSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Becomes true at the end of setContentView; before that, setToolbarVisible only records the
     * flag.
     */
    private var contentReady = false

    /**
     * Both onCreate and onDestroy read this, so an override must return the same value at both
     * times or the receiver registration and unregistration will not match.
     */
    open val isReceiverEnabled = true

    /**
     * Defaults to true and is read only once, in setContentView, where it decides whether the
     * toolbar becomes the action bar.
     */
    private var isToolbarVisible = true

    /**
     * Forwards only onTextChanged to the onInputTextChanged hook; subclasses attach this watcher
     * to their inputs and override the hook.
     */
    val textWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            onInputTextChanged(s, start, before, count)
        }

        override fun afterTextChanged(editable: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
    }

    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    /**
     * Any exception, such as no activity matching the intent, is logged and swallowed, so the
     * caller gets no signal that the launch failed.
     */
    override fun startActivity(intent: Intent) {
        try {
            getTransitionOptions()
            ContextCompat.startActivity(this, intent, null)
        } catch (e: Exception) {
            Log.e(logTag, "start activity, exception!", e)
        }
    }

    /**
     * When the launch throws, the failure is only logged and onActivityResult is never called for
     * this requestCode.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        try {
            getTransitionOptions()
            ActivityCompat.startActivityForResult(this, intent, requestCode, null)
        } catch (e: Exception) {
            Log.e(logTag, "start activity for result, exception!", e)
        }
    }

    abstract fun getScreenName(): String

    @Suppress("MemberVisibilityCanBePrivate")
    fun getTransitionOptions(vararg sharedElements: Pair<View, String>): ActivityOptionsCompat? =
        null

    open fun onNotificationsEnabled() {
    }

    open fun onNotificationsDisabled() {
    }

    open fun onInputTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Resolving the intent first avoids a crash where no settings screen exists; because it starts
     * from applicationContext, FLAG_ACTIVITY_NEW_TASK is required.
     */
    fun openAppSettings() {
        val intent = Intent().apply {
            action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", "com.lorvelio.android.monitor1", null)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        if (intent.resolveActivity(packageManager) != null) {
            applicationContext.startActivity(intent)
        }
    }

    /**
     * After request code 46 returns, this reads the current notification setting rather than the
     * result code and calls one of the two hooks.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //Check if request code is 46 or not
        if (requestCode == 46) {
            val notificationManager = NotificationManagerCompat.from(this)
            if (notificationManager.areNotificationsEnabled())
                onNotificationsEnabled()
            else
                onNotificationsDisabled()
        }

    }

    /**
     * The given layout is not passed to super; the base layout is set instead and the child is
     * inflated into its coordinator. For example, if the coordinator already holds two views, the
     * child root lands at index 2, which is childCount - 1.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.activity_base)
        AppLogger.logDebug(logTag, log, "Activity: " + getScreenName())
        drawerBinding = BaseLayoutBinding.bind(findViewById<View>(R.id.drawer_layout)!!)
        layoutInflater.inflate(layoutResID, drawerBinding!!.coordinatorLayout)
        val parent = drawerBinding!!.coordinatorLayout
        childView = parent[parent.childCount - 1]
        if (isToolbarVisible) {
            setSupportActionBar(drawerBinding!!.toolbar)
        } else {
            drawerBinding!!.toolbar.visibility = View.GONE
        }

        toolbar = drawerBinding!!.toolbar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Delays the enter transition until the first frame, so shared-element transitions see the
        // inflated child views.
        supportPostponeEnterTransition()

        // Resume the postponed enter transition once the window is about to draw
        window.decorView.apply {
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removing the listener makes it run once; returning true lets that frame
                    // draw.
                    viewTreeObserver.removeOnPreDrawListener(this)
                    supportStartPostponedEnterTransition()

                    return true
                }
            })
        }

        this.contentReady = true

        // Light status bar appearance switches the status bar icons to dark.
        WindowInsetsControllerCompat(window, drawerBinding!!.mainLayout).isAppearanceLightStatusBars = true
    }


    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isReceiverEnabled)
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(finishReceiver, IntentFilter(App.logoutAction))

        // On success, on the main thread, this shows a confirmation, then deletes the local log
        // files and the stored old setup failures.
        logUploadViewModel.uploadResultObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                AlertUtils.showError(this, getString(R.string.report_shared_successfully), ErrorDisplay.ALERT)
                logUploadViewModel.clearLogFiles()
                ProfileHelper.clearOldSetupFailures()
            }
            .also(lifecycleDisposables::add)

        // On an upload error, only an alert is shown, and the log files are kept for another try.
        logUploadViewModel.errorObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                AlertUtils.showError(this, getString(R.string.error_sending_report), ErrorDisplay.ALERT)
            }
            .also(lifecycleDisposables::add)

        Analytics.trackScreenOpened(getScreenName())
    }

    /**
     * The receiver is unregistered before super.onDestroy, matching its registration in onCreate
     * under the same flag.
     */
    override fun onDestroy() {
        if (isReceiverEnabled)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver)

        super.onDestroy()
        Analytics.trackScreenClosed(getScreenName())
        disposables.dispose()
        lifecycleDisposables.dispose()
    }

    override fun onPause() {
        super.onPause()
        disposables.clear()
    }

    override fun onResume() {
        super.onResume()
        // An unchecked cast is needed to pass the concrete class as Class<Any>.
        Analytics.trackScreenLoaded(getScreenName(), javaClass as Class<Any>)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the saved app language, since a configuration change can bring back the system
        // locale.
        LocaleHelper.applyLanguage(this)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so resources resolve in the language that LocaleHelper selects
        // from the start.
        super.attachBaseContext(LocaleHelper.applyLanguage(newBase))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Treats the toolbar Up arrow exactly like the system back action.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A null message shows as empty text; the content view is hidden so only the progress and the
     * message are visible.
     */
    fun showMessage(message: String?) {
        drawerBinding?.apply {
            progressView.visibility = View.VISIBLE
            messageView.text = message ?: ""
            messageView.visibility = View.VISIBLE
            contentView.visibility = View.GONE
        }
    }

    fun showProgressState() {
        drawerBinding?.apply {
            progressView.visibility = View.VISIBLE
            contentView.visibility = View.VISIBLE
            messageView.visibility = View.GONE
        }
    }

    /**
     * A null intent from buildEmailIntent leads to the "no report" alert; a built intent that no
     * app can handle leads to the "no app" alert instead.
     */
    fun shareLogs() {
        buildEmailIntent(
            this,
            emptyArray(),
            "Logs for RemoteLync Android",
            if (ProfileHelper.loadEnvironment().isDev) "App Version: 8.6.4 (Dev)"
            else "App Version: 8.6.4",
            true
        )?.run {
            //check if intent is resolvable
            if (resolveActivity(packageManager) != null) {
                // This goes through the overridden startActivity, so launch failures are logged,
                // not thrown.
                startActivity(this)
            } else {
                AlertUtils.showError(this@BaseActivity, getString(R.string.no_app_available_to_send_report), ErrorDisplay.ALERT)
            }
        } ?: AlertUtils.showError(this, getString(R.string.no_report_available), ErrorDisplay.ALERT)
    }

    fun isToolbarShown(): Boolean {
        return isToolbarVisible
    }

    fun getLocalizedString(@StringRes id: Int): String {
        // Resolves the string in the language stored in the profile rather than in this activity's
        // current configuration.
        return localizedResources(this, Locale(ProfileHelper.getCurrentLanguage().code)).getString(id)
    }

    fun connectToDevice(
        ssid: String?,
        modelId: String?,
        success: (conn: String) -> Unit,
        error: () -> Unit
    ) {
        AppLogger.logDebug(
            "AD__CTD_BA",
            log, "connectToDevice $ssid", true
        )
        // The RemoteSetup connection is used only when both the device and the app target are
        // Android Q or newer; otherwise no connection is attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion(this) >= Build.VERSION_CODES.Q) {
            val setup = App.getRemoteLyncSetup(this)
            // With no ssid, the network is picked by pattern. It is a "Lorvelio-WD" prefix when modelId
            // equals the WIFI_SMOKE_CO model id; in every other case it is a "*" glob that matches
            // any name.
            if (ssid == null) {
                setup.connect(
                    if (modelId == DeviceModel.WIFI_SMOKE_CO.modelId) PatternMatcher(
                        "Lorvelio-WD",
                        PatternMatcher.PATTERN_PREFIX
                    ) else PatternMatcher(
                        "*",
                        PatternMatcher.PATTERN_SIMPLE_GLOB
                    ),
                    null,
                    RemoteSetup.Security.NONE,
                    null,
                    success,
                    error
                )
            } else {
                // With a known ssid, this connects to that exact network as open, with no
                // password.
                setup.connectBySsid(
                    ssid,
                    null,
                    RemoteSetup.Security.NONE,
                    null,
                    success,
                    error
                )
            }
        } else {
            // Because success returns Unit, which is non-null, error runs only when ssid is null;
            // for example, on API 28 with ssid "X", success("X") is called without connecting.
            ssid?.let(success) ?: error()
        }
    }

    fun startAddDevice(
        locId: String?,
        ssid: String?,
        isInitial: Boolean,
        deviceModel: DeviceModel,
        manualFlow: Boolean
    ) {
        // These extra keys must match the ones AddDeviceActivity reads; ssid and locId may be
        // null.
        startActivity(Intent(this, AddDeviceActivity::class.java).apply {
            putExtra("locId", locId)
            putExtra("isInitial", isInitial)
            putExtra("ssid", ssid)
            putExtra("model", deviceModel)
            putExtra("manualFlow", manualFlow)
        })
    }

    fun setToolbarTitle(title: String) {
        supportActionBar?.title = title
    }

    /** Makes the toolbar the action bar again, as setContentView does. */
    fun setupToolbar() {
        setSupportActionBar(toolbar)
    }

    fun setBackButtonVisible(isVisible: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(isVisible)
    }

    /** Shows the app logo in the toolbar, or no icon. */
    fun showToolbarLogo(isVisible: Boolean) {
        supportActionBar?.setDisplayUseLogoEnabled(isVisible)
    }

    fun setProgressVisible(isVisible: Boolean) {
        // Does nothing before setContentView, because drawerBinding is still null.
        drawerBinding?.progressView?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun hideProgress() {
        setProgressVisible(false)
    }

    /** Draws the layout under the status bar (true) or below it (false). */
    fun applyWindowSettings(edgeToEdge: Boolean) {
        // Passing true stops the decor view from fitting system windows, so the content can draw
        // under the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge)
    }

    /**
     * Back in a screen that hosts fragments pops the top one; true when it did.
     */
    fun handleBackPressed(): Boolean {
        // popBackStack is asynchronous, so the entry is removed after this returns; when it
        // returns false, the caller handles back itself.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            return true
        }
        return false
    }

    fun isConnectionAvailable(): Boolean {
        // Any connection type other than NONE counts as available, whatever its quality.
        return NetworkHelper.detectConnectionType(this) != NetworkType.NONE.value
    }

    fun setToolbarVisible(isVisible: Boolean) {
        // The flag is stored first so that a call before setContentView takes effect there. After
        // that, only the visibility changes and the action bar is not set again, so hiding then
        // showing keeps the toolbar as the action bar only if it was visible at setContentView.
        isToolbarVisible = isVisible
        if (!contentReady) return
        drawerBinding?.toolbar?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    fun showWifiSsidDialog(ssid: String?, password: String, callBack: () -> Unit) {
        val dialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        val dialogView = SaveDialogBinding.inflate(layoutInflater)
        dialogView.description.text =
            String.format(getString(R.string.wifi_fetch_ssid_description), ssid)
        dialogView.continueButton.text = getString(R.string.continue_btn)
        dialogView.differentNetworkButton.text = getString(R.string.wifi_ssid_diff_network)
        dialogView.differentNetworkButton.visibility = View.VISIBLE
        dialogView.continueButton.setOnClickListener {
            dialog.dismiss()
            callBack()
        }
        dialogView.differentNetworkButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(dialogView.root)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}
