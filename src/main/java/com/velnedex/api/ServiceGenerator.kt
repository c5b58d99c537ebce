/*
 * Builds the HTTP stack the app uses: an OkHttp client for the remote API, a separate client for
 * direct connections to a device on a local network, and the Retrofit and Gson setup that sits on
 * top. createService builds a fresh client and Retrofit on every call and keeps the latest
 * Retrofit in a field. The token and analytics interceptors are created once and shared by every
 * client built afterwards. An API request passes the interceptors in the order they are added:
 * timer start, common headers, auth token, redirect retry, logging and analytics timer stop, then
 * the network-level counter of in-flight writes.
 */
package com.velnedex.api

import app.analytics.Analytics
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.webkit.URLUtil
import app.bridge.ApiNameMapper
import app.bridge.AppLogger
import app.bridge.DateTypeAdapter
import app.bridge.ProfileHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.velnedex.App
import com.velnedex.model.FwRev
import com.lorvelio.android.monitor1.R
import event.EventStatus
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.slf4j.LoggerFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.lang.reflect.Type
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object ServiceGenerator {

    /**
     * Source of the auth token that TokenInterceptor attaches; clearToken is called when the API
     * answers 401.
     */
    interface TokenManager {
        fun getToken(): String?
        fun clearToken()
        fun hasToken(): Boolean
    }

    /**
     * Holds the Retrofit from the latest createService call and is null until the first one.
     */
    private var retrofit: Retrofit? = null
    /**
     * Built on the first createOkHttpClient call and reused by every later client, so the token
     * manager taken from that first context stays in use.
     */
    private var tokenInterceptor: TokenInterceptor? = null
    private var analyticsInterceptor: AnalyticsInterceptor? = null
    private val TRUST_STORE_PASSWORD = "<trust-store-password>"
    private val fwRevType: Type = object : TypeToken<FwRev>() {}.type

    private val log by lazy { LoggerFactory.getLogger(ServiceGenerator::class.java) }

    /**
     * Number of PATCH and POST requests currently on the wire, kept by the network interceptor in
     * createOkHttpClient; it drops back by one even when a request fails.
     */
    val postsInProgress = AtomicInteger(0)

    /**
     * When true, a 401 leaves the stored token in place instead of clearing it; only this object
     * can change it.
     */
    var isVerificationIntent: Boolean = false
        private set

    fun getRetrofit(): Retrofit? {
        return retrofit
    }

    /**
     * Each call builds a new client and Retrofit and replaces the stored one, so services created
     * earlier keep their own older instance.
     */
    fun <S> createService(ctx: Context, serviceClass: Class<S>): S {
        val httpClient = createOkHttpClient(ctx)
        retrofit = createRetrofitBuilder(ctx).client(httpClient).build()
        return retrofit!!.create(serviceClass)
    }

    fun createOkHttpClient(context: Context): OkHttpClient {
        val environment = ProfileHelper.loadEnvironment()
        val enabledConnectionSpec = ArrayList<ConnectionSpec>()
        enabledConnectionSpec.add(ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build())
        // an environment without a host for certificate signing (a local server) is plain http and unpinned
        if (environment.hostNameForCertSigning.isEmpty()) enabledConnectionSpec.add(ConnectionSpec.CLEARTEXT)

        // Uses a 10 MiB response cache in the app cache directory, 15-second connect, read and
        // write timeouts, and OkHttp's own retry on connection failure.
        val httpClient = OkHttpClient.Builder()
            .cache(Cache(context.cacheDir, 10L * 1024 * 1024))
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .connectionSpecs(enabledConnectionSpec)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            // pins the certificate of the API host
            .certificatePinner(
                CertificatePinner.Builder().apply {
                    // The pin is added only for a non-empty host, so the local-server case above
                    // gets an empty pinner and no pin check.
                    if (environment.hostNameForCertSigning.isNotEmpty()) add(
                        environment.hostNameForCertSigning,
                        "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
                    )
                }.build()
            )
            .addInterceptor(object :
                okhttp3.Interceptor {  // records the start time of the request
                // Runs first among the application interceptors, so the timer keyed by the
                // operation name starts before AnalyticsInterceptor, added last, stops it; URLs
                // that map to no operation are not timed.
                override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
                    val request = chain.request()
                    val op = ApiNameMapper.getOperationName(request.url.toString())
                    op?.let { Analytics.startTimer(it) }

                    return chain.proceed(request)
                }
            })
            .addInterceptor(object : okhttp3.Interceptor {
                override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
                    val request = chain.request()
                    // header() replaces any value the caller set, so these identity headers always
                    // win; the device id comes from ANDROID_ID. The max-age 0 request cache
                    // control means a response in the cache is reused only after the server
                    // revalidates it.
                    val builder = request.newBuilder()
                        .header("Velnedex-App-Platform", "android")
                        .header("Velnedex-App-Version", "8.6.4")
                        .header("Velnedex-App-Platform-Version", Build.VERSION.RELEASE)
                        .header(
                            "Velnedex-App-Id",
                            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                        )
                        .header("Velnedex-App-Brand", Build.BRAND)
                        .header("Velnedex-App-Device", Build.PRODUCT)
                        .method(request.method, request.body)
                        // Reset cache control header
                        .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                    builder.header("Velnedex-App", "com.example.android.monitor1")
                    builder.header("User-Agent", "com.example.android.monitor1/8.6.4")
                    return chain.proceed(builder.build())
                }
            })
        // Created on the first call only; later calls reuse it even when a different context is
        // passed.
        if (tokenInterceptor == null) {
            val tokenManager = App.getTokenManager(context)
            tokenInterceptor = TokenInterceptor(tokenManager)
        }
        httpClient.addInterceptor(tokenInterceptor!!)
        httpClient.addInterceptor(object : okhttp3.Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
                // Only 307 and 308 are retried here, and only when Location is an https URL; any
                // other Location, or none (read as an empty string), returns the redirect response
                // unchanged.
                var response = chain.proceed(chain.request())
                val location = response.header("Location") ?: ""

                if (response.code == 307 || response.code == 308) { // retry original request if https
                    if (URLUtil.isHttpsUrl(location)) {
                        val newRequest = chain.request().newBuilder()
                        newRequest.url(location)
                        // The first response is closed before proceeding again so its connection
                        // is released; the retried request keeps the original method, headers and
                        // body, with only the URL changed.
                        response.close()
                        response = chain.proceed(newRequest.build())
                    }
                }
                return response
            }
        })
        // counts the PATCH and POST requests in flight
        httpClient.addNetworkInterceptor(object : okhttp3.Interceptor {
            // As a network interceptor it runs once for each request actually sent, after the
            // cache and OkHttp's retry and redirect handling, so answers served from the cache are
            // not counted.
            override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
                val response = if ("PATCH" == chain.request().method || "POST" == chain.request().method) {
                    postsInProgress.incrementAndGet()
                    try {
                        chain.proceed(chain.request())
                    } finally {
                        postsInProgress.decrementAndGet()
                    }
                } else {
                    chain.proceed(chain.request())
                }
                return response
            }
        })

        httpClient.addInterceptor(AppLogger.getInterceptor())

        // Created once like the token interceptor; it stops the timers started by the first
        // interceptor.
        if (analyticsInterceptor == null) {
            analyticsInterceptor = AnalyticsInterceptor()
        }
        httpClient.addInterceptor(analyticsInterceptor!!)

        return httpClient.build()
    }

    fun getHostName(context: Context): String {

        return getBaseUrl().replace("/api/", "")
    }

    fun getBaseUrl(): String {
        // Read from the current environment on each call, so switching environments affects only
        // clients and Retrofit instances built afterwards.
        return ProfileHelper.loadEnvironment().baseUrl + "/api/"
    }

    /**
     * Uses the shared gson below, so Date and FwRev values pass through the custom adapters.
     */
    fun createRetrofitBuilder(context: Context): Retrofit.Builder {
        return Retrofit.Builder()
            .baseUrl(getBaseUrl())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
    }

    /**
     * Dates go through DateTypeAdapter and FwRev through the adapter below, which accepts an
     * object, a plain string or null.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateTypeAdapter())
        .registerTypeAdapter(fwRevType, object : TypeAdapter<FwRev>() {
            @Throws(IOException::class)
            override fun read(`in`: JsonReader?): FwRev? {
                var fwRev: FwRev? = null
                if (`in` != null) {
                    if (`in`.peek() == JsonToken.BEGIN_OBJECT) {
                        // A new Gson without this adapter parses the object, so the call does not
                        // recurse into this read method.
                        val parsed: FwRev = Gson().fromJson(`in`, fwRevType)
                        try {
                            // raw joins wm, net and alarm with dashes after normalising wm as a
                            // number: "V1.20" loses its V, parses to 1.2 and gives
                            // "1.2-net-alarm"; a wm that is not numeric lands in the catch and is
                            // used as sent.
                            parsed.raw =
                                (parsed.wm?.replace("V", "", ignoreCase = true)?.toDouble()?.toString()
                                    ?: parsed.wm) + "-" + parsed.net + "-" + parsed.alarm  // Normalize fw rev depend on response.
                        } catch (e: NumberFormatException) {
                            parsed.raw = parsed.wm + "-" + parsed.net + "-" + parsed.alarm
                        }
                        fwRev = parsed
                    } else if (`in`.peek() == JsonToken.STRING) {
                        // A bare JSON string becomes a FwRev through its string constructor.
                        fwRev = FwRev(`in`.nextString())
                    } else if (`in`.peek() == JsonToken.NULL) {
                        // A JSON null is consumed so the reader stays in step, and the result is
                        // null; any other token leaves the reader untouched and also returns null.
                        `in`.nextNull()
                    }
                }
                return fwRev
            }

            @Throws(IOException::class)
            override fun write(out: JsonWriter?, value: FwRev?) {
                out?.nullValue()
            }
        })
        .create()

    /**
     * Builds the client for direct connections to the device named by ssid: TLS trust comes only
     * from the bundled BKS store, chosen by whether the environment is dev, and the hostname check
     * ties the certificate to the serial in the ssid.
     */
    fun getClient(context: Context, ssid: String, dontCheckSSL: Boolean): OkHttpClient {
        val sslSocketFactory: SSLSocketFactory
        val trustManager: X509TrustManager
        try {
            // The device's certificate is checked against the trust store even with dontCheckSSL:
            // the devices the app sets up carry certificates that the store trusts.
            val keystoreTrust = KeyStore.getInstance("BKS")
            var keyStoreId = R.raw.device
            if (ProfileHelper.loadEnvironment().isDev) {
                keyStoreId = R.raw.device_dev
            }
            val keystoreStream = context.resources.openRawResource(keyStoreId)
            keystoreTrust.load(keystoreStream, TRUST_STORE_PASSWORD.toCharArray())
            // The trust managers come from the loaded store only, so the peer certificate must
            // chain to an entry in it.
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(keystoreTrust)
            val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers

            val sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is offered.
            sslContext.init(null, trustManagers, null)
            sslSocketFactory = sslContext.socketFactory
            // The first trust manager is taken as the X509 one that the OkHttp builder needs next
            // to the socket factory.
            trustManager = trustManagers[0] as X509TrustManager
        } catch (exception: Exception) {
            AppLogger.logError("HB", log, "OkHttp client, exception!", exception)
            // On any failure while loading the store or setting up TLS, the error is logged and a
            // default OkHttpClient is returned without the settings below.
            return OkHttpClient()
        }

        // Uses 120-second timeouts and allows both cleartext and every TLS version and cipher
        // suite the platform has enabled.
        return OkHttpClient.Builder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .connectTimeout(120, TimeUnit.SECONDS)
            .sslSocketFactory(sslSocketFactory, trustManager)
            .connectionSpecs(listOf(ConnectionSpec.CLEARTEXT, ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledTlsVersions().allEnabledCipherSuites().build()))
            // accepts only an IP host whose certificate CN carries the serial at the end of the SSID
            .hostnameVerifier { hostname, session ->
                try {
                    val certificates = session.getPeerCertificates()
                    val certClass = certificates[0].javaClass.toString()
                    if (!certClass.contains("X509Certificate")) {
                        return@hostnameVerifier false
                    }
                    val cert = certificates[0] as X509Certificate
                    // The serial is the text after the last dash: ssid "Monitor-AB12" gives
                    // "AB12", and an ssid without a dash is used whole.
                    val serial = ssid.split("-")
                    val serialStr = serial[serial.size - 1]

                    AppLogger.logDebug("CTH", log, "checking serial & status")
                    // The host must be a literal IP address and the subject must contain
                    // "CN=AB12"; any exception, such as missing peer certificates, rejects the
                    // host.
                    isIpAddress(hostname) && cert.subjectDN.toString().contains("CN=" + serialStr)
                } catch (e: Exception) {
                    false
                }
            }
            .build()
    }

    /**
     * Holds the same header set the header interceptor adds, for callers that send requests
     * outside these clients; LinkedHashMap keeps this order.
     */
    fun getDefaultHeaders(ctx: Context): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        headers["Velnedex-App-Platform"] = "android"
        headers["Velnedex-App-Version"] = "8.6.4"
        headers["Velnedex-App-Platform-Version"] = Build.VERSION.RELEASE
        headers["Velnedex-App-Id"] = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        headers["Velnedex-App-Brand"] = Build.BRAND
        headers["Velnedex-App-Device"] = Build.PRODUCT
        headers["Velnedex-App"] = "com.example.android.monitor1"
        headers["User-Agent"] = "com.example.android.monitor1/8.6.4"
        return headers
    }

    internal fun isIpAddress(str: String): Boolean {
        val pattern = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)")

        return pattern.matcher(str).matches()
    }

    /**
     * Attaches the stored token as a Velnedex-Auth header and clears it when the server answers
     * 401.
     */
    class TokenInterceptor internal constructor(private val mTokenManager: TokenManager) : okhttp3.Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
            var request = chain.request()
            if (mTokenManager.hasToken()) {
                val builder = request.newBuilder()
                // addHeader appends, so a Velnedex-Auth header already on the request is kept
                // alongside this one.
                if (mTokenManager.getToken() != null) {
                    builder.addHeader("Velnedex-Auth", mTokenManager.getToken()!!)
                }
                request = builder.build()
            }
            // Continue processing the request and retrieve the response
            val response = chain.proceed(request)

            // Check if the response code is 401
            if (response.code == 401) {
                // Unless isVerificationIntent is set, a 401 clears the token, so later requests go
                // out without the header.
                if (!isVerificationIntent) {
                    mTokenManager.clearToken()
                }
            }
            return response
        }
    }

    /**
     * Stops the timer started by the first interceptor in createOkHttpClient and reports the call
     * to Analytics; requests whose URL maps to no operation, or whose timer gives no start time,
     * pass through without a report.
     */
    class AnalyticsInterceptor : okhttp3.Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            val response = chain.proceed(request)
            val operationName = ApiNameMapper.getOperationName(request.url.toString())

            operationName?.let {
                Analytics.stopTimer(it)?.let { startTime ->
                    startTime.toLong()

                    // Only code 200 counts as success; any other code, including 201 or 204, is
                    // reported as an error.
                    if (response.code == 200) {
                        logSuccess(request, response, startTime)
                    } else {
                        logError(request, response, startTime)
                    }
                }
            }
            return response
        }

        private fun logError(request: Request, response: Response, startTime: Long) {
            // The error text is the status message from the response line; the body is not read,
            // so it stays available to the caller.
            val errorMessage = getResponseBody(response)
            logRequest(request, response, startTime, EventStatus.ERROR.value, errorMessage)
        }

        private fun logSuccess(request: Request, response: Response, startTime: Long) {
            logRequest(request, response, startTime, EventStatus.SUCCESS.value, null)
        }

        private fun getResponseBody(response: Response): String? {
            return response.message
        }

        private fun logRequest(request: Request, response: Response, startTime: Long, event: String, responseBodyString: String?) {
            // Reports the resolved API name, full URL, status code, status value, message, start
            // time and mapped HTTP method.
            Analytics.trackNetworkOperation(
                ApiNameMapper.resolveApiName(request.url.toString()),
                request.url.toString(),
                response.code,
                event,
                responseBodyString,
                startTime,
                ApiNameMapper.resolveHttpMethod(request.method)
            )
        }
    }
}
