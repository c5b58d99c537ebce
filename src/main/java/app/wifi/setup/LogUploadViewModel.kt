/*
 * Collects user feedback and, when asked, uploads the app's logback log file to a URL fetched from
 * the backend service. sendFeedback writes the feedback as a JSON log entry, silences further
 * logging, then requests an upload URL; uploadLogs sends the file as a multipart body and
 * onUploadSuccess reports true on the result subject. The isUploading flag lets one upload run at
 * a time, and each path that ends an upload clears it and turns logging back on. clearLogFiles
 * separately truncates each file in the same logback directory.
 */
package app.wifi.setup

import io.reactivex.subjects.PublishSubject
import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import app.bridge.AppLogger
import com.velnedex.App
import com.velnedex.api.AWSUploadUrlResponse
import io.reactivex.Observable
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import app.bridge.ProfileHelper
import io.reactivex.disposables.CompositeDisposable
import org.slf4j.LoggerFactory
import io.reactivex.schedulers.Schedulers

class LogUploadViewModel(private val application: Application) : AndroidViewModel(application) {
    /**
     * Holds the upload subscriptions so onCleared can dispose of them when the view model goes
     * away.
     */
    private val disposables = CompositeDisposable()
    private val logger by lazy {
        LoggerFactory.getLogger(
            LogUploadViewModel::class.java,
        )
    }
    private val errorSubject: PublishSubject<Throwable> = PublishSubject.create()
    val errorObservable: Observable<Throwable>
        get() = errorSubject.share()

    /**
     * Set when an upload starts and cleared on success, on failure or when the file is too small;
     * while true, further URL responses are ignored.
     */
    var isUploading = false
    private val uploadResultSubject: PublishSubject<Boolean> = PublishSubject.create()
    val uploadResultObservable: Observable<Boolean>
        get() = uploadResultSubject.share()
    private val TAG = "SP_VM"

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    // Empties every file in the logback directory
    fun clearLogFiles() {
        val logfilepath = application.filesDir.path + "/logback"
        val file = File(logfilepath)
        if (file.exists()) {
            val files = file.listFiles()
            if (files != null && files.isNotEmpty()) {
                "Log file:${file.name} has files: ${file.exists()}"
                if (file.exists() && file.isDirectory) {
                    val children = file.listFiles()
                    if (children != null) {
                        val count = children.size

                        for (index in 0 until count) {
                            val logFile = children[index]
                            // Opening a FileWriter without append truncates the file to zero
                            // length; the writers are closed at once, so each file is left empty
                            // rather than deleted.
                            val fileWriter = FileWriter(logFile)
                            val printWriter = PrintWriter(fileWriter, false)
                            printWriter.flush()
                            printWriter.close()
                            fileWriter.close()
                        }
                    }
                }
            }
        }
    }

    private fun uploadLogs(response: AWSUploadUrlResponse, logfile: File) {
        // Integer division: a 1023-byte file gives 0 and is skipped, a 2048-byte file gives 2 and
        // is uploaded.
        val fileSizeInKB: Long = logfile.length() / 1024
        // A skipped file emits nothing on either subject; it only resets the logging and upload
        // state.
        if (fileSizeInKB < 1) {
            AppLogger.setLogSilenced(false)
            isUploading = false
            return
        }
        val upload = RequestBody.create("text/plain".toMediaTypeOrNull(), logfile)
        val body = MultipartBody.Part.create(upload)

        disposables.add(
            App.getVelnedexService(application)
                .uploadToAWSLogs(
                    response.uploadURL as String,
                    response.headers?.userEmail as String,
                    response.headers!!.userName as String,
                    body,
                ).subscribeOn(Schedulers.io())
                .subscribe({
                    onUploadSuccess(logfile)
                }, {
                    errorSubject.onNext(it)
                    AppLogger.setLogSilenced(false)
                    isUploading = false
                }),
        )
    }

    private fun onUploadSuccess(file: File) {
        uploadResultSubject.onNext(true)
        AppLogger.setLogSilenced(false)
        isUploading = false
        // Logged at error level under the literal tag "TAG", showing the file size in bytes.
        Log.e("TAG", "Sent successfully: " + file.length())
    }

    @SuppressLint("CheckResult")
    fun sendFeedback(
        comment: String,
        errorCode: String?,
        deviceSerialNumber: String? = null,
        deviceModel: String? = null,
        isFirstSetup: Boolean? = null,
        errorMessage: String = "",
        isLogsAttached: Boolean = true,
    ) {
        val profileID = ProfileHelper.getProfileId(App.instance)
        val profileName = ProfileHelper.getProfileName(App.instance)
        val profileEmailID = ProfileHelper.getProfileEmail(App.instance)
        // A new random UUID on every call, so two feedback entries from one phone carry different
        // IDs.
        val deviceID: String = UUID.randomUUID().toString()

        val obj = JSONObject()
        obj.put("AppVersion", "8.6.4(1825)")
        obj.put("UserID", profileID)
        obj.put("Username", profileName)
        obj.put("Email id", profileEmailID)
        obj.put("deviceID", deviceID)
        obj.put("Mobile OS", "Android(" + Build.VERSION.SDK_INT + ")")
        obj.put("Comment", comment)

        deviceSerialNumber?.let { obj.put("Device serial Number", it) }
        deviceModel?.let { obj.put("Device model", it) }
        errorCode?.let { obj.put("Error Code", it) }

        obj.put("Error Description", errorMessage)
        // Null and false both map to "No".
        obj.put("isFirstDevice", if (isFirstSetup == true) "Yes" else "No")
        // Logged before setLogSilenced is called below, so this entry is written while logging is
        // still on.
        AppLogger.logInfo(TAG, logger, obj.toString(), true)
        // With isLogsAttached false this passes false, so logging stays on and no upload follows.
        AppLogger.setLogSilenced(isLogsAttached)
        val logFile = File(App.instance.getFilesDir().getPath() + "/logback/app.log")
        // A missing file or isLogsAttached false ends here, with no result or error emitted.
        if (logFile.exists() && isLogsAttached) {
            App
                .getVelnedexService(application)
                .getAWSLogsUrl()
                .subscribeOn(Schedulers.io())
                .subscribe({ response: AWSUploadUrlResponse ->
                    if (!isUploading) {
                        isUploading = true
                        // A response without the URL or its headers fails the upload here
                        try {
                            uploadLogs(response, logFile)
                        } catch (e: Exception) {
                            errorSubject.onNext(e)
                            AppLogger.setLogSilenced(false)
                            isUploading = false
                        }
                    }
                }) {
                    // A failed URL request restores logging but leaves isUploading untouched,
                    // since this path never set it.
                    errorSubject.onNext(it)
                    AppLogger.setLogSilenced(false)
                }
        }
    }
}
