/*
 * Shows the edit screen for one inquiry. It gets a form view model keyed by the inquiry id and
 * collects its loaded original. It then picks one of three branches: a missing inquiry leads back
 * to the list, an answered one is shown as locked, and any other opens the shared form with a save
 * label, popping back once on cancel or after sending.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.di.LocalAppContainer

class EditInquiryBody(
    private val id: String,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(me: Me) {
        // Read during composition because the factory lambda below is not composable and cannot
        // call stringResource.
        val currentAttachment = stringResource(R.string.me_inquiries_currentAttachment)
        val container = LocalAppContainer.current
        val viewModel: InquiryFormViewModel =
            viewModel(key = "inquiry-edit-$id") {
                InquiryFormViewModel(
                    container = container,
                    editing = id,
                    currentAttachmentName = currentAttachment,
                )
            }
        val original by viewModel.original.collectAsStateWithLifecycle()
        Loadable(state = original, onRetry = viewModel::load) { existing ->
            if (existing == null) {
                EmptyState(stringResource(R.string.me_inquiries_notFound))
                SecondaryButton(
                    text = stringResource(R.string.me_inquiries_backToList),
                    onClick = { nav.popBackStack("my/inquiries", inclusive = false) },
                )
            } else if (existing.answered) {
                // Answered inquiries can no longer be edited.
                EmptyState(stringResource(R.string.me_inquiries_answeredLocked))
                SecondaryButton(
                    text = stringResource(R.string.me_inquiries_backToInquiry),
                    onClick = { nav.popBackStack() },
                )
            } else {
                InquiryForm(
                    vm = viewModel,
                    submitLabel = stringResource(R.string.me_inquiries_form_save),
                    onCancel = { nav.popBackStack() },
                    onSent = { nav.popBackStack() },
                )
            }
        }
    }
}
