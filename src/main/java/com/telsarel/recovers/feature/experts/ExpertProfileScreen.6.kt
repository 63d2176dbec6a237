package com.telsarel.recovers.feature.experts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.ExpertQuestion
import com.telsarel.recovers.core.model.ReportTargetKind
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.TextAction
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.AuthorName
import com.telsarel.recovers.feature.boards.CommentForm
import com.telsarel.recovers.feature.boards.CommunityRoutes
import com.telsarel.recovers.feature.boards.postRoute
import com.telsarel.recovers.feature.shared.MoreMenu
import com.telsarel.recovers.feature.shared.ReportTarget
import com.telsarel.recovers.feature.shared.deleteAction

@Composable
/** 질문 한 줄. 열람 범위에 따라 콘텐츠가 가려지기도 한다. */
private fun QuestionItem(
    controller: NavHostController,
    model: ExpertQuestionsViewModel,
    question: ExpertQuestion,
    expertNick: String,
) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val busy by model.busy.collectAsStateWithLifecycle()
    // The flag is held as a State object as well as delegated, so saveReply can be handed the
    // holder itself and write to it outside this composable. Keying on question.id drops the flag
    // when this slot shows another question, and rememberSaveable keeps it across configuration
    // changes.
    val editingState = rememberSaveable(question.id) { mutableStateOf(false) }
    var editing by editingState
    // The delete confirmation is keyed per question in the same way, so an armed confirmation
    // never carries over to a different question.
    var confirmingDelete by rememberSaveable(question.id) { mutableStateOf(false) }
    val reply = question.reply
    val session by container.session.state.collectAsStateWithLifecycle()
    // Any session other than SignedIn gives null on the right, so a signed-out viewer matches only
    // an author whose id is also null.
    val isMine = question.author.id == (session as? Session.SignedIn)?.me?.id

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            FlowRow(
                modifier = Modifier.weight(1f).padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                AuthorName(
                    author = question.author,
                    onClick = { controller.navigate(CommunityRoutes.user(it)) },
                    nameOnly = true,
                )
                Text(
                    text = container.errorText.ago(question.createdAt),
                    modifier = Modifier.align(Alignment.CenterVertically),
                    style = RecoversType.small,
                    color = colors.textMuted,
                )
                // The badge marks the question as private. It is shown even when the viewer can
                // read the content.
                if (question.isPrivate) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(colors.muted)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = colors.textSoft,
                        )
                        Text(
                            text = stringResource(R.string.experts_questions_privateBadge),
                            style = RecoversType.small.copy(fontWeight = FontWeight.Medium),
                            color = colors.textSoft,
                        )
                    }
                }
                Text(
                    text = stringResource(
                        if (reply == null) R.string.experts_questions_waiting else R.string.experts_questions_answered,
                    ),
                    style = RecoversType.small.copy(
                        fontWeight = if (reply == null) FontWeight.Normal else FontWeight.SemiBold,
                    ),
                    color = if (reply == null) colors.textMuted else colors.hope,
                )
            }
            // The menu item only arms the confirmation. The delete itself waits for the second tap
            // in the action row below.
            MoreMenu(
                actions = if (question.canDelete) listOf(deleteAction { confirmingDelete = true }) else emptyList(),
                // 본인 질문이거나 콘텐츠가 가려진 질문은 신고할 게 없다.
                report = if (!isMine && question.content != null) {
                    ReportTarget(ReportTargetKind.ExpertQuestion, question.id)
                } else {
                    null
                },
            )
        }

        question.post?.let { item ->
            // TalkBack에는 어느 글에서 물었는지 알리는 문구를 읽힌다.
            val openHint = stringResource(R.string.experts_questions_askedFrom, item.title)
            Text(
                text = item.title,
                modifier = Modifier
                    .clickable { postRoute(item.board, item.id)?.let { controller.navigate(it) } }
                    .semantics { contentDescription = openHint },
                style = RecoversType.small.copy(fontWeight = FontWeight.Medium),
                color = colors.brand,
                maxLines = 1,
            )
        }

        val content = question.content
        // A null content means the question is hidden from this viewer. A placeholder is shown in
        // its place rather than blank space.
        if (content == null) {
            Text(
                text = stringResource(R.string.experts_questions_privateHidden),
                style = RecoversType.caption,
                color = colors.textMuted,
            )
        } else {
            Text(
                text = content,
                style = RecoversType.body.copy(fontSize = 15.sp),
                color = colors.textPrimary,
            )
        }

        // While editing, the form takes the place of the reply box. The form is pre-filled with
        // the same reply, so showing both would duplicate it.
        if (reply != null && !editing) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.muted.copy(alpha = 0.7f))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.experts_questions_replyFrom, expertNick),
                        style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.levelExpert,
                    )
                    // The reply time is optional. When repliedAt is absent, only the expert line
                    // is shown.
                    question.repliedAt?.let {
                        Text(
                            text = container.errorText.ago(it),
                            style = RecoversType.small,
                            color = colors.textMuted,
                        )
                    }
                }
                Text(
                    text = reply,
                    style = RecoversType.body.copy(fontSize = 15.sp),
                    color = colors.textPrimary,
                )
            }
        }

        if (editing) {
            CommentForm(
                title = stringResource(R.string.experts_questions_saveReply),
                placeholder = stringResource(R.string.experts_questions_replyPlaceholder),
                busy = busy,
                onCancel = { editing = false },
                onSave = { text, done -> saveReply(model, question, editingState, text, done) },
                // 수정할 때는 기존 답변을 채워 고쳐 쓰게 한다.
                initialText = reply ?: "",
                maxLength = 2000,
                minLines = 4,
            )
        }

        // The row is left out whenever it would be empty. It is also hidden while editing, so a
        // delete cannot be started with the form open.
        if (!editing && (question.canReply || (question.canDelete && confirmingDelete))) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (question.canReply) {
                    TextAction(
                        text = stringResource(
                            if (reply == null) R.string.experts_questions_writeReply else R.string.experts_questions_editReply,
                        ),
                        onClick = { editing = true },
                        color = colors.brand,
                        bold = true,
                    )
                }
                // canDelete is checked again here, so an armed confirmation disappears if delete
                // permission is later lost.
                if (question.canDelete && confirmingDelete) {
                    Text(
                        text = stringResource(R.string.experts_questions_confirmDelete),
                        modifier = Modifier.padding(horizontal = 4.dp),
                        style = RecoversType.small,
                        color = colors.textSoft,
                    )
                    TextAction(
                        text = stringResource(R.string.experts_questions_delete),
                        onClick = { deleteQuestion(model, question) },
                        enabled = !busy,
                        color = colors.destructive,
                        bold = true,
                    )
                    TextAction(
                        text = stringResource(R.string.experts_questions_cancel),
                        onClick = { confirmingDelete = false },
                        color = colors.textMuted,
                    )
                }
            }
        }
    }
}
