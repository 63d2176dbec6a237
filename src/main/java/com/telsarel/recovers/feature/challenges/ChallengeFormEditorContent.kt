/*
 * Hosts the challenge body editor in a web view and connects it to the form view model. The editor
 * is loaded with the form's current HTML, and each edit is written back through model.edit as a
 * copy with the new bodyHtml. That updated form state then flows back into currentHtml on the next
 * recomposition. Image requests from the editor go through challengeUploadAction, which delegates
 * to the view model's bodyImage.
 */
package com.telsarel.recovers.feature.challenges

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.components.EditorWebView
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.boards.ImageUpload

internal class ChallengeFormEditorContent(
	private val container: AppContainer,
	private val model: ChallengeFormViewModel,
	private val upload: ImageUpload,
	private val colors: RecoversColors,
	private val formState: State<ChallengeFormViewModel.Form>,
) {
	@Composable
	operator fun invoke() {
		// Trimming a trailing slash keeps a base of "base/" from producing "base//app/editor".
		val editorUrl = "${container.webBase.trimEnd('/')}/app/editor"
		val bodyHtml = formState.value.bodyHtml
		// Keyed on the model, the same callback instance is kept across recompositions and is
		// rebuilt only when the model changes.
		val onHtmlChange = remember(model) { { html: String ->
			model.edit { copy(bodyHtml = html) }
		} }
		// This callback is rebuilt only when the model or the upload changes.
		val onUploadAsset = remember(model, upload) {
			challengeUploadAction(model, upload)
		}

		EditorWebView(
			editorUrl = editorUrl,
			currentHtml = bodyHtml,
			onHtmlChange = onHtmlChange,
			onUploadImage = onUploadAsset,
			modifier = Modifier
				.fillMaxWidth()
				.height(300.dp)
				.clip(RoundedCornerShape(10.dp))
				.border(1.dp, colors.border, RoundedCornerShape(10.dp)),
		)
	}
}

/** The editor's image action: picks and uploads a body image, giving its `/files/{id}` path. */
internal fun challengeUploadAction(model: ChallengeFormViewModel, upload: ImageUpload): suspend () -> String? =
	{ model.bodyImage(upload) }
