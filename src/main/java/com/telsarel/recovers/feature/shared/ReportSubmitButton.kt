/*
 * Shows the report submit button. It is enabled only when a reason is chosen and no send is in
 * progress. On click, it sets the sending flag, then launches submitReport in the supplied scope.
 * That call gets the container, target, reason, memo and every shared state and callback.
 */
package com.telsarel.recovers.feature.shared

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.telsarel.recovers.core.model.ReportReason
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReportSubmitButton(
    private val reason: MutableState<ReportReason?>,
    private val sending: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val target: ReportTarget,
    private val memo: MutableState<String>,
    private val onDone: (String) -> Unit,
    private val sent: String,
    private val onDismiss: () -> Unit,
    private val problem: MutableState<String?>,
    private val colors: RecoversColors,
) {
    @Composable
    operator fun invoke() {
        // With sending true the button stays disabled, so repeated taps cannot launch overlapping
        // submissions.
        val enabled = reason.value != null && !sending.value
        TextButton(
            modifier = Modifier.testTag("report_submit"),
            enabled = enabled,
            onClick = {
                val chosen = reason.value ?: return@TextButton
                sending.value = true
                scope.launch {
                    // The reason was captured as chosen before launch, but memo.value is read only
                    // when the coroutine body runs.
                    submitReport(
                        container,
                        target,
                        chosen,
                        memo.value,
                        sending,
                        problem,
                        onDone,
                        sent,
                        onDismiss,
                    )
                }
            },
        ) {
            // The label receives the reason state itself, not its current value.
            ReportSubmitLabel(colors, reason)
        }
    }
}
