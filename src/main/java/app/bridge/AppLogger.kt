/*
 * Routes the app's log messages to an SLF4J logger and, when ProfileHelper.isLogEnabled() is true,
 * appends them to a debugLogs.txt file. On Android Q and later that file is an entry in the shared
 * Downloads collection, and its URI is cached in App.deepLinkUri. On older versions it sits in the
 * app's external files directory. debugEnabled drives both console logging and the OkHttp
 * interceptor's level, so it is changed through setDebugEnabled, either directly or when a silent
 * profile-change broadcast arrives. initialize must run first, because the file writer reads
 * appContext.
 */
package app.bridge

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.MediaStore
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import okhttp3.logging.HttpLoggingInterceptor
import com.velnedex.App
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.Charset

@SuppressLint("StaticFieldLeak")
object AppLogger {
    // ==============================
    // Fields
    // ==============================

    @JvmField
    var debugEnabled = false
    /**
     * This flag only gates console output. File writes still happen whenever
     * ProfileHelper.isLogEnabled() is true.
     */
    @JvmField
    var logSilenced = false                  // suppresses logger output
    /**
     * This is initialized while debugEnabled is still false, so it starts as NONE. Afterwards only
     * setLogLevel changes it, and it keeps the interceptor's level in step.
     */
    private var logLevel: HttpLoggingInterceptor.Level = currentLogLevel()

    // OkHttp logging setup
    val log by lazy(OkHttpLoggerProvider)
    /**
     * A single interceptor is built once and handed out by getInterceptor. Turning debug on or off
     * later changes its level in place, so clients that already hold it follow the new setting.
     */
    private val interceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor { message ->
            logOkHttpMessage(message)
        }.apply {
            setLevel(logLevel)
        }

    // Silent update broadcast
    private val silentUpdateReceiver = SilentUpdateReceiver()

    // Android context for LocalBroadcastManager and storage
    @SuppressLint("StaticFieldLeak")
    lateinit var appContext: Context

    // Set once writing to the Downloads collection has failed
    private var downloadLogDisabled = false

    // ==============================
    // Public Method
    // ==============================
    fun getInterceptor(): HttpLoggingInterceptor = interceptor

    /**
     * The interceptor emits lines only at BASIC level, which setDebugEnabled ties to debugEnabled.
     * This check drops lines that arrive when the flag is off.
     */
    fun logOkHttpMessage(message: String) {
        if (debugEnabled) {
            logInfo("OkHttp", log, message)
        }
    }

    // ==============================
    // Private functions
    // ==============================

    private fun currentLogLevel(): HttpLoggingInterceptor.Level {
        // true maps to BASIC (request and response lines) and false maps to NONE.
        return if (debugEnabled) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
    }

    // ==============================
    // Internal Logger Provider
    // ==============================
    private object OkHttpLoggerProvider : () -> Logger {
        /**
         * Calls LoggerFactory only on first use of the lazy log property, and names the logger
         * "OkHttp".
         */
        override fun invoke() = LoggerFactory.getLogger("OkHttp")
    }

