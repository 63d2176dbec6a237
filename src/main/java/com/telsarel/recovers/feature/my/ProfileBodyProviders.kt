/*
 * Renders a Pill for each sign-in provider on the member, in list order, each with its localized
 * label and the shared muted and primary text colors.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.SignInProvider
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.components.Pill

internal class ProfileBodyProviders(private val me: Me, private val colors: RecoversColors) :
  @Composable (FlowRowScope) -> Unit {
  @Composable
  override fun invoke(scope: FlowRowScope) {
    me.providers.forEach { provider ->
      val label =
        when (provider) {
          SignInProvider.Email -> R.string.me_profile_provider_email
          SignInProvider.Kakao -> R.string.me_profile_provider_kakao
        }
      Pill(text = stringResource(label), containerColor = colors.muted, contentColor = colors.textPrimary)
    }
  }
}
