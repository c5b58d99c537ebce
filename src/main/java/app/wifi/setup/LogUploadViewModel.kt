package app.wifi.setup

import al.b_2
import al.c_2
import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import app.bridge.AppLogger
import com.velnedex.App
import com.velnedex.api.AWSUploadUrlResponse
import ak.Observable
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.util.UUID
import nm.MultipartBody
import nm.RequestBody
import nm.MediaType
import org.json.JSONObject
import app.bridge.ProfileHelper
import ek.CompositeDisposable
import org.slf4j.LoggerFactory
import zk.Schedulers

class LogUploadViewModel(private val application: Application) : AndroidViewModel(application) {
    private val disposables = CompositeDisposable()
    private val logger by lazy {
        LoggerFactory.getLogger(
            LogUploadViewModel::class.java,
        )
    }
    private val errorSubject: b_2<Throwable> = b_2.create()
    val errorObservable: Observable<Throwable>
        get() = errorSubject.share()

    var isUploading = false
    private val uploadResultSubject: c_2<Boolean> = c_2.create()
    val uploadResultObservable: Observable<Boolean>
        get() = uploadResultSubject.share()
    private val TAG = "SP_VM"

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    // Empties every file in the logback directory
    fun clearLogFiles() {
        // This path is fixed and does not come from getFilesDir().
        val logfilepath = "/data/data/com.example.app/files/logback"
        val file = File(logfilepath)
        if (file.exists()) {
            val filesname = file.listFiles()
            if (filesname != null && filesname.isNotEmpty()) {
                "Log file:${file.name} has files: ${file.exists()}"
                if (file.exists() && file.isDirectory) {
                    val childcount = file.listFiles()
                    if (childcount != null) {
                        val children = childcount
                        val count = childcount.size

                        // Opening each file with a non-appending FileWriter cuts it to zero
                        // length; the files stay on disk.
                        for (index in 0 until count) {
                            val vs = children[index]
                            val fw = FileWriter(vs)
                            val print_out = PrintWriter(fw, false)
                            print_out.flush()
                            print_out.close()
                            fw.close()
                        }
                    }
                }
            }
        }
    }

    private fun uploadLogs(response: AWSUploadUrlResponse, logfile: File) {
        // Integer division rounds down, so a file under 1024 bytes counts as 0 KB and is not
        // uploaded.
        val fileSizeInKB: Long = logfile.length() / 1024
        if (fileSizeInKB < 1) {
            AppLogger.getInstance().setLogSilenced(false)
            isUploading = false
            return
        }
        val upload = RequestBody.create(MediaType.parse("text/plain"), logfile)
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
                    errorSubject.e(it)
                    AppLogger.getInstance().setLogSilenced(false)
                    isUploading = false
                }),
        )
    }

    private fun onUploadSuccess(file: File) {
        uploadResultSubject.e(true)
        AppLogger.getInstance().setLogSilenced(false)
        isUploading = false
        Log.e("TAG", "Sent successfully: " + file.length())
    }

    @SuppressLint("CheckResult")
    fun sendFeedback(
        comment: String,
        blob: String?,
        deviceSerialNumber: String? = null,
        deviceModel: String? = null,
        isFirstSetup: Boolean? = null,
        errorMessage: String = "",
        isLogsAttached: Boolean = true,
    ) {
        val profileID = ProfileHelper.getProfileId(App.getInstance())
        val profileName = ProfileHelper.getProfileName(App.getInstance())
        val profileEmailID = ProfileHelper.getProfileEmail(App.getInstance())
        // A fresh random ID is made for each feedback call, so it does not stay the same from one
        // report to the next.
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
        blob?.let { obj.put("Error Code", it) }

        obj.put("Error Description", errorMessage)
        obj.put("isFirstDevice", if (isFirstSetup == true) "Yes" else "No")
        // The feedback JSON is written into the log file before upload, so it travels with the
        // logs.
        AppLogger.getInstance().writeLogFile(obj.toString())
        // Logging is silenced while logs are attached, so the file stays put during upload; every
        // upload exit path turns it back on.
        AppLogger.getInstance().setLogSilenced(isLogsAttached)
        // This path must point at the same logback directory that clearLogFiles empties.
        val logFile = File(App.getInstance().getFilesDir().getPath() + "/logback/app.log")
        if (logFile.exists() && isLogsAttached) {
            // This subscription is not added to disposables, so clearing the view model does not
            // cancel it.
            App
                .getVelnedexService(application)
                .getAWSLogsUrlWithDefaults()
                .subscribeOn(Schedulers.io())
                .subscribe({ response: AWSUploadUrlResponse ->
                    if (!isUploading) {
                        isUploading = true
                        uploadLogs(response, logFile)
                    }
                }) {
                    errorSubject.e(it)
                    // If the URL request fails, isUploading was never set, so only silencing needs
                    // undoing.
                    AppLogger.getInstance().setLogSilenced(false)
                }
        }
    }
}
