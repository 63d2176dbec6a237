package com.telsarel.recovers.feature.experts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.ExpertDetail
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.di.LocalAppContainer

private const val TEXT_MAX = 2000

// Screen composable: creates the expert profile view model (one per user id) and lays out
// the top bar and the loaded profile.
@Composable
fun ExpertProfileScreen(nav: NavHostController, userId: String) {
    val container = LocalAppContainer.current
    // Keying by user id gives each profile its own view model within the same store owner; the
    // factory captures container and userId only when that instance is first created.
    val vm: ExpertProfileViewModel = viewModel(key = "expert-$userId", factory = viewModelFactory {
        initializer { ExpertProfileViewModel(container, userId) }
    })
    val state by vm.expert.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        // The title is null until the state holds data, so loading and error states show no name.
        TopBar(title = (state as? UiState.Data)?.value?.displayName, onBack = { nav.popBackStack() })
        // Only this inner column scrolls, keeping the top bar fixed.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Loadable(state, vm::load) { d -> Profile(nav, vm, d) }
        }
    }
}
