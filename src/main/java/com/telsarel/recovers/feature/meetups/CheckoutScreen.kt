/*
 * Renders a checkout web page for one slug: a per-slug view model publishes the URL as a loadable
 * state, and the web view's outcome goes to the previous back-stack entry under CHECKOUT_RESULT
 * before this screen closes.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController

import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.components.CheckoutWebView
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.SubScreen
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.MemberOnly

@Composable
fun CheckoutScreen(nav: NavHostController, slug: String) {
    val container = LocalAppContainer.current
    // Keying by slug gives each slug its own view model; the factory runs only when none exists
    // yet for that key.
    val vm: CheckoutViewModel = viewModel(key = "checkout-$slug", factory = viewModelFactory {
        initializer { CheckoutViewModel(container, slug) }
    })
    // Collects only while the lifecycle is at least STARTED, so updates pause in the background.
    val url by vm.url.collectAsStateWithLifecycle()
    SubScreen(stringResource(R.string.meetups_checkout_title), onBack = { nav.popBackStack() }) {
        MemberOnly {
            // Retry calls vm.open again; the lambda receives the loaded URL.
            Loadable(state = url, onRetry = vm::open) { address ->
                CheckoutWebView(
                    url = address,
                    // Hand the result back to the previous screen, then step out of the WebView.
                    onResult = { _, status ->
                        nav.previousBackStackEntry?.savedStateHandle?.set(CHECKOUT_RESULT, status)
                        nav.popBackStack()
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
