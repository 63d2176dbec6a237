/*
 * Shows a Compose alert dialog for reporting a target: the reporter picks one ReportReason chip,
 * can write a memo, then confirms. The reason, memo, sending and problem values live in
 * rememberSaveable MutableState holders, and the holders themselves are handed to
 * ReportSubmitButton, so the submit path reads and writes the same values the dialog draws.
 * submitReport posts a ReportInput to /api/reports and checks that the reply decodes as a
 * DataEnvelope of ReportReceipt. On success it calls onDone and then onDismiss; on an ApiException
 * it writes a message into problem, which the dialog shows under the memo.
 */
package com.telsarel.recovers.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import androidx.compose.runtime.MutableState
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.core.model.ReportInput
import com.telsarel.recovers.core.model.ReportReason
import com.telsarel.recovers.core.model.ReportReceipt
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.di.LocalAppContainer

import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

// Label and example text for each report reason.
private fun reasonLabel(reason: ReportReason): Int = when (reason) {
    // The when lists every entry with no else branch, so adding a ReportReason entry stops
    // compiling until it is given a label here.
    ReportReason.Spam -> R.string.reports_reasons_spam
    ReportReason.Abuse -> R.string.reports_reasons_abuse
    ReportReason.Privacy -> R.string.reports_reasons_privacy
    ReportReason.Danger -> R.string.reports_reasons_danger
    ReportReason.Other -> R.string.reports_reasons_other
}

/**
 * The hint for a reason is shown under the chips once that reason is chosen, and is also used as
 * the memo field's accessibility description.
 */
private fun reasonHint(reason: ReportReason): Int = when (reason) {
    ReportReason.Spam -> R.string.reports_reasonHints_spam
    ReportReason.Abuse -> R.string.reports_reasonHints_abuse
    ReportReason.Privacy -> R.string.reports_reasonHints_privacy
    ReportReason.Danger -> R.string.reports_reasonHints_danger
    ReportReason.Other -> R.string.reports_reasonHints_other
}

/**
 * Report someone or something. No reason is chosen up front; nothing
 * can be sent until the reporter picks one.
 *
 * @param onDone called with the sent confirmation text before the
 * dialog is dismissed.
 */
@Composable
fun ReportDialog(
    target: ReportTarget,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // The container comes from the composition local and is passed on so that submitReport can
    // reach its api client and errorText.
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val scope = rememberCoroutineScope()
    // Saveable, so a half-written report survives recreation.
    val reasonState = rememberSaveable { mutableStateOf<ReportReason?>(null) }
    // The delegate is only for reading and writing inside this composition; reasonState itself is
    // what the submit button receives, so a chip tap and the send see the same value.
    var reason by reasonState
    val memoState = rememberSaveable { mutableStateOf("") }
    var memo by memoState
    // There is no delegate here because sending is only touched through the holder given to the
    // submit button; submitReport sets it back to false when it finishes.
    val sendingState = rememberSaveable { mutableStateOf(false) }
    // A null value shows nothing. submitReport fills it with error text when the send fails with
    // an ApiException.
    val problemState = rememberSaveable { mutableStateOf<String?>(null) }
    val problem by problemState
    // Resolved here because stringResource only works during composition, while submitReport runs
    // later in a coroutine.
    val sent = stringResource(R.string.reports_sent)

    // Dismissing by tapping outside or pressing back calls onDismiss without sending anything.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.surface,
        title = {
            Text(
                stringResource(R.string.reports_title),
                style = RecoversType.heading,
                color = colors.textPrimary,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    stringResource(R.string.reports_description),
                    style = RecoversType.body,
                    color = colors.textSoft,
                )
                // Each chip gets weight 1f, so all reasons share the row width equally. Labels
                // wrap to at most two lines and are then ellipsised.
                Row(
                    modifier = Modifier.fillMaxWidth().selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips follow the enum's declaration order. Tapping the selected chip again
                    // only sets the same reason, so once a reason is picked it can be changed but
                    // not cleared.
                    ReportReason.entries.forEach { option ->
                        FilterChip(
                            selected = reason == option,
                            onClick = { reason = option },
                            label = {
                                Text(
                                    stringResource(reasonLabel(option)),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // The hint line only appears after a reason is chosen.
                reason?.let { chosen ->
                    Text(
                        stringResource(reasonHint(chosen)),
                        style = RecoversType.caption,
                        color = colors.textMuted,
                    )
                }
                // Worked out outside the semantics block because stringResource is composable and
                // cannot be called inside that lambda.
                val memoHint = reason?.let { chosen -> stringResource(reasonHint(chosen)) }
                OutlinedTextField(
                    value = memo,
                    onValueChange = { memo = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            // Until a reason is picked, the description falls back to the literal
                            // "memo".
                            contentDescription = memoHint ?: "memo"
                        },
                    placeholder = { Text(stringResource(R.string.reports_memoPlaceholder)) },
                    minLines = 2,
                    singleLine = false,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.textPrimary,
                        unfocusedTextColor = colors.textPrimary,
                        focusedContainerColor = colors.surface,
                        unfocusedContainerColor = colors.surface,
                        focusedBorderColor = colors.brand,
                        unfocusedBorderColor = colors.border,
                    ),
                )
                // The last failure message stays on screen in the destructive colour.
                problem?.let { message ->
                    Text(message, style = RecoversType.caption, color = colors.destructive)
                }
            }
        },
        confirmButton = {
            ReportSubmitButton(
                reasonState, sendingState, scope, container, target, memoState, onDone, sent, onDismiss, problemState, colors,
            )()
        },
        dismissButton = { ReportCancelButton(onDismiss, colors)() },
    )
}

/** Sends the report; on success hands [sent] to [onDone] and dismisses, else shows the problem. */
internal suspend fun submitReport(
    container: AppContainer,
    target: ReportTarget,
    chosen: ReportReason,
    memo: String,
    sending: MutableState<Boolean>,
    problem: MutableState<String?>,
    onDone: (String) -> Unit,
    sent: String,
    onDismiss: () -> Unit,
) {
    try {
        val client = container.api
        // The memo is trimmed before sending, so a memo of only spaces goes out as an empty
        // string.
        val raw = client.send(
            "POST",
            "/api/reports",
            emptyList(),
            ReportInput(
                targetKind = target.kind,
                targetId = target.id,
                reason = chosen,
                memo = memo.trim(),
            ),
            emptyMap(),
        )
        // Both kinds of decode failure become an ApiException, so the single catch below
        // shows them as an ordinary error message.
        // The receipt is only decoded to check the reply.
        try {
            // The decoded receipt is thrown away; only whether the reply parses decides between
            // success and an error.
            client.json.decodeFromString<DataEnvelope<ReportReceipt>>(raw)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        // onDone runs before onDismiss, so the confirmation text is passed on while the dialog is
        // still open.
        onDone(sent)
        onDismiss()
    } catch (e: ApiException) {
        // The message is built from the exception with the "reports" key and replaces any earlier
        // problem text.
        problem.value = container.errorText.message(e, "reports")
    }
    // Reached both after success and after a caught ApiException.
    sending.value = false
}

/** The submit label, in the destructive colour once a reason is chosen. */
@Composable
internal fun ReportSubmitLabel(colors: RecoversColors, reason: MutableState<ReportReason?>) {
    // The label is drawn in the muted text colour until a reason exists, then in the destructive
    // colour.
    Text(
        stringResource(R.string.reports_submit),
        style = RecoversType.bodyBold,
        color = if (reason.value != null) colors.destructive else colors.textMuted,
    )
}
