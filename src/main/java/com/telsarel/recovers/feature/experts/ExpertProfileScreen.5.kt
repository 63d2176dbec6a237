package com.telsarel.recovers.feature.experts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.feature.boards.CommentForm

@Composable
private fun AskForm(model: ExpertQuestionsViewModel, expertName: String) {
    val colors = RecoversTheme.colors
    val busy by model.busy.collectAsStateWithLifecycle()
    // Starts public; rememberSaveable keeps the choice across configuration changes and
    // saved-state restoration.
    var isPrivate by rememberSaveable { mutableStateOf(false) }
    // Resolved here because stringResource can only be called during composition, not inside the
    // onSubmit lambda that passes this text to ask.
    val askedText = stringResource(R.string.experts_questions_asked)
    CommentForm(
        submitLabel = stringResource(R.string.experts_questions_submit),
        placeholder = stringResource(R.string.experts_questions_placeholder, expertName),
        busy = busy,
        onSubmit = { text: String, reset: () -> Unit ->
            model.ask(text, isPrivate, askedText) {
                // Runs only when ask invokes this callback; clearing the text and the private flag
                // together means the next question starts empty and public.
                reset()
                isPrivate = false
            }
            Unit
        },
        maxLength = 2000,
        minLines = 4,
        header = {
            // Tapping the label anywhere toggles the checkbox too.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { isPrivate = !isPrivate }
                    .padding(end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Checkbox sets the value directly, while the Row's click handler toggles it,
                // so both update the same state.
                Checkbox(
                    checked = isPrivate,
                    onCheckedChange = { isPrivate = it },
                    colors = CheckboxDefaults.colors(checkedColor = colors.brand),
                )
                Text(
                    text = stringResource(R.string.experts_questions_private),
                    color = colors.textSoft,
                    style = RecoversType.caption,
                )
            }
        },
    )
}
