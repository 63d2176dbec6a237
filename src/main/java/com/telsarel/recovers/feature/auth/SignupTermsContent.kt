/*
 * Renders the signup form body from the view model's state and a list of terms: email
 * verification, or a read-only email when the ticket already holds one, then nickname with its
 * availability status, gender, birth date, term agreements and the submit button. Data flows one
 * way: every field reads from state.value and writes back through small setter or action objects
 * built around the model and kept by remember, so recomposition reuses the same callback
 * instances. Viewing a term's details is handed out through shownTerm, which this class only
 * writes. The view model decides whether submitting is allowed, while its busy flag drives the
 * loading indicator.
 */
package com.telsarel.recovers.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Gender
import com.telsarel.recovers.core.model.NicknameRefusal
import com.telsarel.recovers.core.model.SignupTicket
import com.telsarel.recovers.core.model.TermSummary
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ChoiceButtons
import com.telsarel.recovers.designsystem.components.FieldLabel
import com.telsarel.recovers.designsystem.components.InputField
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.feature.shared.BirthDateField

/**
 * Implements a composable function type over the terms list, so a caller can invoke an instance
 * like a composable lambda. The constructor carries the ticket, palette, model, observed state and
 * the shared shownTerm slot.
 */
internal class SignupTermsContent(
    private val ticket: SignupTicket,
    private val colors: RecoversColors,
    private val model: SignupViewModel,
    private val state: State<SignupViewModel.State>,
    private val shownTerm: MutableState<TermSummary?>,
) : @Composable (List<TermSummary>) -> Unit {
    @Composable
    override fun invoke(signupTerms: List<TermSummary>) {
        Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
            val verifiedEmail = ticket.email
            // Only a null ticket email shows the email input, the send-code button and the code
            // field; otherwise verification is skipped entirely.
            if (verifiedEmail != null) {
                // 티켓에 이메일이 있으면 입력 없이 보여주기만 한다.
                Text(
                    stringResource(R.string.auth_signup_provedEmail, verifiedEmail),
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.muted).padding(horizontal = 12.dp, vertical = 8.dp),
                    style = RecoversType.caption, color = colors.textPrimary,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.auth_signup_needEmail), style = RecoversType.caption, color = colors.textSoft)
                    FieldLabel(stringResource(R.string.auth_signup_email))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        InputField(state.value.email, remember(model) { SignupEmailSetter(model) }, Modifier.weight(1f), keyboardType = KeyboardType.Email)
                        // Disabled while the email is blank (whitespace-only counts as blank) or
                        // while a request is busy, which prevents duplicate code requests.
                        OutlinedButton(
                            onClick = remember(model) { SignupSendCodeAction(model) },
                            enabled = state.value.email.isNotBlank() && !state.value.busy,
                        ) { Text(stringResource(R.string.auth_signup_sendCode)) }
                    }
                    // The code input appears only after the state reports that a code was sent.
                    if (state.value.codeSent) {
                        Text(stringResource(R.string.auth_signup_codeSent), style = RecoversType.small, color = colors.textMuted)
                        FieldLabel(stringResource(R.string.auth_signup_code))
                        InputField(state.value.code, remember(model) { SignupCodeSetter(model) }, keyboardType = KeyboardType.NumberPassword)
                    }
                    // Code errors are shown here inside the email section, separate from the
                    // general error near the submit button.
                    if (state.value.codeError != null) {
                        Text(state.value.codeError.orEmpty(), style = RecoversType.caption, color = colors.destructive)
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel(stringResource(R.string.auth_signup_nickname))
                InputField(state.value.nickname, remember(model) { SignupNicknameSetter(model) })
                val nicknameCheck = state.value.nicknameCheck
                // 두 글자 이상이고 확인 결과가 있을 때만 사용 가능 여부를 보여준다.
                val checked = state.value.nickname.trim().length >= 2 && nicknameCheck != null
                // nicknameCheck != null is repeated because checked is a plain Boolean and does
                // not smart-cast the check. For example, " ab " trims to two characters, so a
                // check marked unavailable with reason Banned shows the banned message. A
                // one-character nickname always shows the hint, even if an older check result is
                // still stored.
                val statusRes = if (checked && nicknameCheck != null) {
                    if (nicknameCheck.available) R.string.auth_signup_nicknameAvailable
                    else if (nicknameCheck.reason == NicknameRefusal.Banned) R.string.auth_signup_nicknameBanned
                    else R.string.auth_signup_nicknameTaken
                } else {
                    R.string.auth_signup_nicknameHint
                }
                // Only a rejected check turns the status red. An available result or the hint
                // stays muted.
                val refused = checked && nicknameCheck != null && !nicknameCheck.available
                Text(
                    stringResource(statusRes),
                    style = RecoversType.small,
                    color = if (refused) colors.destructive else colors.textMuted,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel(stringResource(R.string.auth_signup_gender))
                ChoiceButtons(
                    options = listOf(
                        Gender.Male to stringResource(R.string.auth_signup_male),
                        Gender.Female to stringResource(R.string.auth_signup_female),
                    ),
                    selected = state.value.gender,
                    onSelect = remember(model) { SignupGenderSetter(model) },
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel(stringResource(R.string.auth_signup_birthDate))
                BirthDateField(state.value.birthDate, remember(model) { SignupBirthDateSetter(model) })
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.border(1.dp, colors.border, RoundedCornerShape(Dimens.corner)).padding(16.dp),
            ) {
                FieldLabel(stringResource(R.string.auth_signup_terms))
                // An empty terms list yields false, so "agree all" never appears checked when
                // there is nothing to agree to. With terms A and B and only A agreed, it is also
                // false.
                val allAgreed = signupTerms.isNotEmpty() && signupTerms.all { t -> state.value.agreed.contains(t.id) }
                CheckRow(
                    checked = allAgreed,
                    onToggle = remember(model, signupTerms) { { model.toggleAll(signupTerms) } },
                    label = { SignupAgreeAllLabel(colors)() },
                )
                HorizontalDivider(color = colors.border)
                signupTerms.forEach { t ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CheckRow(
                            checked = state.value.agreed.contains(t.id),
                            onToggle = remember(model, t) { { model.toggle(t.id) } },
                            modifier = Modifier.weight(1f),
                            label = { SignupTermLabel(t, colors)() },
                        )
                        // Only stores the chosen term in shownTerm. Whoever owns that state
                        // decides how to show it.
                        TextButton(onClick = remember(t) { { shownTerm.value = t } }) { Text(stringResource(R.string.auth_signup_view)) }
                    }
                }
            }

            // General errors appear just above submit, apart from the code error in the email
            // section.
            if (state.value.error != null) {
                Text(state.value.error.orEmpty(), style = RecoversType.caption, color = colors.destructive)
            }
            // The enabled state comes from model.ready with the current terms, and loading mirrors
            // busy.
            PrimaryButton(stringResource(R.string.auth_signup_submit), remember(model) { SignupSubmitAction(model) }, enabled = model.ready(signupTerms), loading = state.value.busy)
            // Keeps at least 24dp of space below the submit button.
            Spacer(Modifier.heightIn(min = 24.dp))
        }
    }
}
