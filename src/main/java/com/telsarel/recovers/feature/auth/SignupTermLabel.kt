/*
 * Shows one term summary as a caption: the term's title, prefixed by a bracketed tag that marks
 * the term required or optional.
 */
package com.telsarel.recovers.feature.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.TermSummary
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType

internal class SignupTermLabel(
    private val term: TermSummary,
    private val colors: RecoversColors,
) {
    @Composable
    operator fun invoke() {
        Text(
            "[${stringResource(if (term.required) R.string.auth_signup_required else R.string.auth_signup_optional)}] ${term.title}",
            color = colors.textPrimary,
            style = RecoversType.caption,
        )
    }
}
