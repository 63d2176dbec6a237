/*
 * Composes the profile screen from a ProfileViewModel built with the composition's app container.
 * Its account, form and editing flows are collected with lifecycle awareness. Loadable shows the
 * account state, retries through load, and renders ProfileBody only once a form is present.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController

import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.di.LocalAppContainer

internal class ProfileScreenContent(private val nav: NavHostController) : @Composable (Me) -> Unit {
  @Composable
  override fun invoke(member: Me) {
    // The ViewModel is built from the app container provided through composition.
    val container = LocalAppContainer.current
    // The factory runs only when no ProfileViewModel exists yet for this owner, and later
    // recompositions reuse that instance.
    val viewModel =
      viewModel<ProfileViewModel>(
        factory =
          viewModelFactory {
            initializer { ProfileViewModel(container) }
          },
      )
    val me by viewModel.me.collectAsStateWithLifecycle()
    val form by viewModel.form.collectAsStateWithLifecycle()
    val editing by viewModel.editing.collectAsStateWithLifecycle()
    Loadable(state = me, onRetry = viewModel::load) { account
        ->
      if (form != null) ProfileBody(nav, account, form!!, editing, viewModel)
    }
  }
}
