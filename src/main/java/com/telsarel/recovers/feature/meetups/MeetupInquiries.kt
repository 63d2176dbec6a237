/*
 * Renders the question board for one meetup on the screen. It shows an ask form when the user is
 * signed in and a sign-in prompt otherwise, then the paged inquiry list, then a contact line.
 * MeetupInquiriesPanel gets a MeetupInquiriesViewModel keyed by meetup and reads its inquiries,
 * loading, busy and messages flows. The panel hands the model to InquiryItem rows, which call its
 * save and delete. InquiryForm serves both asking and editing. It reports each submit as trimmed
 * text, the private flag and a reset callback, and the model's ask or save decides when to call
 * that callback.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.InquiryAnswer
import com.telsarel.recovers.core.model.InquiryAnswerer
import com.telsarel.recovers.core.model.MeetupInquiry
import com.telsarel.recovers.core.model.ReportTargetKind
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ConfirmDialog
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.TextAction
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.AuthorName
import com.telsarel.recovers.feature.boards.CommunityRoutes
import com.telsarel.recovers.feature.shared.MoreMenu
import com.telsarel.recovers.feature.shared.PagedResult
import com.telsarel.recovers.feature.shared.ReportTarget
import com.telsarel.recovers.feature.shared.SignInPrompt
import com.telsarel.recovers.feature.shared.deleteAction
import com.telsarel.recovers.feature.shared.editAction

/** The inquiry board of a meetup: the ask form for signed-in users (a sign-in
 * prompt otherwise), the paged list of inquiries and the contact line. */

@Composable
fun MeetupInquiriesPanel(nav: NavHostController, meetupId: String, contact: String, changed: () -> Unit) {
    // The app container supplies the session flow used to choose between the form and the prompt,
    // and the errorText helper used by the rows.
    val app = LocalAppContainer.current
    // The key gives each meetup its own view model instance. The factory lambda runs only when no
    // instance exists for that key, so a later, different `changed` lambda is not picked up by an
    // existing model.
    val model = viewModel<MeetupInquiriesViewModel>(key = "meetup-inquiries-$meetupId") { MeetupInquiriesViewModel(app, meetupId, changed) }
    val colors = RecoversTheme.colors
    val toast = rememberToast()
    // The effect is keyed on Unit, so it runs once while the panel stays in composition. It turns
    // every model message into a toast for as long as the panel is shown.
    LaunchedEffect(Unit) { model.messages.collect { toast(it) } }
    val session by app.session.state.collectAsStateWithLifecycle()
    val list by model.inquiries.state.collectAsStateWithLifecycle()
    val loading by model.inquiries.loading.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    // stringResource can only be called during composition, so the toast text is resolved here and
    // passed into the model's ask as a plain string.
    val askedToast = stringResource(R.string.meetups_inquiries_asked)
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (session is Session.SignedIn) {
            // The form's reset callback travels through ask as `done`. The text box clears only if
            // the model invokes it.
            InquiryForm(submitLabel = stringResource(R.string.meetups_inquiries_submit), busy = busy, onSubmit = { body, isPrivate, done -> model.ask(body, isPrivate, askedToast, done) })
        } else {
            // Signed-out users get this prompt instead of the form, but they still see the list
            // below.
            SignInPrompt(message = stringResource(R.string.meetups_inquiries_signIn))
        }
        // PagedResult is given both the list source and its current state. `dimmed` follows the
        // loading flag, and the empty string is the text for a list with no inquiries.
        PagedResult(
            list = model.inquiries, state = list, dimmed = loading,
            empty = stringResource(R.string.meetups_inquiries_empty),
            content = { items ->
                SectionCard(padded = false, spacing = 0.dp) {
                    // The rows sit in one unpadded card with no spacing between them, and every
                    // row receives the same model.
                    InquiryRows(items, nav, model)
                }
            },
        )
        // The contact value is formatted into the string resource and always shows, whatever the
        // session or list state.
        Text(stringResource(R.string.meetups_inquiries_contact, contact), color = colors.textMuted, style = RecoversType.small)
    }
}

/** One inquiry: asker, question (or the edit form while editing), the answer,
 * and the owner controls (edit / delete). */
