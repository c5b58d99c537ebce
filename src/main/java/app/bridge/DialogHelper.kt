/*
 * Stateless helpers used around the app's dialogs and support flows. They build the log-report
 * dialog and an email intent that attaches log files, and map error codes to text. They read Wi-Fi
 * and package details, open help screens and web pages, and validate user input. Each function
 * takes the Context or Activity it works on and keeps nothing between calls.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.binding.ErrorReportingDialogBinding
import app.res.SdkFacade
import com.velnedex.api.ApiHelper
import com.lorvelio.android.monitor1.R
import java.io.File
import java.util.Locale

fun showLogReportDialog(context: Context, sendLogWithCommentClick: (String)-> Unit, doNotSendLogClick: ()-> Unit): AlertDialog {
    val binding = ErrorReportingDialogBinding.inflate(LayoutInflater.from(context))

    // Stats are sent each time the dialog is built, before the user has answered it.
    ApiHelper.sendUserExperienceStats(
        context,
        false,
        true
    )

    // The dialog is returned unshown, so the caller must call show(). Because it is not
    // cancelable, back presses and outside taps do not close it, and one of the two buttons
    // decides the outcome.
    return AlertDialog.Builder(context)
        .setTitle(R.string.help_us_improve)
        .setView(binding.root)
        .setMessage(R.string.error_logs_reporting_msg)
        .setPositiveButton(R.string.send) { _, _ ->
            sendLogWithComment(binding,sendLogWithCommentClick)
        }
        .setNegativeButton(R.string.do_not_send) { dialog, _ ->
            doNotSendLogClick.invoke()
            // The callback runs before the dialog is dismissed.
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
}

private fun sendLogWithComment(view: ErrorReportingDialogBinding, sendLogWithCommentClick:(String)-> Unit){
    // The comment is read when Send is clicked, so the callback gets whatever was typed, possibly
    // an empty string.
    sendLogWithCommentClick.invoke(view.errorReportingComment.text.toString())
}


fun errorMessageFor(errorType: String, context: Context): String {
    // Only NoWifiFound is localized. Any unlisted type, including an empty string, falls through
    // to the timeout message.
    return when (errorType) {
        "BLEError" -> "No BLE Device found."
        "ProblemSetup" -> "Failed to link Wi-Fi Alarm to location"
        "NoWifiFound"-> context.getString(R.string.no_wifi_network_detected_heading)

        "WrongPassword" -> "WRONG_PASSWORD_ERROR"

        "ALREADY_PAIRED"-> "Already Paired"

        "OTA_ERROR"-> "OTA_ERROR"

        else -> "Wi-Fi connection timed-out after 120 seconds."
    }
}

fun stripQuotes(quotedString: String?): String? {
    // Removes at most one leading and one trailing double quote, so "\"Home\"" becomes "Home"
    // while inner quotes stay. A null input returns null.
    return quotedString?.replace("^\"|\"$".toRegex(), "")
}



fun currentWifiSsid(context: Context): String {
    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val info = wifiManager.connectionInfo
    // The fallback text is used only when the SSID itself is null.
    return stripQuotes(info.ssid) ?: "<unknown ssid>"
}


/**
 * Returns null unless the logback folder exists and holds at least one file whose name starts with
 * "app", such as app.log. Otherwise it returns a multi-attachment send intent carrying those
 * files.
 */
fun buildEmailIntent(
    context: Context,
    recipients: Array<String>?,
    subject: String?,
    text: String?,
    flag: Boolean
): Intent? {

    val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
    intent.type = "plain/text"
    intent.putExtra(Intent.EXTRA_EMAIL, recipients)
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, text)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    val uris = ArrayList<Uri>()


    // open log folder
    val dir = File(context.filesDir, "logback")
    val files = if (dir.exists()) {
        dir.listFiles { _, name -> name.startsWith("app") }!!
    } else {
        // No log folder, nothing to attach.
        return null;
    }

    val fileCount = files.size
    if (fileCount > 0) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val authority = context.applicationContext.packageName + ".fileprovider"
            for (i in 0 until fileCount) {
                uris.add(FileProvider.getUriForFile(context, authority, files[i]))
            }
        } else {
            for (i in 0 until fileCount) {
                uris.add(Uri.parse("file://" + files[i].absolutePath))
            }
        }
    }else{
        // No log files, nothing to attach.
        return null;
    }

    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // ACTION_SEND_MULTIPLE expects its attachments as an ArrayList in EXTRA_STREAM.
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

    return intent
}

fun localizedResources(context: Context, locale: Locale): Resources {
    // The configuration is copied so the caller's context keeps its own locale. Only the returned
    // Resources resolve strings for the given locale.
    return with(Configuration(context.resources.configuration)) {
        setLocale(locale)
        context.createConfigurationContext(this).resources
    }
}

fun targetSdkVersion(context: Context): Int {
    return try {
        val info = context.packageManager.getApplicationInfo(context.packageName, 0)
        info.targetSdkVersion
    } catch (e: Exception) {
        0
    }
}

fun canOpenUri(context: Context, uri: Uri): Boolean {
    try {
        // The stream is opened only to probe readability and is closed at once. A null stream or
        // any exception means false.
        val stream = context.contentResolver.openInputStream(uri)
        stream?.close()
        return stream != null
    } catch (e: Exception) {
        // An unreadable uri counts as not openable.
    }

    return false
}


fun TextView.setTextFromResource(resId: Int) {
    // The resource string is interpreted as HTML, so markup tags are rendered rather than shown
    // literally.
    this.setHtmlText(context.getString(resId))
}

private fun TextView.setHtmlText(value: String) {
    // API 24 and later take a mode flag. Older versions use the single-argument form.
    this.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(value)
    }
}


fun openQuestion(activity: Activity, questionPublishId: String, withOptions: Boolean = true) {
    // With options, the FAQ screen gets the contact-us config. Without them, null is passed.
    if (withOptions) {
        SdkFacade.showSingleFAQ(
            activity,
            questionPublishId,
            contactUsAlways()
        )
    } else {
        SdkFacade.showSingleFAQ(activity, questionPublishId, null)
    }
}

fun openSupport(activity: Activity, withOptions: Boolean = true) {
    if (withOptions) {
        SdkFacade.showConversation(
            activity,
            contactUsAlways()
        )
    } else {
        SdkFacade.showConversation(activity, null)
    }
}

private fun contactUsAlways(): Map<String, Any> = mapOf("enableContactUs" to "always")

// Password: at least one digit, at least one lowercase letter, at least one uppercase letter, at least 8 characters long
fun validatePassword(context: Context, password: String): String? {
    val passwordValidationMessage = context.getString(R.string.error_password_filed_required)
    // Because matches() tests the whole string, the length rule applies to the full password. For
    // example, "Passw0rd" passes, while "password1" fails for lack of an uppercase letter.
    val regexp = "(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,}"
    val matches = password.matches(regexp.toRegex())
    return if (!matches) {
        passwordValidationMessage
    } else {
        // validation successful
        null
    }
}

fun isValidInput(str: String?): Boolean {
    // Length is counted after trimming. For example, "  hello world " trims to 11 characters and
    // passes, while "   abc    " fails.
    return str != null && str.isNotEmpty() && str.trim().length >= 10
}

/**
 * Opens the url in whatever app views it (the browser), when there is one.
 */
fun openUrl(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // When no app can handle the URL, the call returns without feedback instead of letting
    // startActivity throw ActivityNotFoundException.
    if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
    }
}
