/*
 * Provides the app's themed buttons, text fields, dropdown and choice controls, each reading
 * RecoversTheme colours and RecoversType styles at composition. Fields share a rounded 10dp shape
 * and fieldColors for their borders. Selection controls take (key, label) pairs and report the
 * chosen key through onSelect, leaving the selected value to the caller. Buttons and the select
 * field keep at least Dimens.touchTarget height.
 */
package com.telsarel.recovers.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType

/**
 * Buttons and form fields.
 */

/** The filled main action; [loading] shows a spinner and blocks clicks. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val colors = RecoversTheme.colors
    // enabled && !loading: a loading button can't be clicked even when enabled is true, and it
    // takes the muted disabled container colour.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = Dimens.touchTarget),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.brand,
            contentColor = colors.onBrand,
            disabledContainerColor = colors.muted,
            disabledContentColor = colors.textMuted,
        ),
    ) {
        // The 18dp spinner replaces the label rather than sitting beside it, drawn in textMuted to
        // match the disabled content colour.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = colors.textMuted, strokeWidth = 2.dp)
        else Text(text, style = RecoversType.button)
    }
}

/** The outlined secondary action. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val colors = RecoversTheme.colors
    // Unlike PrimaryButton it does not fill the width; the caller's modifier or the label sets the
    // width.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = Dimens.touchTarget),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, colors.border),
    ) {
        // The text colour is chosen from enabled by hand, overriding the button's own content
        // colour.
        Text(text, style = RecoversType.button, color = if (enabled) colors.textPrimary else colors.textMuted)
    }
}

/** A small text button; [preventScrollOnRelease] is accepted for callers inside scrolling rows. */
@Composable
fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    enabled: Boolean = true,
    bold: Boolean = false,
    preventScrollOnRelease: Boolean = false,
) {
    val colors = RecoversTheme.colors
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // Colour priority: disabled gives textMuted, then an unspecified color falls back to
        // textSoft, else the caller's color is used; bold switches the caption to SemiBold.
        Text(
            text,
            style = RecoversType.caption.copy(fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal),
            color = if (!enabled) colors.textMuted else if (color == Color.Unspecified) colors.textSoft else color,
        )
    }
}

/** A form field's label. */
@Composable
fun FieldLabel(text: String) {
    Text(text, style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold), color = RecoversTheme.colors.textPrimary)
}

/**
 * Focused fields get a textSoft border and unfocused ones the theme border; every other colour,
 * error colours included, stays at Material's default.
 */
@Composable
private fun fieldColors() = RecoversTheme.colors.let {
    OutlinedTextFieldDefaults.colors(focusedBorderColor = it.textSoft, unfocusedBorderColor = it.border)
}

/** A single-line text field. */
@Composable
fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    val colors = RecoversTheme.colors
    // A null placeholder passes null, so no placeholder slot is drawn; otherwise it is shown in
    // textMuted body style.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = RecoversType.body.copy(color = colors.textPrimary),
        placeholder = placeholder?.let { { Text(it, style = RecoversType.body, color = colors.textMuted) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(10.dp),
        colors = fieldColors(),
    )
}

/** A labelled text field with an error line under it. */
@Composable
fun RecoversField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    imeAction: ImeAction = ImeAction.Next,
    errorText: String? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(label)
        // isError follows errorText, so any non-null message, even an empty one, paints the field
        // in the error colours.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = errorText != null,
            keyboardOptions = KeyboardOptions(imeAction = imeAction),
            shape = RoundedCornerShape(10.dp),
            colors = fieldColors(),
        )
        // The message appears only when it is non-null, in the fixed red of RecoversType.error.
        if (errorText != null) Text(errorText, style = RecoversType.error)
    }
}

/** A multi-line field cut at [maxChars], with the caller's [countLabel] under it. */
@Composable
fun CountedTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    maxChars: Int,
    placeholder: String? = null,
    countLabel: String,
    minLines: Int = 4,
) {
    val colors = RecoversTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // onValueChange cuts each edit to maxChars before passing it on, so with maxChars 500 a
        // 600-character paste arrives as its first 500.
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxChars)) },
            modifier = Modifier.fillMaxWidth(),
            minLines = minLines,
            textStyle = RecoversType.body.copy(color = colors.textPrimary),
            placeholder = placeholder?.let { { Text(it, style = RecoversType.body, color = colors.textMuted) } },
            shape = RoundedCornerShape(10.dp),
            colors = fieldColors(),
        )
        // The count text is shown as given; nothing here computes it from value or maxChars.
        Text(countLabel, style = RecoversType.small, color = colors.textMuted, modifier = Modifier.fillMaxWidth())
    }
}

/** A dropdown select over (key, label) [items]; [label] shows while nothing is selected. */
@Composable
fun <K> SelectField(
    items: List<Pair<K, String>>,
    selected: K?,
    label: String,
    onSelect: (K) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RecoversTheme.colors
    // open is kept with remember, not saved state, and only this field reads or changes it.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.touchTarget),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, colors.border),
        ) {
            // The label is found by key equality; a null selection, or a key missing from items,
            // shows the placeholder label in textMuted.
            val current = items.firstOrNull { it.first == selected }?.second
            Text(
                current ?: label,
                style = RecoversType.body,
                color = if (current == null) colors.textMuted else colors.textPrimary,
                modifier = Modifier.weight(1f),
            )
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = colors.textMuted)
        }
        // Choosing an item closes the menu before calling onSelect; dismissing closes it without a
        // selection.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            items.forEach { (key, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(key) })
            }
        }
    }
}

/** A segmented single choice: one button per option, the selected one filled. */
@Composable
fun <T> ChoiceButtons(options: List<Pair<T, String>>, selected: T?, onSelect: (T) -> Unit) {
    val colors = RecoversTheme.colors
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each option gets weight 1, so all share the row equally: three options each get a third
        // of the width left after the two 8dp gaps.
        options.forEach { (key, text) ->
            val on = key == selected
            // The selected option gets the brand border, a brandSoft fill and brandStrong text,
            // the others the plain border, background and textSoft; tapping the selected one calls
            // onSelect again.
            OutlinedButton(
                onClick = { onSelect(key) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, if (on) colors.brand else colors.border),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (on) colors.brandSoft else colors.background,
                    contentColor = if (on) colors.brandStrong else colors.textSoft,
                ),
            ) { Text(text, style = RecoversType.caption) }
        }
    }
}

/** A wrapping row of [Chip]s for a single choice. */
@Composable
fun <T> ChoiceChips(options: List<Pair<T, String>>, selected: T?, onSelect: (T) -> Unit) {
    // The selection rule is the same as in ChoiceButtons: key equality with selected, and each
    // chip's click passes its own key to onSelect.
    ChipRow {
        options.forEach { (key, text) -> Chip(text = text, selected = key == selected, onClick = { onSelect(key) }) }
    }
}
