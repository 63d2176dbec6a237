/*
 * Shows the new-inquiry form backed by a view model under a fixed key. It pops back on cancel, or
 * on success opens the created inquiry.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.di.LocalAppContainer

internal class NewInquiryScreenContent(
    private val nav: NavHostController,
) : @Composable (Me) -> Unit {

    @Composable
    override fun invoke(me: Me) {
        // This text is resolved during composition because the initializer runs outside it.
        val currentAttachment = stringResource(R.string.me_inquiries_currentAttachment)
        val vm: InquiryFormViewModel = viewModel(
            key = "inquiry-new",
            initializer = InquiryFormInitializer(LocalAppContainer.current, currentAttachment),
        )

        ScreenLead(stringResource(R.string.me_inquiries_newDescription))
        InquiryForm(
            vm = vm,
            submitLabel = stringResource(R.string.me_inquiries_form_submit),
            onCancel = { nav.popBackStack() },
            onSent = { id ->
                nav.navigate(MyRoutes.inquiry(id)) {
                    // Removing the form entry means going back from the new inquiry skips the
                    // filled-in form.
                    popUpTo("my/inquiries/new") { inclusive = true }
                }
            },
        )
    }
}
