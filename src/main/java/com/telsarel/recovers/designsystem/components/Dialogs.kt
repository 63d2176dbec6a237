/*
 * Provides a confirmation dialog built on the Material3 AlertDialog and a composable that returns
 * a toast callback. ConfirmDialog takes all its text from the caller and its colors from
 * RecoversTheme. busy only disables the confirm button, so cancelling, tapping outside or pressing
 * back still calls onDismiss while an action runs.
 */
package com.telsarel.recovers.designsystem.components

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType

@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    cancelLabel: String,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Colors are read once per composition and shared by every slot lambda below.
    val c = RecoversTheme.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) {
                // Only the confirm label takes the destructive color and the bold style.
                Text(confirmLabel, color = c.destructive, style = RecoversType.bodyBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(cancelLabel, color = c.textPrimary)
            }
        },
        title = { Text(title, color = c.textPrimary, style = RecoversType.heading) },
        text = { Text(body, color = c.textSoft, style = RecoversType.body) },
        containerColor = c.surface,
    )
}

// 짧은 Toast를 띄우는 콜백 — context가 바뀔 때만 새로 만든다.
@Composable
fun rememberToast(): (String) -> Unit {
    val context = LocalContext.current
    return remember(context) {
        { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }
}
