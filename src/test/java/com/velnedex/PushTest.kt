package com.velnedex

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.lorvelio.android.monitor1.R
import com.velnedex.notification.FcmListenerService
import com.velnedex.notification.NotificationHelper
import com.velnedex.view.LorvelioFlutterActivity
import lorvelio.secure.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * JUnit builds a new test instance for every test, so each test gets its own service.
     */
    private val service = Robolectric.buildService(FcmListenerService::class.java).create().get()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // the helper is a process-wide singleton: bind it to this test's application
        NotificationHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The RemoteMessage carries only a data map, like a data-only FCM message.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())

    @Test
    fun supportPushGoesToTheSdk() {
        // origin "helpshift" sends the push to the SDK, which posts exactly one notification.
        push("origin" to "helpshift", "issue_id" to "42")
        // the SDK's own notification for the conversation is posted
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, manager.allNotifications.size)
    }

    @Test
    fun silentPushesAreBroadcastWithOrWithoutData() {
        val received = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
        }, IntentFilter("ACTION_SILENT_NOTIFICATION_UPDATES"))

        // Fields inside the "data" JSON become extras. A profile_change is grouped as "user_ext".
        push("notifyType" to "silent-push", "data" to """{"type":"profile_change","locId":"loc-1","eventId":"e-1"}""")
        // Without "data", the type is read from the push itself and the group name is empty.
        push("notifyType" to "silent-push", "type" to "device_update")
        // The broadcasts are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("user_ext", ""), received.map { it.getStringExtra("eventGroupName") })
        assertEquals(listOf("profile_change", "device_update"), received.map { it.getStringExtra("type") })
        assertEquals("loc-1", received[0].getStringExtra("locId"))
    }

    @Test
    fun pushWithBodyPostsANotificationThatOpensTheFlutterHost() {
        AppPreferences.putString("profile_email", "ann@b.test", true)
        push("body" to "Battery low in the kitchen", "title" to "Kitchen", "type" to "battery_low", "locId" to "loc-1", "eventId" to "ev-7")

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification id is eventId.hashCode(), so a later push for the same event replaces
        // its notification.
        val notification = manager.getNotification("ev-7".hashCode())
        // The channel id carries the vibrate setting along with the sound name.
        assertEquals("default&vibrate=true", notification.channelId)
        assertEquals(R.drawable.ic_warning_notification, notification.smallIcon.resId)
        assertEquals("Battery low in the kitchen", shadowOf(notification).contentText)
        assertEquals("Kitchen", shadowOf(notification).contentTitle)
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LorvelioFlutterActivity::class.java.name, opens.component!!.className)
        // The tap intent keeps only the type in its payload and marks the launch as coming from a
        // notification.
        assertEquals("""{"type":"battery_low"}""", opens.getStringExtra("payload"))
        assertTrue(opens.getBooleanExtra("isFromNotification", false))
    }
}
