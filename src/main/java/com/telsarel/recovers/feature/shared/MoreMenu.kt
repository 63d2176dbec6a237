package com.telsarel.recovers.feature.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.RecoversIcons
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer

/** Pre-labelled builders for the shared Edit and Delete menu actions. Report is
 * appended separately by [MoreMenu]'s own target path, not as a [MoreAction]. */
@Composable
fun editAction(onSelect: () -> Unit): MoreAction = MoreAction(
    key = "edit",
    label = stringResource(R.string.common_more_edit),
    icon = Icons.Filled.Edit,
    onSelect = onSelect,
)

/**
 * Marked destructive, so MoreMenu tints its label and icon in the destructive colour.
 */
@Composable
fun deleteAction(onSelect: () -> Unit): MoreAction = MoreAction(
    key = "delete",
    label = stringResource(R.string.common_more_delete),
    icon = Icons.Filled.Delete,
    destructive = true,
    onSelect = onSelect,
)

/**
 * The reusable overflow menu: a `⋯` trigger that reveals [actions] plus, when
 * [target] is non-null, a "Report" item. Selecting Report opens one dialog
 * (ReportDialog) owned here.
 *
 * Test tags: `more` trigger, `more_<key>` rows, `more_report`.
 */
@Composable
fun MoreMenu(
    actions: List<MoreAction>,
    target: ReportTarget?,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
) {
    // Nothing this viewer can be offered here — render no trigger at all rather than an empty menu.
    if (actions.isEmpty() && target == null) return

    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    // Held here and passed to the dialog rather than created inside it.
    val toast = rememberToast()
    var open by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    // Bumped on each Report selection so the dialog below is recreated fresh every time,
    // even when the same [target] is reported twice in a row.
    var round by remember { mutableIntStateOf(0) }
    Box(modifier = modifier) {
        IconButton(
            onClick = { open = true },
            modifier = Modifier
                .size(size)
                .testTag("more"),
        ) {
            // Only the trigger has a content description. Row icons pass null because each row's
            // text already names the action.
            Icon(RecoversIcons.moreHoriz, contentDescription = stringResource(R.string.common_more_label), tint = colors.textMuted)
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = colors.surface,
        ) {
            // Rows keep the list order, and Report is always placed after them.
            actions.forEach { action ->
                val tint = if (action.destructive) colors.destructive else colors.textPrimary
                // The tag is built from action.key, so two actions with the same key get the same
                // tag.
                DropdownMenuItem(
                    text = { Text(action.label, color = tint, style = RecoversType.body) },
                    onClick = {
                        open = false
                        action.onSelect()
                    },
                    modifier = Modifier.testTag("more_${action.key}"),
                    leadingIcon = {
                        Icon(action.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
                    },
                )
            }
            if (target != null) {
                // The menu is closed before the sign-in check, so it closes even when no dialog
                // opens.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.common_more_report), color = colors.textPrimary, style = RecoversType.body) },
                    onClick = {
                        open = false
                        // Reporting requires a signed-in session, checked at the tap.
                        if (container.session.requireSignIn()) {
                            round++
                            reporting = true
                        }
                    },
                    modifier = Modifier.testTag("more_report"),
                    leadingIcon = {
                        Icon(RecoversIcons.flag, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textPrimary)
                    },
                )
            }
        }
    }
    // Kept outside the Box and the menu, so closing the menu with open = false leaves the dialog
    // shown. If target turns null while reporting is true, the dialog goes away but reporting
    // stays set.
    if (reporting && target != null) {
        // Each new round discards any state ReportDialog remembered from the last report.
        key(round) {
            ReportDialog(target, onDismiss = { reporting = false }, onDone = toast)
        }
    }
}
