/*
 * Defines the navigation screens for a member's inquiries (list, detail, new and edit) and the
 * form shared by the new and edit flows. Each screen wraps its content in a sub-screen scaffold
 * whose back action pops the nav back stack, then passes that content to MemberOnly, which
 * forwards its own argument to a content function. InquiryForm reads its state from
 * InquiryFormViewModel's form flow, sends every field change back through the view model's
 * setters, and starts submit. Once the state holds a sentId, the form reports it through onSent.
 * AnsweredPill shows whether an inquiry has been answered.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.components.CountedTextArea
import com.telsarel.recovers.designsystem.components.FieldLabel
import com.telsarel.recovers.designsystem.components.InputField
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.NoteTone
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.SubScreen
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.AttachmentField
import com.telsarel.recovers.feature.shared.MemberOnly
import androidx.compose.runtime.LaunchedEffect

/** 답변 완료 / 답변 대기 pill. */
@Composable
internal fun AnsweredPill(answered: Boolean) {
    // The theme colors are read once and shared by both branches, so the two pills differ only in
    // text and in the pair of colors chosen.
    val c = RecoversTheme.colors
    // For the answered state, the container color is the same hope color at 12% alpha, which gives
    // a tinted background behind full-strength text. The waiting state uses the muted and textSoft
    // colors instead.
    if (answered) {
        Pill(
            text = stringResource(R.string.me_inquiries_answered),
            containerColor = c.hope.copy(alpha = 0.12f),
            contentColor = c.hope,
        )
    } else {
        Pill(
            text = stringResource(R.string.me_inquiries_waiting),
            containerColor = c.muted,
            contentColor = c.textSoft,
        )
    }
}

// ── NavHost 화면들 ────────────────────────────────────────────────────────────
// 각 화면의 내용은 `MemberOnly` 가드로 감싼다.

// 문의 목록은 `ScrollingSubScreen` 이 아닌 `SubScreen` 을 쓴다.

/** 문의 내역. */
@Composable
fun InquiryListScreen(nav: NavHostController) {
    SubScreen(title = stringResource(R.string.me_inquiries_title), onBack = { nav.popBackStack() }) {
        // The list's view model is created inside the MemberOnly content, so it is only built
        // when that content is composed.
        MemberOnly { InquiryListMeContent(nav, this, it) }
    }
}

/** 문의 상세. */
@Composable
fun InquiryScreen(nav: NavHostController, id: String) {
    val container = LocalAppContainer.current
    ScrollingSubScreen(title = stringResource(R.string.me_inquiries_title), onBack = { nav.popBackStack() }) {
        // The container is read from the composition local at screen level. InquiryScreenContent
        // is called with the id, nav and that container, and the function it returns is then
        // invoked with MemberOnly's argument.
        MemberOnly { InquiryScreenContent(id, nav, container)(it) }
    }
}

/** 새 문의 작성. */
@Composable
fun NewInquiryScreen(nav: NavHostController) {
    ScrollingSubScreen(title = stringResource(R.string.me_inquiries_newTitle), onBack = { nav.popBackStack() }) {
        // Same two-step call as the detail screen: NewInquiryScreenContent(nav) returns a function
        // that receives MemberOnly's argument.
        MemberOnly { NewInquiryScreenContent(nav)(it) }
    }
}

/** 문의 수정 — 새 문의와 같은 폼을 재사용한다. */
@Composable
fun EditInquiryScreen(nav: NavHostController, id: String) {
    ScrollingSubScreen(title = stringResource(R.string.me_inquiries_editTitle), onBack = { nav.popBackStack() }) {
        // Follows the same pattern as the new screen, but the body builder also receives the
        // inquiry id.
        MemberOnly { EditInquiryBody(id, nav)(it) }
    }
}

// ── 폼(작성·수정 공용) ───────────────────────────────────────────────────────

@Composable
internal fun InquiryForm(
    vm: InquiryFormViewModel,
    submitLabel: String,
    onCancel: () -> Unit,
    onSent: (String) -> Unit,
) {
    // Collection follows the lifecycle, so updates stop while the screen is below the started
    // state. The effect below is keyed on sentId, so it restarts only when that id changes. A null
    // id does nothing, and an unchanged id does not call onSent again.
    val form by vm.form.collectAsStateWithLifecycle()
    // sentId 가 생기면 onSent 로 넘긴다.
    LaunchedEffect(form.sentId) { form.sentId?.let(onSent) }

    SectionCard {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel(stringResource(R.string.me_inquiries_form_title))
                InputField(
                    value = form.title,
                    onValueChange = vm::setTitle,
                    placeholder = stringResource(R.string.me_inquiries_form_titlePlaceholder),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel(stringResource(R.string.me_inquiries_form_body))
                // The count label is built from the current body length and MAX_BODY. For example,
                // a three-character body shows 3 against MAX_BODY.
                CountedTextArea(
                    value = form.body,
                    onValueChange = vm::setBody,
                    maxChars = InquiryFormViewModel.MAX_BODY,
                    placeholder = stringResource(R.string.me_inquiries_form_bodyPlaceholder),
                    countLabel = stringResource(
                        R.string.me_inquiries_form_count,
                        form.body.length,
                        InquiryFormViewModel.MAX_BODY,
                    ),
                    minLines = 8,
                )
            }
            AttachmentField(
                label = stringResource(R.string.me_inquiries_form_attachment),
                hint = stringResource(R.string.me_inquiries_form_attachmentHint),
                file = form.file,
                onChange = vm::setFile,
            )

            // An error note appears only while form.error is non-null. It sits between the
            // attachment field and the buttons.
            form.error?.let { Note(text = it, tone = NoteTone.Error) }

            // Both buttons have weight 1f, so they split the row's full width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SecondaryButton(
                    text = stringResource(R.string.me_inquiries_form_cancel),
                    onClick = onCancel,
                    modifier = Modifier.weight(1f),
                )
                // Submit is enabled only when both fields have non-whitespace text. For example, a
                // title of "  " keeps it disabled. While busy is true, the button shows its
                // loading state.
                PrimaryButton(
                    text = submitLabel,
                    onClick = vm::submit,
                    modifier = Modifier.weight(1f),
                    // 제목과 본문이 모두 채워져야 제출할 수 있다.
                    enabled = form.title.isNotBlank() && form.body.isNotBlank(),
                    loading = form.busy,
                )
            }
        }
    }
}
