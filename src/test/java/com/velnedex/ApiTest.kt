package com.velnedex

import android.os.Looper
import android.provider.Settings
import app.bridge.ProfileHelper
import backend.BackendServer
import com.google.gson.JsonNull
import com.velnedex.api.ApiHelper
import com.velnedex.api.DeviceAttachRequest
import com.velnedex.api.NonceRequest
import com.velnedex.api.ServiceGenerator
import com.velnedex.api.SharedPrefsTokenManager
import com.velnedex.api.UserExperienceErrorLogsRequest
import com.velnedex.model.Environment
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import testsupport.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0d1e2b4a67")
        server = BackendServer()
        // Points the API at the local BackendServer. The other environment fields are left empty.
        ProfileHelper.setEnvironment(Environment("local", server.baseUrl(), "", "", ""))
        // ServiceGenerator is a process-wide object: its token interceptor must be this test's App's
        ServiceGenerator::class.java.getDeclaredField("tokenInterceptor").apply { isAccessible = true }.set(null, null)
        // Gives the App a token the server accepts, so authenticated calls get through.
        App.getTokenManager(app).saveToken(server.issueToken())
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun serviceAttachesListsSignsAndTakesLogs() {
        val service = App.getVelnedexService(app)
        val attached = service.attachDevice("loc-1", DeviceAttachRequest(serial = "WD123456", instanceId = "i-1", model = "WD")).blockingGet()
        assertEquals("loc-1", attached.locId)
        // Adds a JSON null "fwrev" to the stored device. Listing must still parse it.
        server.devicesByLocation.getValue("loc-1").single().add("fwrev", JsonNull.INSTANCE)
        assertEquals(listOf("WD123456"), service.getLocationDevices("loc-1").blockingGet().map { it.serialNumber })

        val signed = service.getNonceSignature(NonceRequest(nonce = "n-42")).blockingGet()
        // The signature must equal what the server computes for the same nonce, and the key id
        // must be the server's.
        assertEquals(server.sign("n-42"), signed.signature)
        assertEquals(BackendServer.KEY_ID, signed.keyid)

        val target = service.getAWSLogsUrl().blockingGet()
        val part = MultipartBody.Part.createFormData("file", "app.log", "a log line".toRequestBody("text/plain".toMediaType()))
        // The upload goes to the URL from the previous call. The server files the body and the
        // email under target.key.
        service.uploadToAWSLogs(target.uploadURL!!, "ann@b.test", "Ann", part).blockingAwait()
        assertTrue(String(server.uploads[target.key]!!).contains("a log line"))
        assertEquals("ann@b.test", server.uploadEmails[target.key])
    }

    @Test
    fun unauthorizedAnswerClearsTheToken() {
        val manager = App.getTokenManager(app)
        // Once revoked, the next request gets a 401.
        server.revokeToken(manager.getToken()!!)
        // A successful call yields null, so error!! below fails the test when no HttpException is
        // thrown.
        val error = try {
            App.getVelnedexService(app).getLocationDevices("loc-1").blockingGet()
            null
        } catch (e: HttpException) {
            e
        }
        assertEquals(401, error!!.code())
        assertFalse(manager.hasToken())
        // A fresh SharedPrefsTokenManager reads stored state, so the token must be gone from
        // storage as well as from memory.
        assertNull(SharedPrefsTokenManager().getToken())
    }

    @Test
    fun apiHelperSendsErrorLogsAndStats() {
        ApiHelper.sendUserExperienceErrorLogs(app, UserExperienceErrorLogsRequest(error_code = "AP_AUTH_ERROR", device_serial_number = "WD1"))
        ApiHelper.sendUserExperienceStats(app, true, false)
        val until = System.currentTimeMillis() + 5000
        // Both sends are asynchronous. Poll for up to 5 s in 20 ms steps, then run anything posted
        // to the main looper.
        while ((server.errorLogs.isEmpty() || server.stats.isEmpty()) && System.currentTimeMillis() < until) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("AP_AUTH_ERROR", server.errorLogs.single()["error_code"].asString)
        assertEquals("WD1", server.errorLogs.single()["device_serial_number"].asString)
        assertTrue(server.stats.single()["app_rating"].asBoolean)
        assertFalse(server.stats.single()["error_logs"].asBoolean)
    }
}
