package app.wifi.setup

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import app.bridge.AppLogger
import bridge.BleSupportChecker
import org.json.JSONObject
import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SplashViewModel(application: Application) : AndroidViewModel(application) {
    private val tag: String = "SplashViewModel"
    val logger: Logger by lazy { LoggerFactory.getLogger(SplashViewModel::class.java) }


    /**
     * An explicit json argument always wins. Deep-link extras are used only when json is null, and
     * are written as a flat JSON object. If that fails, null is returned.
     */
    fun resolveExtrasJson(json: String?, intent: Intent?): String? {
        val deepLinkExtras = parseDeepLink(intent);

        var extrasJson = json;
        if(extrasJson == null && deepLinkExtras != null) {
            try {
                val extrasJsonObject = JSONObject()

                val keys = deepLinkExtras.keys

                for (key in keys) {
                    extrasJsonObject.put(key, deepLinkExtras[key]);
                }

                extrasJson = extrasJsonObject.toString()
            } catch (e: Exception) {}
        }
        return extrasJson;
    }

    fun checkBleSupport(context: Context): Boolean {
        return BleSupportChecker().isSupported(context);
    }

    /**
     * A rooted device has a su binary on the usual paths, or a build signed with test keys.
     */
    fun isDeviceRooted(context: Context): Boolean {
        val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su")
        return Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
    }

    /**
     * Returns null unless the intent is ACTION_VIEW. Otherwise the map always has "code" and
     * "email" keys, which may be null.
     */
    fun parseDeepLink(intent: Intent?): Map<String, String?>? {

        if (intent?.action != Intent.ACTION_VIEW) return null;

        // The intent cannot be null here, because its action has to equal ACTION_VIEW.
        val data = Uri.parse(intent?.dataString)

        val path = data.path
        // The query carries codes and e-mail addresses, so it is left out of the log
        AppLogger.logDebug(tag, logger,"Uri: ${data.buildUpon().clearQuery().build()}, scheme: ${data.scheme} path: $path")
        val deepLinkExtras = mutableMapOf<String, String?>();

        if (!path.isNullOrEmpty()) {
            when (path) {
                "/.well-known/assetlinks.json" -> {
                    deepLinkExtras["type"] = "integration"
                }
                "/invite" -> {
                    deepLinkExtras["type"] = "invite"
                }
                "/email" -> {
                    deepLinkExtras["type"] = "verifyEmail"
                }
                "/password" -> {
                    deepLinkExtras["type"] = "resetPassword"
                }
                else -> {
                    // An unrecognised path is passed through unchanged as the type.
                    deepLinkExtras["type"] = path
                }
            }
        } else {
            // Without a path (a link with only a host and a query has an empty one), only the
            // remotelync-invite scheme sets a type. Any other scheme leaves "type" absent.
            when (data.scheme) {
                "remotelync-invite" -> {
                    deepLinkExtras["type"] = "invite"
                }
            }
        }

        var code = data.getQueryParameter("code");

        // Drops a single trailing padding character
        if(code != null) {
            if(code.endsWith("=")) {
                // For example, "abc==" becomes "abc=".
                code = code.substring(0, code.length - 1 )
            }
        }

        deepLinkExtras["code"] = code;
        deepLinkExtras["email"] = data.getQueryParameter("email");

        return deepLinkExtras;
    }
}
