/*
 * Builds, once per container, the objects the app shares: one JSON setup, one OkHttpClient with
 * app headers and timeouts, and the API client, image loader, session, token stores and analytics
 * built on them. Each initializer uses properties declared above it, so declaration order is the
 * wiring order. startSession launches the session bootstrap on the main-dispatcher scope at most
 * once per container.
 */
package com.telsarel.recovers.di

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.telsarel.recovers.common.ErrorText
import com.telsarel.recovers.core.analytics.Analytics
import com.telsarel.recovers.core.analytics.VisitorId
import com.telsarel.recovers.core.auth.EncryptedPrefsTokenStore
import com.telsarel.recovers.core.auth.SecurePrefs
import com.telsarel.recovers.core.auth.SessionRepository
import com.telsarel.recovers.core.auth.ViewerTokens
import com.telsarel.recovers.core.network.ApiClient
import com.telsarel.recovers.core.network.AppHeadersInterceptor
import com.telsarel.recovers.core.network.ImageLoader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/** Hand-wired dependency container. */
class AppContainer(context: Context) {
    /**
     * Plain unsynchronized flag that only startSession reads and sets.
     */
    private var sessionStarted = false

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others that share this
     * scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** `recovers.apiBase` / `recovers.webBase` system properties point these elsewhere (tests, the start). */
    val apiBase = System.getProperty("recovers.apiBase") ?: "https://api.app.example"
    val webBase = System.getProperty("recovers.webBase") ?: "https://app.example"
    val appVersion = "1.0.0-demo"

    /**
     * Unknown response fields are skipped, null properties are left out when encoding, and default
     * values are still written.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * securePrefs backs both the API token store and ViewerTokens, while plainPrefs backs the
     * visitor id and the session.
     */
    private val securePrefs = SecurePrefs(context.applicationContext)
    private val plainPrefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("recovers", Context.MODE_PRIVATE)
    private val visitorId = VisitorId(plainPrefs)

    /**
     * The visitor id is read once here and passed to the interceptor; connecting may take up to 10
     * s, and reads and writes up to 20 s each.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AppHeadersInterceptor(appVersion, visitorId.value))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    val api = ApiClient(
        apiBase = apiBase,
        client = okHttpClient,
        json = json,
        tokens = EncryptedPrefsTokenStore(securePrefs, json),
    )

    /**
     * Shares the same client, so image requests get the same headers, timeouts and connection pool
     * as API calls.
     */
    val imageLoader = ImageLoader(okHttpClient)

    val session = SessionRepository(api, plainPrefs)
    val viewerTokens = ViewerTokens(securePrefs, json)

    val errorText = ErrorText(context.applicationContext)
    val analytics = Analytics(api, visitorId.value, appScope)

    /** Kakao login return URIs; the latest is replayed until the sign-in flow takes it. */
    val kakaoReturns = MutableSharedFlow<Uri>(replay = 1, extraBufferCapacity = 1)

    /** Bootstraps the session once; later calls are ignored. */
    fun startSession(debugRefreshToken: String?, showSignIn: Boolean) {
        if (sessionStarted) return
        // The flag is set before the launch, so a second call made while the bootstrap is still
        // running also returns early.
        sessionStarted = true
        appScope.launch {
            session.bootstrap(appScope, debugRefreshToken)
            // Sign-in is requested only after bootstrap returns.
            if (showSignIn) {
                session.showSignIn(true)
            }
        }
    }
}
