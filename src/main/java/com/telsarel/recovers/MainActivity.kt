package com.telsarel.recovers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.UpdateGate
import com.telsarel.recovers.navigation.App
import com.telsarel.recovers.navigation.Tab

/**
 * The app's only Activity. It sets up edge-to-edge, starts the session, shows the update gate,
 * renders the app, and routes the OAuth return (`recovers://auth/kakao`).
 *
 * The return Uri is handed on through `AppContainer.kakaoReturns`, both for the launching intent
 * and for intents delivered to the running instance via [onNewIntent].
 */
class MainActivity : ComponentActivity() {
    /**
     * Runs again whenever the Activity is recreated, for example after a rotation, so startSession
     * and the return check repeat each time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This cast assumes the manifest declares RecoversApp as the application class; otherwise
        // it throws ClassCastException.
        val container = (application as RecoversApp).container
        container.startSession(null, false)
        // The intent that LAUNCHED the app may itself be the OAuth redirect (cold start).
        handleReturn(intent)
        setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                RecoversTheme {
                    UpdateGate {
                        App(Tab.Home, null)
                    }
                }
            }
        }
    }

    /**
     * A redirect that reaches the already-running instance arrives here instead of in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleReturn(intent)
    }

    private fun handleReturn(intent: Intent) {
        // A plain launcher start has no data Uri and stops here.
        val uri: Uri = intent.data ?: return
        if (uri.scheme == "recovers" && uri.host == "auth" && uri.path == "/kakao") {
            val container = (application as RecoversApp).container
            container.kakaoReturns.tryEmit(uri)
            // The sign-in flow takes the return; on a cold start it isn't open yet.
            container.session.showSignIn(true)
        }
    }
}
