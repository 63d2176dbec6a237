/*
 * Shows the agree-all caption as one Compose text. It reads the caption from a string resource and
 * takes its color from the injected palette.
 */
package com.telsarel.recovers.feature.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType

internal class SignupAgreeAllLabel(
    private val colors: RecoversColors,
) {
    /**
     * As the invoke operator, a holder can call the instance like a composable function, for
     * example label().
     */
    @Composable
    operator fun invoke() {
        Text(
            stringResource(R.string.auth_signup_agreeAll),
            color = colors.textPrimary,
            style = RecoversType.bodyBold,
        )
    }
}
