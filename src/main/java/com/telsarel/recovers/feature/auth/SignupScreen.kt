/*
 * Renders the signup step for one signup ticket, plus a full-screen dialog that shows the text of
 * a single term. SignupScreen gets a SignupViewModel for the ticket and collects its state and its
 * terms. When the state is expired, it offers only a button that calls restart. Otherwise it shows
 * the terms through Loadable, and a retry reloads them. The shownTerm state is shared with
 * SignupTermsContent, and whenever it holds a term, TermDialog is shown for that term's code.
 * TermDialog keeps its own TermViewModel for each term code.
 */
package com.telsarel.recovers.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.SignupTicket
import com.telsarel.recovers.core.model.TermSummary
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.di.LocalAppContainer

@Composable
internal fun SignupScreen(ticket: SignupTicket, restart: () -> Unit) {
    val container = LocalAppContainer.current
    // Keying by signupToken gives each ticket its own ViewModel in the owner's store. A ticket
    // with a different token gets a fresh instance instead of the state of an earlier ticket. The
    // factory's initializer runs only when no instance exists yet for that key.
    val vm: SignupViewModel = viewModel(
        key = ticket.signupToken,
        factory = viewModelFactory {
            initializer { SignupViewModel(container, ticket) }
        },
    )
    // The State object is kept, not just its value, so that SignupTermsContent receives the live
    // state rather than a snapshot taken at this composition.
    val signupState = vm.state.collectAsStateWithLifecycle()
    val state by signupState
    val terms by vm.terms.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors
    // The MutableState itself is passed to SignupTermsContent, while openTerm delegates to the
    // same state here, so both sides read and write one value.
    val shownTerm = remember { mutableStateOf<TermSummary?>(null) }
    var openTerm by shownTerm

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = stringResource(R.string.auth_signup_title),
                color = colors.textPrimary,
                style = RecoversType.title,
            )
            Text(
                text = stringResource(R.string.auth_signup_subtitle),
                color = colors.textMuted,
                style = RecoversType.caption,
            )
        }

        // In the expired branch the terms are never loaded into view, and restart is the only way
        // forward.
        if (state.expired) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.auth_signup_expired),
                    color = colors.textMuted,
                    style = RecoversType.caption,
                )
                PrimaryButton(text = stringResource(R.string.auth_signup_toLogin), onClick = restart)
            }
        } else {
            // Loading, error and success display are left to Loadable. On error, retry calls
            // loadTerms on the same ViewModel.
            Loadable(state = terms, onRetry = vm::loadTerms) { terms ->
                SignupTermsContent(ticket, colors, vm, signupState, shownTerm)(terms)
            }
        }
    }

    // A non-null openTerm keeps the dialog in composition. Setting it to null on close removes the
    // dialog.
    openTerm?.let { term ->
        TermDialog(code = term.code, onClose = { openTerm = null })
    }
}

@Composable
fun TermDialog(code: String, onClose: () -> Unit) {
    val container = LocalAppContainer.current
    // Each term code maps to its own ViewModel, for example code A1 to key term-A1. Reopening the
    // same term under the same owner reuses its loaded state.
    val vm: TermViewModel = viewModel(
        key = "term-$code",
        factory = viewModelFactory { initializer { TermViewModel(container, code) } },
    )
    val load by vm.term.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors

    // A system dismiss and the Close button both end in onClose. Turning off the platform default
    // width lets fillMaxSize use the whole window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(colors.background)
                .padding(Dimens.screenPadding),
        ) {
            Row {
                // The weighted Spacer takes all free width, which pushes the Close button to the
                // right edge.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onClose) {
                    Text(
                        text = stringResource(R.string.common_close),
                        color = colors.brand,
                        style = RecoversType.body,
                    )
                }
            }
            // Only this inner column scrolls, so the Close row stays visible above the term text.
            Column(
                Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Retry goes through TermReloadAction built on this dialog's ViewModel.
                Loadable(state = load, onRetry = TermReloadAction(vm)) { term ->
                    TermDialogBody(colors, container)(term)
                }
            }
        }
    }
}
