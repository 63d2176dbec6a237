/*
 * Renders one inquiry's detail screen: a keyed view model loads the inquiry and exposes load and
 * delete state, which effects and a Loadable wrapper turn into UI. Deletion goes through a confirm
 * dialog whose visibility flag is shared between this screen, the detail content and the delete
 * effect.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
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

internal class InquiryScreenContent(
    private val id: String,
    private val nav: NavHostController,
    private val container: AppContainer,
) : @Composable (Me) -> Unit {

    @Composable
    override fun invoke(me: Me) {
        // The view model is built from the container provided by the composition, not the captured one.
        val appContainer = LocalAppContainer.current
        // Keying by id gives each inquiry its own view model in the store, so opening inquiry 7
        // after inquiry 3 does not reuse the first one's state.
        val vm: InquiryViewModel =
            viewModel(key = "inquiry-$id", initializer = InquiryViewModelInitializer(appContainer, id))
        val inquiry by vm.inquiry.collectAsStateWithLifecycle()
        // Delete state is kept as a State object rather than delegated, so the detail content can
        // read it itself.
        val delete = vm.delete.collectAsStateWithLifecycle()
        val c = RecoversTheme.colors
        val showDeleteDialog = remember { mutableStateOf(false) }
        // Both messages are resolved here because onConfirm runs outside composition, where
        // stringResource cannot be called.
        val answeredLockedMessage = stringResource(R.string.me_inquiries_answeredLocked)
        val deleteFailed = stringResource(R.string.me_inquiries_deleteFailed)

        InquiryLoadEffect(vm)
        InquiryDeleteEffect(nav, delete.value, showDeleteDialog)

        Loadable(
            state = inquiry,
            onRetry = InquiryLoadReference(vm),
        ) { iq ->
            InquiryDetailContent(nav, c, container, delete, id, showDeleteDialog)(iq)
        }

        if (showDeleteDialog.value) {
            ConfirmDialog(
                title = stringResource(R.string.me_inquiries_deleteTitle),
                body = stringResource(R.string.me_inquiries_deleteBody),
                confirmLabel = stringResource(R.string.me_inquiries_delete),
                cancelLabel = stringResource(R.string.me_inquiries_form_cancel),
                busy = delete.value.busy,
                onConfirm = { vm.remove(answeredLockedMessage, deleteFailed) },
                onDismiss = { showDeleteDialog.value = false },
            )
        }
    }
}
