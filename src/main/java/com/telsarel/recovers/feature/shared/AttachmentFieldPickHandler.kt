/*
 * Reads a picked file off the main thread, uploads it as an attachment, and passes the returned
 * media id and original name to onChange. An ApiException becomes a localized message under the
 * "me_file" key, while an IOException becomes the generic text; both are written to errorState.
 */
package com.telsarel.recovers.feature.shared

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.di.AppContainer
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AttachmentFieldPickHandler(
    private val container: AppContainer,
    private val onChange: (ChosenFile?) -> Unit,
    private val generic: String,
    private val context: Context,
    private val uri: Uri,
    private val errorState: MutableState<String?>,
    private val uploadingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // Reading the file is blocking; do it off the main thread.
            val file = withContext(Dispatchers.IO) { context.readPickedFile(uri) }
            val media = container.api.upload("attachment", file.name, file.mimeType, file.bytes)
            onChange(ChosenFile(media.id, media.originalName))
        } catch (e: ApiException) {
            errorState.value = container.errorText.message(e, "me_file")
        } catch (e: IOException) {
            errorState.value = generic
        }
        // Reached after success or either caught exception, so uploadingState clears in those
        // cases; any other exception skips it.
        uploadingState.value = false
    }
}
