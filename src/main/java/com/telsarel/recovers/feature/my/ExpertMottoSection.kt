/*
 * Renders the motto section of the user's own expert profile and lets them edit or remove the
 * motto. The composable gets an ExpertMottoViewModel through a factory fed by the app container,
 * collects its state, busy and error flows, and switches on the state. In the Loaded state,
 * remembered local flags toggle between a read view and an edit form. The form caps length, trims
 * and rejects blank text before calling vm.save, which gets a callback that closes the form.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.InputField
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.SectionHeading
import com.telsarel.recovers.designsystem.components.TextAction
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.experts.ExpertMotto

/**
 * Limit on motto length, counted in Unicode code points by both the input filter and the counter
 * below.
 */
private const val MAX_MOTTO = 80

/** Shows the motto on the caller's own expert profile and lets them edit or remove it. */
@Composable
fun ExpertMottoSection() {
    val container = LocalAppContainer.current
    // viewModel() reuses the instance already held by the current owner, so this initializer runs
    // only when none exists yet.
    val vm: ExpertMottoViewModel = viewModel(factory = viewModelFactory {
        initializer { ExpertMottoViewModel(container) }
    })
    val state by vm.state.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // A non-null value chooses the helper text and its error colour in the edit form below.
    val saveError by vm.error.collectAsStateWithLifecycle()
    val c = RecoversTheme.colors
    // These flags and the draft text are held with remember, not rememberSaveable, so they reset
    // when the section leaves composition or the activity is recreated.
    var editing by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var sentBlank by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeading(
            title = stringResource(R.string.me_expert_motto_title),
            description = stringResource(R.string.me_expert_motto_description),
        )
        // Binding the state to s lets the Loaded branch smart-cast and read s.motto.
        when (val s = state) {
            ExpertMottoViewModel.State.Loading -> SectionCard {
                Text(
                    text = "…",
                    style = RecoversType.caption,
                    color = c.textMuted,
                )
            }
            // Retry calls vm.load again; this branch stays on screen until the state changes.
            ExpertMottoViewModel.State.Failed -> SectionCard {
                Text(
                    text = stringResource(R.string.me_expert_motto_failed),
                    style = RecoversType.caption,
                    color = c.destructive,
                )
                TextAction(
                    text = stringResource(R.string.common_retry),
                    color = c.brand,
                    onClick = vm::load,
                )
            }
            // With no expert profile there is nothing to edit, so no card or buttons are shown.
            ExpertMottoViewModel.State.NoProfile -> EmptyState(
                message = stringResource(R.string.me_expert_motto_noProfile),
            )
            is ExpertMottoViewModel.State.Loaded -> if (!editing) {
                // Read view, shown whenever the Loaded state is present and editing is false.
                SectionCard {
                    if (s.motto == null) {
                        Text(
                            text = stringResource(R.string.me_expert_motto_empty),
                            style = RecoversType.caption,
                            color = c.textMuted,
                        )
                    } else {
                        ExpertMotto(s.motto, Modifier, 16)
                    }
                    // Edit seeds the draft from the current motto, or an empty string when there
                    // is none. It is also the only place that clears sentBlank.
                    SecondaryButton(
                        text = stringResource(R.string.me_expert_motto_edit),
                        onClick = {
                            text = s.motto.orEmpty()
                            sentBlank = false
                            editing = true
                        },
                    )
                }
            } else {
                // Edit form; it reads s.motto, so a motto that changes after a save also changes
                // whether Remove is offered.
                SectionCard {
                    Text(
                        text = stringResource(R.string.me_expert_motto_label),
                        style = RecoversType.caption,
                        color = c.textSoft,
                    )
                    // Typed or pasted text past MAX_MOTTO code points is cut off, not rejected; a
                    // character outside the basic plane is never split.
                    InputField(
                        value = text,
                        onValueChange = {
                            text = if (it.codePointCount(0, it.length) <= MAX_MOTTO) it
                            else it.substring(0, it.offsetByCodePoints(0, MAX_MOTTO))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = stringResource(R.string.me_expert_motto_placeholder),
                    )
                    // The counter shows code points, not UTF-16 chars.
                    val count = text.codePointCount(0, text.length)
                    // The view model's "invalid_motto" error code shows the same invalid-motto
                    // text as a local blank save. Any other non-null error shows the generic
                    // failure text.
                    val server = saveError == "invalid_motto"
                    // The order matters: a blank attempt with no error shows the invalid text, and
                    // an error other than "invalid_motto" shows the failure text only if sentBlank
                    // is false.
                    val helper = when {
                        server -> stringResource(R.string.me_expert_motto_invalid)
                        sentBlank -> stringResource(R.string.me_expert_motto_invalid)
                        saveError != null -> stringResource(R.string.me_expert_motto_failed)
                        else -> stringResource(R.string.me_expert_motto_hint)
                    }
                    // Any of the three conditions turns the helper text destructive. The counter
                    // keeps the muted colour even at the limit.
                    val isError = server || sentBlank || saveError != null
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = helper,
                            style = RecoversType.small,
                            color = if (isError) c.destructive else c.textMuted,
                            modifier = Modifier.weight(1f),
                        )
                        // For example, a draft made of 79 letters and one emoji outside the basic
                        // plane shows "80/80", even though it is 81 UTF-16 chars long.
                        Text(
                            text = "$count/$MAX_MOTTO",
                            style = RecoversType.small,
                            color = c.textMuted,
                        )
                    }
                    // The trimmed text is what is saved, so "  calm  " is sent as "calm", while
                    // the counter still counts the untrimmed draft.
                    PrimaryButton(
                        text = stringResource(R.string.me_expert_motto_save),
                        onClick = {
                            val out = text.trim()
                            // Blank input is flagged locally instead of being saved.
                            if (out.isEmpty()) {
                                // Typing does not reset this flag, so the invalid message stays
                                // until Edit is pressed again.
                                sentBlank = true
                            } else {
                                // The form stays open unless the view model invokes the callback,
                                // which sets editing to false.
                                vm.save(out) { editing = false }
                            }
                        },
                        loading = busy,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel only closes the form. The draft is dropped the next time Edit
                        // reseeds it, and the button is disabled while a save is in progress.
                        TextAction(
                            text = stringResource(R.string.me_expert_motto_cancel),
                            color = c.textSoft,
                            enabled = !busy,
                            onClick = { editing = false },
                        )
                        // "Remove" only when there's a motto to remove.
                        if (s.motto != null) {
                            // Removing goes through the same save call with null as the value and
                            // closes the form through the same callback.
                            TextAction(
                                text = stringResource(R.string.me_expert_motto_remove),
                                color = c.destructive,
                                enabled = !busy,
                                onClick = { vm.save(null) { editing = false } },
                            )
                        }
                        // The weighted spacer takes the remaining width, keeping the actions
                        // packed at the start of the row.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
