/*
 * Shows a text button that calls the dismiss callback given at construction, labelled with the
 * cancel string in the theme's primary text colour.
 */
package com.telsarel.recovers.feature.shared

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversColors

internal class ReportCancelButton(private val onDismiss: () -> Unit, private val colors: RecoversColors) {
    @Composable
    operator fun invoke() {
        // The lambda is passed as is, so a click only runs onDismiss.
        TextButton(onClick = onDismiss) {
            Text(stringResource(R.string.reports_cancel), color = colors.textPrimary)
        }
    }
}
