package com.telsarel.recovers.feature.my

import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.navigation.Tab

// Restarts onboarding on the server, then navigates to Home. On an API failure the given message is
// shown instead. The pending flag is cleared either way.
internal class RestartOnboardingAction(
  private val container: AppContainer,
  private val nav: NavHostController,
  private val toast: (String) -> Unit,
  private val failed: String,
  private val pending: MutableState<Boolean>,
) {
  suspend operator fun invoke() {
    try {
      // If this throws ApiException, navigation is skipped and only the toast is shown.
      container.session.restartOnboarding()
      // Pop up to the graph's start destination, saving its state, and avoid a duplicate Home.
      nav.navigate(Tab.Home.route) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
      }
    } catch (e: ApiException) {
      toast(failed)
    }
    // Reached after success or a caught ApiException.
    pending.value = false
  }
}