@Composable
internal fun InquiryItem(nav: NavHostController, model: MeetupInquiriesViewModel, inquiry: MeetupInquiry) {
    // Reads the shared busy flag so that submit and delete stay disabled while any model operation
    // is running.
    val app = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val busy by model.busy.collectAsStateWithLifecycle()
    // The flag is keyed by inquiry id, so a slot reused for a different inquiry starts out of edit
    // mode.
    var editing by rememberSaveable(inquiry.id) { mutableStateOf(false) }
    // This flag is keyed by inquiry id for the same reason, so a pending delete confirmation never
    // carries over to another inquiry.
    var confirmDelete by rememberSaveable(inquiry.id) { mutableStateOf(false) }
    // The toast strings are resolved here because the save and delete callbacks run outside
    // composition.
    val savedToast = stringResource(R.string.meetups_inquiries_saved)
    val deletedToast = stringResource(R.string.meetups_inquiries_deleted)
    val session by app.session.state.collectAsStateWithLifecycle()
    // The author null check matters. With no author and a signed-out session, both sides are null
    // and `null == null` would be true without it.
    val mine = inquiry.author != null && inquiry.author?.id == (session as? Session.SignedIn)?.me?.id
    Column(
        modifier = Modifier.padding(16.dp).testTag("inquiryItem"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The weight makes the metadata take the row's leftover width, which keeps the menu at
            // the end. The items wrap onto new lines when space runs out.
            FlowRow(
                modifier = Modifier.weight(1f).padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // A tap on the author opens that user's community page, built from the value
                // AuthorName passes back.
                AuthorName(inquiry.author, onClick = { nav.navigate(CommunityRoutes.user(it)) })
                Text(
                    text = app.errorText.ago(inquiry.createdAt),
                    modifier = Modifier.align(Alignment.CenterVertically),
                    color = colors.textMuted,
                    style = RecoversType.small,
                )
                // Only private inquiries get the lock badge. The icon has no content description
                // because the badge text beside it already says it.
                if (inquiry.isPrivate) {
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(colors.muted)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(12.dp), tint = colors.textSoft)
                        Text(
                            text = stringResource(R.string.meetups_inquiries_privateBadge),
                            color = colors.textSoft,
                            style = RecoversType.small.copy(fontWeight = FontWeight.Medium),
                        )
                    }
                }
                // Answered inquiries show the hope colour in semi-bold, and waiting ones show
                // muted normal text.
                Text(
                    text = stringResource(if (inquiry.answered) R.string.meetups_inquiries_answered else R.string.meetups_inquiries_waiting),
                    color = if (inquiry.answered) colors.hope else colors.textMuted,
                    style = RecoversType.small.copy(fontWeight = if (inquiry.answered) FontWeight.SemiBold else FontWeight.Normal),
                )
            }
            // The menu is hidden while editing, so edit and delete cannot be triggered again
            // mid-edit.
            if (!editing) {
                MoreMenu(
                    actions = buildList {
                        // Edit and delete are added only when the inquiry reports canEdit.
                        // Otherwise the action list is empty and only a report target may remain.
                        if (inquiry.canEdit) {
                            add(editAction { editing = true })
                            add(deleteAction { confirmDelete = true })
                        }
                    },
                    target = if (mine || inquiry.body == null) null else ReportTarget(ReportTargetKind.MeetupInquiry, inquiry.id),
                )
            }
        }
        // The body is copied to a local val so the null check smart-casts it for the branches
        // below.
        val body = inquiry.body
        // A null body means the question is hidden from this viewer. The locked notice then takes
        // precedence over editing.
        if (body == null) {
            Text(text = stringResource(R.string.meetups_inquiries_locked), color = colors.textMuted, style = RecoversType.caption)
        } else if (editing) {
            // The edit form is seeded with the current body and privacy. Its callback runs the
            // form's reset and then leaves edit mode, but only when save calls it back.
            InquiryForm(
                submitLabel = stringResource(R.string.meetups_inquiries_save),
                busy = busy,
                onSubmit = { editBody, isPrivate, done -> model.save(inquiry.id, editBody, isPrivate, savedToast) { done(); editing = false } },
                body = body,
                isPrivate = inquiry.isPrivate,
                onCancel = { editing = false },
            )
        } else {
            Text(text = body, style = RecoversType.body.copy(fontSize = 15.sp), color = colors.textPrimary)
        }
        // The answer block appears only when the inquiry has an answer. It shows even when the
        // question body itself is locked.
        inquiry.answer?.let { answer ->
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(colors.muted.copy(alpha = 0.7f)).padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The header text comes from answerHeader, which picks presenter, host or
                    // operator wording.
                    Text(text = answerHeader(answer), color = colors.levelExpert, style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold))
                    Text(text = app.errorText.ago(answer.answeredAt), color = colors.textMuted, style = RecoversType.small)
                }
                Text(text = answer.body, style = RecoversType.body.copy(fontSize = 15.sp), color = colors.textPrimary)
            }
        }
        // The confirmation row also requires canEdit and not editing. A confirmation flag left set
        // therefore stays hidden while editing.
        if (inquiry.canEdit && !editing && confirmDelete) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.meetups_inquiries_confirmDelete),
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = colors.textSoft,
                    style = RecoversType.small,
                )
                // The delete action is disabled while busy, so a second tap cannot fire a
                // duplicate delete during a pending operation.
                TextAction(
                    text = stringResource(R.string.meetups_inquiries_delete),
                    color = colors.destructive,
                    bold = true,
                    enabled = !busy,
                    onClick = { model.delete(inquiry.id, deletedToast) },
                )
                // Cancel only clears the local flag and calls nothing on the model.
                TextAction(
                    text = stringResource(R.string.meetups_inquiries_cancel),
                    color = colors.textMuted,
                    onClick = { confirmDelete = false },
                )
            }
        }
    }
}

