package com.velnedex

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testsupport.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration

/**
 * The start command (README): starts the app as Android does, from the launcher activity past the
 * splash, says which screen is up and saves a PNG of each under target/screens/, then prints the app's log.
 * A payload can be given: -Dpayload='{"type":"invite"}'.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as App
        AndroidKeyStoreStandIn.install()
        // Content providers are created before the first activity, in the order Android uses.
        createProviders(app)
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("payload")?.let { intent.putExtra("payload", it) }
        // At most two screens: the launcher activity, then whatever it starts. The loop stops
        // early if nothing was started.
        for (n in 1..2) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val screen = Robolectric.buildActivity(type, intent).setup().get()
            println("on screen: ${type.name}, payload: ${intent.getStringExtra("payload")}")
            save(screen, File("target/screens/$n-${type.simpleName}.png"))
            // Two seconds of looper time let the splash's delayed start run before the next intent
            // is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // nextStartedActivity removes the intent it returns. Null means no screen followed, so
            // the loop ends.
            intent = shadowOf(screen).nextStartedActivity ?: break
        }
        println("files/logback/app.log:\n" + File(app.filesDir, "logback/app.log").readText())
    }

    companion object {
        /** Creates the manifest's content providers, as Android does before the first activity (Robolectric does not). */
        fun createProviders(app: Application) {
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
        }
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        // createBitmap rejects a zero width or height, which an unlaid-out view can have, so each
        // side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates target/screens on the first run.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}