    // ==============================
    // File Logging
    // ==============================
    // Synchronized, so lines logged at once from several threads go to one Downloads entry.
    @Synchronized
    @SuppressLint("StaticFieldLeak")
    fun writeLogFile(tag: String, s: String?) {
        // Q and later write through MediaStore, since a shared Downloads entry needs no storage
        // path. Older versions append to a plain file under getExternalFilesDir.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Once an IllegalStateException has been seen, this flag stays true, and every later
            // Q+ write is skipped for the life of the process.
            if (!downloadLogDisabled) {
                try {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, "debugLogs.txt")
                        put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/logs")
                    }
                    // A missing cached URI causes a new debugLogs.txt row to be inserted in
                    // Download/logs. If the resolver is null or insert returns null, the method
                    // returns without writing anything, and the next call tries again.
                    val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
                    if (App.deepLinkUri == null)
                        App.deepLinkUri = appContext.contentResolver?.let { resolver ->
                            resolver.insert(collection, values)
                        } ?: return
                    // Mode "wa" opens for write-append, so each call adds a "tag: message" line
                    // plus a newline to the same entry instead of truncating it.
                    App.deepLinkUri?.let { uri ->
                        appContext.contentResolver?.openOutputStream(uri, "wa")?.use {
                            it.write("$tag: $s".toByteArray(Charset.defaultCharset()))
                            it.write("\n".toByteArray(Charset.defaultCharset()))
                        }
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    // Unlike the two catches below, this case stops Downloads logging for good
                    // rather than retrying with a new entry.
                    downloadLogDisabled = true
                } catch (e: IOException) {
                    // The cached entry was deleted by the user: the next call inserts a new one.
                    e.printStackTrace()
                    App.deepLinkUri = null
                } catch (e: SecurityException) {
                    // The cached entry may no longer be opened: the next call inserts a new one.
                    e.printStackTrace()
                    App.deepLinkUri = null
                }
            }
        } else {
            // The logs directory is created only when missing. mkdir creates just one level, so
            // the parent files directory must already exist.
            val logsDir = File("${appContext.getExternalFilesDir(null)}/logs")
            if (!logsDir.exists()) logsDir.mkdir()
            val file = File(logsDir, "debugLogs.txt")
            if (!file.exists()) {
                try {
                    file.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            try {
                // FileOutputStream opens in append mode (true). Only the message and a newline are
                // written here, without the tag.
                val ops = OutputStreamWriter(FileOutputStream(file, true))
                ops.write(s)
                ops.write("\n")
                ops.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // ==============================
    // Logging Methods
    // ==============================
    fun logDebug(
        tag: String,
        logger: Logger,
        message: String,
        isDebuggable: Boolean = debugEnabled
    ) {
        // Console output needs both the debug flag and no silencing; the file write below depends
        // only on ProfileHelper.isLogEnabled().
        if (isDebuggable && !logSilenced) {
            logger.debug("$tag:$message")
        }
        if (ProfileHelper.isLogEnabled()) {
            writeLogFile(tag, message)
        }
    }

    /**
     * This works the same way as logDebug, but sends console output through logger.info.
     */
    fun logInfo(tag: String, logger: Logger, message: String, isDebuggable: Boolean = debugEnabled) {
        if (isDebuggable && !logSilenced) {
            logger.info("$tag:$message")
        }
        if (ProfileHelper.isLogEnabled()) {
            writeLogFile(tag, message)
        }
    }

    /**
     * Unlike the other levels, isDebuggable has no default here, so every caller must say whether
     * console output is allowed.
     */
    fun logWarn(tag: String, logger: Logger, message: String, isDebuggable: Boolean) {
        if (isDebuggable && !logSilenced) {
            logger.warn("$tag:$message")
        }
        if (ProfileHelper.isLogEnabled()) {
            writeLogFile(tag, message)
        }
    }

    /**
     * The console gets the message and the throwable without the tag prefix. The file only
     * receives the message text.
     */
    fun logError(
        tag: String, logger: Logger, message: String,
        error: Throwable,
        isDebuggable: Boolean = debugEnabled
    ) {
        if (isDebuggable && !logSilenced) {
            logger.error(message, error)
        }
        if (ProfileHelper.isLogEnabled()) {
            writeLogFile(tag, message)
        }
    }

    // ==============================
    // Initialization
    // ==============================
    @SuppressLint("StaticFieldLeak")
    fun initialize(context: Context, enabled: Boolean = ProfileHelper.isLogEnabledPreference(context)) {
        // This must be set before any file write, because writeLogFile reads the lateinit
        // appContext and would otherwise throw.
        AppLogger.appContext = context

        // Sets both the flag and the interceptor level from the stored preference, or from the
        // value the caller passes.
        setDebugEnabled(enabled)

        // Registers with the local broadcast manager only, so just broadcasts sent inside this app
        // reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            silentUpdateReceiver,
            IntentFilter("ACTION_SILENT_NOTIFICATION_UPDATES")
        )
    }

    /**
     * Passes true for isDebuggable, so user messages reach the console even when debugEnabled is
     * false. Only logSilenced suppresses them.
     */
    fun logUserMessage(message: String) {
        logDebug("--User--", App.logger, message, true)
    }

    /**
     * Always updates the flag before the level, because currentLogLevel() reads debugEnabled.
     */
    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
        setLogLevel(currentLogLevel())
    }

    private fun setLogLevel(level: HttpLoggingInterceptor.Level) {
        logLevel = level
        interceptor.setLevel(logLevel)
    }

    fun setLogSilenced(b: Boolean) {
        logSilenced = b
    }

    // ==============================
    // Broadcast Receiver
    // ==============================
    class SilentUpdateReceiver : BroadcastReceiver() {
        /**
         * Only a broadcast with eventGroupName "user_ext" and type "profile_change" has any
         * effect. It re-reads the log preference and re-applies it through setDebugEnabled. Other
         * extras, or a null intent, are ignored.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let {
                if (it.action == "ACTION_SILENT_NOTIFICATION_UPDATES") {
                    val eventGroupName = it.getStringExtra("eventGroupName")
                    val type = it.getStringExtra("type")
                    if (eventGroupName == "user_ext" && type == "profile_change") {
                        setDebugEnabled(ProfileHelper.isLogEnabledPreference(context))
                    }
                }
            }
        }
    }
}