/** The answer header: the presenter's name when known, the host otherwise, or the operator. */
@Composable
private fun answerHeader(answer: InquiryAnswer): String = when (answer.by) {
    // A presenter answer with no presenterName falls back to the host wording. For example, by =
    // Presenter with presenterName = null shows the host string.
    InquiryAnswerer.Presenter -> answer.presenterName?.let { stringResource(R.string.meetups_inquiries_answerFromPresenter, it) }
        ?: stringResource(R.string.meetups_inquiries_answerFromHost)
    // Operator answers always use the fixed operator wording, and the when has no else branch.
    InquiryAnswerer.Operator -> stringResource(R.string.meetups_inquiries_answerFromOperator)
}

/** The shared ask/edit form: a boxed text field, then a row with the privacy
 * tick, a live character count, a discard-guarded cancel and the submit button.
 * The text and the tick live in saveable state so recreation does not lose
 * either. */
@Composable
private fun InquiryForm(
    submitLabel: String,
    busy: Boolean,
    onSubmit: (body: String, isPrivate: Boolean, done: () -> Unit) -> Unit,
    body: String = "",
    isPrivate: Boolean = false,
    onCancel: (() -> Unit)? = null,
) {
    val colors = RecoversTheme.colors
    // This state is not keyed, so the `body` argument seeds it only on first composition. Later
    // changes to the argument do not replace text the user has typed.
    var text by rememberSaveable { mutableStateOf(body) }
    var priv by rememberSaveable { mutableStateOf(isPrivate) }
    var confirmDiscard by rememberSaveable { mutableStateOf(false) }
    // Trimming once here serves two purposes: whitespace-only input such as "   " leaves the
    // submit button disabled, and the text sent is the trimmed version.
    val trimmed = text.trim()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.corner))
            .border(1.dp, colors.border, RoundedCornerShape(Dimens.corner))
            .background(colors.surface)
            .padding(4.dp),
    ) {
        TextField(
            value = text,
            onValueChange = { text = it.take(INQUIRY_MAX) },
            modifier = Modifier.fillMaxWidth().testTag("inquiryInput"),
            textStyle = RecoversType.body.copy(color = colors.textPrimary, fontSize = 15.sp),
            minLines = 4,
            placeholder = {
                Text(
                    text = stringResource(R.string.meetups_inquiries_placeholder),
                    color = colors.textMuted,
                    style = RecoversType.body.copy(fontSize = 15.sp),
                )
            },
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp), color = colors.border)
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 4.dp, top = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The whole row is tappable and toggles the tick, so the label works as a larger touch
            // target alongside the checkbox itself.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { priv = !priv }
                    .testTag("inquiryPrivate"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = priv,
                    onCheckedChange = { priv = it },
                    colors = CheckboxDefaults.colors(checkedColor = colors.brand),
                )
                Text(text = stringResource(R.string.meetups_inquiries_private), color = colors.textSoft, style = RecoversType.small)
            }
            // The count uses the untrimmed length, so leading and trailing spaces count toward the
            // 2000 shown here.
            Text(
                text = stringResource(R.string.community_comments_length, text.length, INQUIRY_MAX),
                color = colors.textMuted,
                style = RecoversType.small,
            )
            // The ask form passes no onCancel, so only the edit form gets a cancel button.
            if (onCancel != null) {
                TextButton(onClick = {
                    // An unchanged form backs straight out; a changed one asks first.
                    if (text == body && priv == isPrivate) onCancel() else confirmDiscard = true
                }) { Text(stringResource(R.string.meetups_inquiries_cancel), color = colors.textSoft) }
            }
            // Submit hands a reset lambda that empties the text and clears the tick. The form
            // stays filled until the caller invokes it, which keeps the text if the request fails.
            Button(
                modifier = Modifier.testTag("inquirySubmit"),
                enabled = !busy && trimmed.isNotEmpty(),
                onClick = { onSubmit(trimmed, priv) { text = ""; priv = false } },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.brand, contentColor = colors.onBrand),
            ) { Text(submitLabel, style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold)) }
        }
    }
    // The onCancel check also smart-casts it for onConfirm. The dialog can therefore never open
    // for the ask form.
    if (confirmDiscard && onCancel != null) {
        ConfirmDialog(
            title = stringResource(R.string.common_detail_discardTitle),
            body = stringResource(R.string.common_detail_discardBody),
            confirmLabel = stringResource(R.string.common_detail_discard),
            cancelLabel = stringResource(R.string.common_detail_keepEditing),
            busy = false,
            onConfirm = { confirmDiscard = false; onCancel() },
            onDismiss = { confirmDiscard = false },
        )
    }
}

/** Longest inquiry the form accepts. */
private const val INQUIRY_MAX = 2000
