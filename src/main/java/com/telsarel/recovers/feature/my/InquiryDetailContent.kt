/*
 * Draws the body of the detail screen for one inquiry, or a fallback when the inquiry is null. It
 * is an object that Compose calls with the inquiry, which may be null. A null inquiry shows a
 * not-found message and a button back to the "my/inquiries" route. Otherwise it shows a question
 * card, a reply card and any delete error. Unanswered inquiries also get edit and delete buttons.
 * This class never deletes anything: it only sets confirmingState to true and reads the error from
 * deleteState.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.telsarel.recovers.core.model.Inquiry
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.NoteTone
import com.telsarel.recovers.di.AppContainer

/**
 * It implements a composable function type, so it can be passed wherever content of type
 * (Inquiry?) -> Unit is expected. The id is used only to build the edit route.
 */
internal class InquiryDetailContent(
  private val nav: NavHostController,
  private val colors: RecoversColors,
  private val container: AppContainer,
  private val deleteState: State<InquiryViewModel.Delete>,
  private val id: String,
  private val confirmingState: MutableState<Boolean>,
) : @Composable ((Inquiry?) -> Unit) {
  @Composable
  override operator fun invoke(inquiry: Inquiry?) {
    // The early return keeps the cards below from ever seeing a null inquiry. Because inclusive is
    // false, the list destination stays on the back stack.
    if (inquiry == null) {
        com.telsarel.recovers.designsystem.components.EmptyState(stringResource(com.telsarel.recovers.R.string.me_inquiries_notFound))
        com.telsarel.recovers.designsystem.components.SecondaryButton(stringResource(com.telsarel.recovers.R.string.me_inquiries_backToList), onClick = { nav.popBackStack("my/inquiries", inclusive = false) })
        return
      }
    Column(
      Modifier,
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // 질문
        com.telsarel.recovers.designsystem.components.SectionCard {
          // The card's receiver scope is passed in so the section content is laid out inside that
          // card.
          InquirySectionContent(inquiry, colors, this)
        }
        // 답변
        com.telsarel.recovers.designsystem.components.SectionCard {
          Text(
            stringResource(com.telsarel.recovers.R.string.me_inquiries_reply),
            style = RecoversType.bodyBold,
            color = colors.textPrimary,
          )
          // The reply is copied to a local so the null check can smart-cast it for HtmlView.
          val replyHtml = inquiry.replyHtml
          if (replyHtml != null) {
            // The timestamp line is left out when repliedAt is null, even if reply HTML exists.
            inquiry.repliedAt?.let {
              Text(
                com.telsarel.recovers.core.util.KoreanDate.dayTime(it),
                style = RecoversType.small,
                color = colors.textMuted,
              )
            }
            com.telsarel.recovers.designsystem.components.HtmlView(
              html = replyHtml,
              apiBase = container.apiBase,
            )
          } else {
            // The waiting notice depends only on replyHtml being null, not on the answered flag.
            Text(
              stringResource(com.telsarel.recovers.R.string.me_inquiries_replyWaiting),
              style = RecoversType.caption,
              color = colors.textMuted,
            )
          }
        }
        // Reading deleteState.value here makes a new delete error recompose this screen and show
        // it as an error note. A null error shows nothing.
        deleteState.value.error?.let { com.telsarel.recovers.designsystem.components.Note(it, tone = NoteTone.Error) }
        // 수정 · 삭제 — 답변되지 않은 질문만(답변 달리면 잠금).
        if (!inquiry.answered) {
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons use weight(1f), so the row is split evenly between edit and delete.
            com.telsarel.recovers.designsystem.components.SecondaryButton(
              stringResource(com.telsarel.recovers.R.string.me_inquiries_edit),
              onClick = { nav.navigate(MyRoutes.editInquiry(id)) },
              modifier = Modifier.weight(1f),
            )
            // Tapping only raises the confirmation flag. Because enabled is always true, repeated
            // taps just set the flag again.
            Button(
              onClick = { confirmingState.value = true },
              enabled = true,
              shape = androidx.compose.foundation.shape.RoundedCornerShape(com.telsarel.recovers.designsystem.Dimens.corner),
              colors =
                androidx.compose.material3.ButtonDefaults.buttonColors(
                  containerColor = colors.destructive,
                  contentColor = colors.onBrand,
                ),
              modifier =
                Modifier
                  .weight(1f)
                  .heightIn(min = com.telsarel.recovers.designsystem.Dimens.touchTarget),
            ) {
              Text(stringResource(com.telsarel.recovers.R.string.me_inquiries_delete), style = RecoversType.bodyBold)
            }
          }
        }
      }
  }
}
