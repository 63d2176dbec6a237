/*
 * Provides the building blocks for entity detail and edit screens: an edit button, a card that
 * holds the rows, label/value rows and a cancel button that can ask before discarding. Rows go
 * inside DetailList's column content, and each draws its own divider, so the caller turns it off
 * on the last row. CancelEditButton keeps its own dialog flag; the caller supplies only whether
 * edits are unsaved and what cancelling does.
 */
package com.telsarel.recovers.feature.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ConfirmDialog
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.SectionCard

/**
 * Shared pieces for the entity detail/edit screens.
 */

/** Outlined Edit button. */
@Composable
fun EditButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = RecoversTheme.colors
    // heightIn sets a 36dp minimum but still lets the button grow for larger text, and the test
    // tag lets UI tests find it.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 36.dp).testTag("editButton"),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, colors.border),
    ) {
        Text(
            stringResource(R.string.common_detail_edit),
            color = colors.textPrimary,
            style = RecoversType.small,
        )
    }
}

/** The grouped card that the detail rows live in. */
@Composable
fun DetailList(content: @Composable ColumnScope.() -> Unit) = SectionCard(contentPadding = 0.dp, content = content)

/**
 * A label/value row. Shows a muted placeholder for a blank value. A separating rule is
 * drawn under the row by default ([showDivider] = false omits it on the last row).
 */
@Composable
fun DetailRow(label: String, value: String?, showDivider: Boolean = true) {
    val colors = RecoversTheme.colors
    // Only vertical padding is applied here, so any horizontal inset comes from the enclosing
    // layout.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = colors.textMuted, style = RecoversType.small)
        // isNullOrBlank treats null, "" and whitespace-only such as "  " alike, so each shows the
        // placeholder. It also smart-casts value to a non-null String for the next line.
        if (!value.isNullOrBlank()) {
            Text(value, color = colors.textPrimary, style = RecoversType.body)
        } else {
            Text(
                stringResource(R.string.common_detail_none),
                color = colors.textMuted, style = RecoversType.body,
            )
        }
    }
    // The divider is a sibling of the Column, not a child, so it sits below the row's padding in
    // the caller's layout.
    if (showDivider) HorizontalDivider(color = colors.border)
}

/** Cancel-edit button: on tap routes through a discard confirm IFF [confirmDiscard] (the entity has
 *  unsaved edits), otherwise cancels immediately. */
@Composable
fun CancelEditButton(confirmDiscard: Boolean, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    // The flag survives recomposition but lives only while this button is in composition.
    var showConfirm by remember { mutableStateOf(false) }
    // confirmDiscard is read when the tap happens, so its value from the latest composition
    // decides whether the dialog opens.
    SecondaryButton(
        text = stringResource(R.string.common_detail_cancel),
        onClick = { if (confirmDiscard) showConfirm = true else onCancel() },
        modifier = modifier,
    )
    if (showConfirm) {
        // Both callbacks close the dialog first. Confirming then calls onCancel once, while
        // dismissing leaves the edit untouched.
        ConfirmDialog(
            title = stringResource(R.string.common_detail_discardTitle),
            body = stringResource(R.string.common_detail_discardBody),
            confirmLabel = stringResource(R.string.common_detail_discard),
            cancelLabel = stringResource(R.string.common_detail_keepEditing),
            busy = false,
            onConfirm = { showConfirm = false; onCancel() },
            onDismiss = { showConfirm = false },
        )
    }
}
