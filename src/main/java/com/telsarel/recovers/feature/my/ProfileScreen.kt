/*
 * Shows a signed-in member's account details, lets them edit nickname, gender and birth date, and
 * offers onboarding restart and account withdrawal. ProfileScreen wraps the content in a scrolling
 * sub-screen guarded by MemberOnly. ProfileBody reads a Form snapshot and an editing flag, and
 * sends each edit, cancel and save action back to ProfileViewModel, which holds the edit state.
 * Save readiness, the nickname hint and its colour are recomputed on every recomposition by
 * comparing the form with the stored Me.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Gender
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.NicknameRefusal
import com.telsarel.recovers.core.util.BirthDate
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ChoiceButtons
import com.telsarel.recovers.designsystem.components.FieldLabel
import com.telsarel.recovers.designsystem.components.InputField
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.NoteTone
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.SectionHeading
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.BirthDateField
import com.telsarel.recovers.feature.shared.CancelEditButton
import com.telsarel.recovers.feature.shared.DetailList
import com.telsarel.recovers.feature.shared.DetailRow
import com.telsarel.recovers.feature.shared.EditButton
import com.telsarel.recovers.feature.shared.MemberOnly
import kotlinx.coroutines.launch

/** My info: email/nickname/gender/birth (view ↔ cancel/save) + sign-in method + join date. */
@Composable
fun ProfileScreen(nav: NavHostController) = ScrollingSubScreen(stringResource(R.string.me_profile_title), onBack = { nav.popBackStack() }) {
    MemberOnly {
        ProfileScreenContent(nav)(it)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProfileBody(nav: NavHostController, me: Me, form: ProfileViewModel.Form, editing: Boolean, model: ProfileViewModel) {
    val colors = RecoversTheme.colors
    val toast = rememberToast()
    val savedText = stringResource(R.string.me_profile_saved)
    // The effect restarts only when saved changes, so the toast fires when the flag turns true
    // rather than on every recomposition; savedShown then reports to the model that the toast was
    // shown.
    LaunchedEffect(form.saved) { if (form.saved) { toast(savedText); model.savedShown() } }

    // Trimming first means "Kim " against a current nickname "Kim" counts as unchanged, so it
    // shows the plain hint and needs no availability check.
    val trimmed = form.nickname.trim()
    val sameAsCurrent = trimmed == me.nickname
    val nicknameText = when {
        sameAsCurrent || trimmed.length < 2 -> R.string.me_profile_nicknameHint
        // A null check means no availability result has arrived yet for the typed nickname.
        form.check == null -> R.string.me_profile_nicknameChecking
        form.check.available -> R.string.me_profile_nicknameAvailable
        form.check.reason == NicknameRefusal.Banned -> R.string.me_profile_nicknameBanned
        else -> R.string.me_profile_nicknameTaken
    }
    // A nickname whose check is still pending does not block saving; only a refused one does.
    val nicknameOk = sameAsCurrent || (trimmed.length >= 2 && form.check?.available != false)
    // Changed is false only when the trimmed nickname, the gender and the birth date all match the
    // stored values, so Save stays disabled until the member actually edits something.
    val changed = !(sameAsCurrent && form.gender == me.gender && form.birthDate == me.birthDate)
    // Gender and birth date must both be set, so a member whose stored gender is null cannot save
    // until they pick one, even if only the nickname changed.
    val ready = changed && nicknameOk && form.gender != null && form.birthDate != null

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
        ScreenLead(stringResource(R.string.me_profile_description), Modifier.weight(1f))
        if (!editing) EditButton({ model.edit() })
    }

    if (!editing) {
        DetailList {
            DetailRow(stringResource(R.string.me_profile_email), me.email)
            DetailRow(stringResource(R.string.me_profile_nickname), me.nickname)
            // A member with no stored gender gets a null value in this row rather than a label.
            DetailRow(stringResource(R.string.me_profile_gender), when (me.gender) {
                Gender.Male -> stringResource(R.string.me_profile_male)
                Gender.Female -> stringResource(R.string.me_profile_female)
                null -> null
            })
            DetailRow(stringResource(R.string.me_profile_birthDate), birthText(me), false)
        }
    } else {
        SectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FieldLabel(stringResource(R.string.me_profile_email))
                    Text(me.email, style = RecoversType.body, color = colors.textMuted)
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FieldLabel(stringResource(R.string.me_profile_nickname))
                    InputField(form.nickname, { model.setNickname(it) })
                    // Red appears only for a refused nickname of two or more characters; a
                    // too-short entry stays muted even though nicknameOk is false and saving is
                    // blocked.
                    Text(stringResource(nicknameText), style = RecoversType.small, color = if (nicknameOk || trimmed.length < 2) colors.textMuted else colors.destructive)
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FieldLabel(stringResource(R.string.me_profile_gender))
                    ChoiceButtons(
                        options = listOf(Gender.Male to stringResource(R.string.me_profile_male), Gender.Female to stringResource(R.string.me_profile_female)),
                        selected = form.gender,
                        onSelect = { model.setGender(it) },
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FieldLabel(stringResource(R.string.me_profile_birthDate))
                    BirthDateField(form.birthDate) { model.setBirthDate(it) }
                    // This hint appears only when the member has a birth year on file but no full
                    // date, so the year is known while the date field may be empty.
                    me.birthYear?.takeIf { me.birthDate == null }?.let {
                        Text(stringResource(R.string.me_profile_birthDateFromYear, it), style = RecoversType.small, color = colors.textMuted)
                    }
                }
                form.error?.let { Note(it, tone = NoteTone.Error) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // CancelEditButton receives changed, so it knows whether there are unsaved
                    // differences.
                    CancelEditButton(changed, { model.cancelEdit() }, Modifier.weight(1f))
                    // The ready flag gates the button, and form.saving is passed alongside it
                    // while a save is in flight.
                    PrimaryButton(stringResource(R.string.me_profile_save), { model.save() }, Modifier.weight(1f), ready, form.saving)
                }
            }
        }
    }

    SectionHeading(stringResource(R.string.me_profile_methods))
    SectionCard {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ProfileBodyProviders(me, colors)(this)
        }
        // The join day is formatted from createdAt by KoreanDate.day.
        Text(stringResource(R.string.me_profile_joined, KoreanDate.day(me.createdAt)), style = RecoversType.caption, color = colors.textMuted)
    }

    RestartOnboarding(nav)

    // Withdrawal has its own screen, reached through the "my/withdraw" route rather than being
    // handled here.
    TextButton({ nav.navigate("my/withdraw") }) { Text(stringResource(R.string.me_profile_withdraw), style = RecoversType.caption, color = colors.textMuted) }
}

@Composable
private fun RestartOnboarding(nav: NavHostController) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    val failed = stringResource(R.string.me_profile_onboarding_failed)
    // Remember keeps the flag across recompositions, so the button stays disabled while the
    // restart coroutine runs.
    val restarting = remember { mutableStateOf(false) }
    SectionHeading(stringResource(R.string.me_profile_onboarding_title))
    SectionCard {
        Text(stringResource(R.string.me_profile_onboarding_description), style = RecoversType.caption, color = colors.textSoft)
        SecondaryButton(
            text = stringResource(R.string.me_profile_onboarding_restart),
            onClick = {
                restarting.value = true
                scope.launch { RestartOnboardingAction(container, nav, toast, failed, restarting)() }
            },
            enabled = !restarting.value,
            modifier = Modifier.testTag("restartOnboarding"),
        )
    }
}

@Composable
private fun birthText(me: Me): String? = when (val display = BirthDate.display(me.birthDate, me.birthYear)) {
    is BirthDate.Display.Date -> display.text
    is BirthDate.Display.Year -> stringResource(R.string.me_profile_birthYearOnly, display.year)
    null -> null
}
