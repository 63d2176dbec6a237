/*
 * Renders the account-withdrawal confirmation and decides when it may be submitted. withdrawReady
 * turns the chosen reason, the note text and the agreement tick into one yes/no answer.
 * WithdrawScreen keeps those three inputs in saveable state and recomputes that answer on every
 * recomposition. Submitting passes the reason and note to WithdrawViewModel.withdraw. The view
 * model's state then drives the screen: busy disables submit, invalidReason and failed show error
 * notes, and done navigates to Home with the back stack cleared.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.CountedTextArea
import com.telsarel.recovers.designsystem.components.FieldLabel
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.NoteTone
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.MemberOnly
import com.telsarel.recovers.navigation.Tab

/**
 * The one limit for the note. The readiness check, the text area's maxChars and the count label
 * all use it, so the limit shown and the limit enforced stay equal.
 */
private const val MAX_REASON = 500

/** “Ready to withdraw” — a reason is chosen (with a note when it is “other”) and the agreement ticked. */
fun withdrawReady(reason: WithdrawReason?, words: String, agreed: Boolean): Boolean {
    // A missing reason or an unticked agreement fails first, whatever the note holds.
    if (reason == null || !agreed) return false
    // Any reason other than Other is ready without looking at words, so text left over from an
    // earlier Other choice never blocks submission.
    if (reason != WithdrawReason.Other) return true
    val trimmed = words.trim()
    // Length is measured after trimming. "   " trims to empty and fails, 501 non-space characters
    // fail, and 500 characters with spaces around them pass.
    return trimmed.isNotEmpty() && trimmed.length <= MAX_REASON
}

/**
 * The withdrawal confirmation. A destructive confirmation: warning copy, a REASON (a short radio
 * list with a free note when "other"), and a required agreement tick. On success the app returns
 * to Home.
 */
@Composable
fun WithdrawScreen(nav: NavHostController) {
    val container = LocalAppContainer.current
    // The factory captures the app container, and viewModel returns the existing instance for the
    // same owner, so the initializer only runs when no instance exists yet.
    val vm: WithdrawViewModel = viewModel(factory = viewModelFactory {
        initializer { WithdrawViewModel(container) }
    })
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors

    // rememberSaveable keeps the reason, note and tick across configuration changes;
    // WithdrawReason is an enum, so it can be saved.
    var reason by rememberSaveable { mutableStateOf<WithdrawReason?>(null) }
    var words by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    val ready = withdrawReady(reason, words, agreed)

    // Withdrawn → back to Home, clearing the back stack.
    LaunchedEffect(state.done) {
        // The effect is keyed on done, so it runs again when done turns true. Popping up to the
        // start destination inclusively removes every entry, so Back cannot return here after
        // withdrawal.
        if (state.done) nav.navigate(Tab.Home.route) {
            popUpTo(nav.graph.findStartDestination().id) { inclusive = true }
        }
    }

    ScrollingSubScreen(title = stringResource(R.string.me_withdraw_title), onBack = { nav.popBackStack() }) {
        // Once done is true the form is skipped, so nothing renders while the effect navigates
        // away.
        if (state.done) return@ScrollingSubScreen  // the LaunchedEffect is popping to Home

        MemberOnly {
            // The data-handling consequences (the required warning copy).
            ScreenLead(text = stringResource(R.string.me_withdraw_description))
            SectionCard {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each of the three notice strings becomes its own bulleted caption row.
                    listOf(
                        R.string.me_withdraw_notice1,
                        R.string.me_withdraw_notice2,
                        R.string.me_withdraw_notice3,
                    ).forEach { id ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("•", style = RecoversType.caption, color = colors.textSoft)
                            Text(stringResource(id), style = RecoversType.caption, color = colors.textSoft)
                        }
                    }
                }

                // The reason — a short RadioGroup; "other" reveals the free note.
                FieldLabel(stringResource(R.string.me_withdraw_reason))
                Column {
                    // One row per reason, in enum declaration order. Tapping anywhere on the row
                    // selects it, and the test tag is built from option.code.
                    WithdrawReason.entries.forEach { option ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp)
                                .clickable(role = Role.RadioButton) { reason = option }
                                .testTag("withdraw_reason_${option.code}"),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the Row's clickable alone handles selection,
                            // giving one radio-role touch target per option.
                            RadioButton(
                                selected = reason == option,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(selectedColor = colors.brand),
                            )
                            Text(
                                stringResource(option.label),
                                style = RecoversType.body,
                                color = colors.textPrimary,
                            )
                        }
                    }
                }
                // The note area appears only for Other. Choosing another reason hides it, but the
                // text stays in words.
                if (reason == WithdrawReason.Other) {
                    CountedTextArea(
                        value = words,
                        onValueChange = { words = it },
                        maxChars = MAX_REASON,
                        placeholder = stringResource(R.string.me_withdraw_reasonPlaceholder),
                        countLabel = stringResource(R.string.me_withdraw_count, words.length, MAX_REASON),
                    )
                }

                // Agreement — an explicit tick you must make.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Checkbox) { agreed = !agreed }
                        .testTag("withdraw_agree"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null, so only the Row's clickable flips agreed and the
                    // whole line acts as one checkbox.
                    Checkbox(
                        checked = agreed,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(checkedColor = colors.brand),
                    )
                    Text(
                        stringResource(R.string.me_withdraw_agree),
                        style = RecoversType.body,
                        color = colors.textPrimary,
                    )
                }

                // Failure feedback.
                if (state.invalidReason) Note(stringResource(R.string.me_withdraw_invalidReason), tone = NoteTone.Error)
                // The two error flags are independent, so both notes can show at once.
                if (state.failed) Note(stringResource(R.string.me_withdraw_failed), tone = NoteTone.Error)

                // The irreversible action — a destructive button, disabled until ready.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Going back pops the screen without calling the view model, and the entered
                    // values are simply dropped.
                    OutlinedButton(
                        onClick = { nav.popBackStack() },
                        modifier = Modifier.weight(1f).heightIn(min = Dimens.touchTarget),
                        shape = RoundedCornerShape(Dimens.corner),
                        border = BorderStroke(1.dp, colors.border),
                    ) { Text(stringResource(R.string.me_withdraw_back), style = RecoversType.bodyBold, color = colors.textPrimary) }
                    Button(
                        onClick = { reason?.let { vm.withdraw(it, words) } },
                        modifier = Modifier.weight(1f).heightIn(min = Dimens.touchTarget).testTag("withdraw_submit"),
                        enabled = ready && !state.busy,
                        shape = RoundedCornerShape(Dimens.corner),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.destructive, contentColor = colors.onBrand),
                    ) {
                        // The label has no explicit color, so it takes the content color from the
                        // button colors.
                        Text(
                            stringResource(R.string.me_withdraw_submit),
                            style = RecoversType.bodyBold,
                        )
                    }
                }
            }
        }
    }
}
