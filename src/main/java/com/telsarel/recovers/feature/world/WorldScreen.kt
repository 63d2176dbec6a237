package com.telsarel.recovers.feature.world

import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.SubScreen
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.MemberOnly

/**
 * The world map in-app: [WorldViewModel] loads the target URL, which is then shown full-size in a
 * WebView. Members only.
 */
@Composable
fun WorldScreen(nav: NavHostController) {
  val container = LocalAppContainer.current
  SubScreen(stringResource(R.string.world_title), onBack = { nav.popBackStack() }) {
    MemberOnly {
      // Created inside MemberOnly, so the handoff is only requested for a signed-in member. The
      // lambda runs only when no WorldViewModel exists yet for this owner, so the instance
      // survives recomposition.
      val vm = viewModel<WorldViewModel> { WorldViewModel(container) }
      val url by vm.url.collectAsStateWithLifecycle()
      // Retry re-runs open on the same view model.
      Loadable(
          state = url,
          onRetry = vm::open,
      ) { handoff ->
        WorldWebView(handoff, Modifier.fillMaxSize())
      }
    }
  }
}

/** Loads [target] in a WebView with JavaScript and DOM storage enabled. */
@Composable
private fun WorldWebView(target: String, modifier: Modifier = Modifier) {
  // Keyed on target, so recompositions with the same URL reuse this lambda instead of building a
  // new one.
  val factory =
      remember(target) {
        { context: Context ->
          WebView(context).apply {
            // Dark background before the page paints.
            setBackgroundColor(Color.rgb(0x1B, 0x1A, 0x17))
            // A plain client keeps link navigation inside this WebView rather than handing URLs to
            // another app.
            webViewClient = WebViewClient()
            settings.apply {
              javaScriptEnabled = true
              domStorageEnabled = true
            }
            // Runs only when the factory builds the view, not on later recompositions.
            loadUrl(target)
          }
        }
      }
  AndroidView(factory = factory, modifier = modifier)
}
