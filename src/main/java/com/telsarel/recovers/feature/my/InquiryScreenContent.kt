package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.components.ConfirmDialog
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.di.LocalAppContainer

private class InquiryScreenContent(
    private val id: String,
    private val nav: NavHostController,
    private val container: AppContainer,
) : @Composable (Me) -> Unit {

    @Composable
    override fun invoke(it: Me) {
        // The view model is built from the container provided by the composition, not the captured one.
        val appContainer = LocalAppContainer.current
        // Keyed by id so each inquiry gets its own view model in the owner's store rather than
        // reusing another inquiry's state.
        val vm: InquiryViewModel =
            viewModel(key = "inquiry-$id") { InquiryViewModel(appContainer, id) }
        val inquiry by vm.inquiry.collectAsStateWithLifecycle()
        val delete by vm.delete.collectAsStateWithLifecycle()
        val c = RecoversTheme.colors
        var showDeleteDialog by remember { mutableStateOf(false) }
        // Resolved here because the confirm callback runs outside composition, where
        // stringResource cannot be called.
        val answeredLockedMessage = stringResource(R.string.me_inquiries_answeredLocked)
        val deleteFailed = stringResource(R.string.me_inquiries_deleteFailed)

        // Unit key runs the load once when this enters composition, not on every recomposition.
        LaunchedEffect(Unit) { vm.load() }
        // Re-runs whenever the delete state changes; the dialog is closed before popping so it
        // does not stay shown over the previous screen.
        LaunchedEffect(delete) {
            if (delete.deleted) {
                showDeleteDialog = false
                nav.popBackStack()
            }
        }

        Loadable(
            state = inquiry,
            onRetry = vm::refresh,
        ) { iq ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                MypageTopBar(title = stringResource(R.string.me_inquiries_title), onBack = { nav.popBackStack() })
                InquiryBubble(iq)

                // Deletion is only offered while the inquiry has no reply.
                if (iq.reply == null) {
                    // Disabled while a delete is in flight so a second request cannot be started.
                    TextButton(
                        enabled = !delete.busy,
                        onClick = { showDeleteDialog = true },
                    ) { Text(stringResource(R.string.me_inquiries_delete), color = c.muted) }
                }
            }
        }

        if (showDeleteDialog) {
            ConfirmDialog(
                title = stringResource(R.string.me_inquiries_deleteTitle),
                body = stringResource(R.string.me_inquiries_deleteBody),
                confirm = stringResource(R.string.me_inquiries_delete),
                cancel = stringResource(R.string.me_inquiries_form_cancel),
                loading = delete.busy,
                onConfirm = { vm.remove(answeredLockedMessage, deleteFailed) },
                onDismiss = { showDeleteDialog = false },
            )
        }
    }
}
