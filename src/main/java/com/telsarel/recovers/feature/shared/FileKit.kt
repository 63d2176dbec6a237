/*
 * Lets a user attach a picked document and view stored files inside the app. AttachmentField opens
 * the system document picker, limited to ATTACHMENT_TYPES. It passes the chosen URI, with the
 * state holders it shares for its uploading flag and error text, to AttachmentFieldPickHandler
 * inside a coroutine. FileLink opens FileViewerDialog, which fetches the file's bytes through the
 * API client and turns them into bitmaps with render on the Default dispatcher. Loadable then
 * shows loading, an error with retry, or the rendered content.
 */
package com.telsarel.recovers.feature.shared

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.di.LocalAppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Each PDF page is rasterised at this pixel width, and its height is scaled to keep the aspect
 * ratio. For example, a 612×792 page becomes 1080 by 792*1080/612, which integer division gives as
 * 1397 pixels.
 */
private const val PDF_PAGE_WIDTH = 1080

/** The document types offered by the attachment picker. */
private val ATTACHMENT_TYPES = arrayOf(
    "image/jpeg",
    "image/png",
    "image/gif",
    "image/webp",
    "application/pdf",
)

/** Copies the picked document into memory: its display name, MIME type and bytes. */
fun Context.readPickedFile(uri: Uri): PickedFile {
    val resolver = contentResolver
    // Only the first column of the first row is read. A null cursor, a cursor with no rows, or a
    // null name all end in the IOException below.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: throw IOException("the picked document has no name")
    val type = resolver.getType(uri) ?: throw IOException("the picked document has no type")
    // The whole content is read into one array, so the full document is held in memory at once.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IOException("the picked document cannot be read")
    return PickedFile(name, type, bytes)
}

/** An attachment field: a document-picker button while empty, the file name once chosen. */
@Composable
fun AttachmentField(
    label: String,
    hint: String,
    file: ChosenFile?,
    onChange: (ChosenFile?) -> Unit,
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val colors = RecoversTheme.colors
    val scope = rememberCoroutineScope()
    // The state holders are kept as objects, not only as delegated vars, because the same holders
    // are handed to AttachmentFieldPickHandler. Whatever it writes to them then redraws this
    // field.
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The fallback text is resolved here during composition because stringResource is composable
    // and cannot be called from inside the coroutine that needs it.
    val fallback = stringResource(R.string.me_file_errors_generic)

    // OpenDocument takes the array of allowed MIME types and returns a nullable Uri.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult // the user cancelled
        // This is set before the coroutine starts, so the picker button is disabled and shows the
        // uploading label straight away. Any error from an earlier attempt is also cleared.
        uploading = true
        error = null
        // The scope from rememberCoroutineScope is cancelled when this field leaves composition,
        // and the handler's work is cancelled with it.
        scope.launch {
            // The handler is built and then invoked as a function in the same expression.
            AttachmentFieldPickHandler(container, onChange, fallback, context, uri, errorState, uploadingState)()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = label, style = RecoversType.caption, color = colors.textPrimary)
        // A chosen file replaces the picker button with its name and a remove button. The field
        // shows only one of the two at a time.
        if (file != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.muted)
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = file.name,
                    modifier = Modifier.weight(1f),
                    style = RecoversType.caption,
                    color = colors.textPrimary,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                // Removing reports null to the caller. The picker button returns only once the
                // caller passes null back in as file.
                IconButton(onClick = { onChange(null) }) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.me_file_remove),
                        tint = colors.textPrimary,
                    )
                }
            }
        } else {
            // Disabling the button while uploading stops a second pick from starting before the
            // first one finishes.
            OutlinedButton(
                enabled = !uploading,
                onClick = { picker.launch(ATTACHMENT_TYPES) },
                shape = RoundedCornerShape(10.dp),
            ) {
                Text(
                    text = stringResource(
                        if (uploading) R.string.me_file_uploading else R.string.me_file_choose,
                    ),
                    color = colors.textPrimary,
                )
            }
        }
        Text(text = hint, style = RecoversType.small, color = colors.textMuted)
        // The error text stays under the hint until the next pick clears it.
        error?.let { Text(text = it, style = RecoversType.caption, color = colors.destructive) }
    }
}

/** A "View …" link opening the stored file full screen. */
@Composable
fun FileLink(label: String, path: String) {
    // The dialog is composed only while this flag is true, and closing it resets the flag.
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }) {
        Text(text = label, style = RecoversType.caption, color = RecoversTheme.colors.brand)
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = RecoversTheme.colors.brand,
            modifier = Modifier.size(18.dp),
        )
    }
    if (open) FileViewerDialog(title = label, path = path, onClose = { open = false })
}

/**
 * Renders downloaded bytes for viewing: a PDF page by page (through a temporary file in the
 * cache directory, deleted afterwards), anything else as a single image.
 */
internal fun render(context: Context, bytes: ByteArray): FileView {
    // The first four bytes are checked for the ASCII signature "%PDF". An array of four bytes or
    // fewer skips this branch and goes straight to image decoding.
    if (bytes.size > 4 && String(bytes, 0, 4, Charsets.US_ASCII) == "%PDF") {
        // PdfRenderer needs a seekable file descriptor rather than a byte array, so the bytes are
        // first written to a file in the cache directory.
        val file = File.createTempFile("attachment", ".pdf", context.cacheDir)
        return try {
            file.writeBytes(bytes)
            // The descriptor and the renderer are closed by use before the finally block runs.
            // Each page is closed after rendering because PdfRenderer allows only one page to be
            // open at a time.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    FileView.Pages(
                        (0 until renderer.pageCount).map { index ->
                            renderer.openPage(index).use { page ->
                                val bitmap = Bitmap.createBitmap(
                                    PDF_PAGE_WIDTH,
                                    page.height * PDF_PAGE_WIDTH / page.width,
                                    Bitmap.Config.ARGB_8888,
                                )
                                // A new ARGB_8888 bitmap is fully transparent, so without this the
                                // page's blank areas would show whatever lies behind the image.
                                bitmap.eraseColor(Color.WHITE)
                                // Passing a null clip and a null transform makes the renderer
                                // scale the page to fill the whole bitmap.
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                bitmap
                            }
                        },
                    )
                }
            }
        } catch (_: IOException) {
            FileView.Unsupported
        } catch (_: SecurityException) {
            FileView.Unsupported
        } catch (_: OutOfMemoryError) {
            // Every page is rendered up front, so a long document may not fit in memory; it is
            // shown as unsupported instead of ending the app.
            FileView.Unsupported
        } finally {
            // The temporary file is deleted whether rendering succeeds or is caught as
            // unsupported.
            file.delete()
        }
    }
    // decodeByteArray returns null for data it cannot decode, such as an empty array, and that
    // case is shown as unsupported.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return FileView.Unsupported
    return FileView.Pages(listOf(bitmap))
}

/**
 * A full-screen, in-app view of the file at [path] (PDF or image).
 * The file is fetched through the app's API client.
 */
@Composable
fun FileViewerDialog(title: String, path: String, onClose: () -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val colors = RecoversTheme.colors
    // Each retry increments this counter. Because the counter is a key of produceState, the change
    // restarts the loading block.
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed by the attempt counter so a retry loads the file again.
    val state by produceState<UiState<FileView>>(UiState.Loading, path, attempt) {
        // On a retry the state keeps its previous value, such as an error, so it is set back to
        // Loading first. This makes the loading view show while the file is fetched again.
        value = UiState.Loading
        value = try {
            val bytes = container.api.fileBytes(path)
            // Rasterising PDF pages or decoding an image is CPU work, so it runs on the Default
            // dispatcher rather than the main thread.
            UiState.Data(withContext(Dispatchers.Default) { render(context, bytes) })
        } catch (e: ApiException) {
            // Only ApiException is turned into an error state with readable text from errorText.
            // Other exceptions are not caught here.
            UiState.Error(container.errorText.message(e))
        }
    }

    // Turning off the platform default width lets the dialog fill the screen instead of taking a
    // narrower window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(Modifier.fillMaxSize().background(colors.background)) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = RecoversType.heading,
                    color = colors.textPrimary,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = onClose) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.common_close),
                        tint = colors.textPrimary,
                    )
                }
            }
            // Loadable receives the current state and the retry action. Loaded content is passed
            // to FileViewerContent along with the theme colors.
            Loadable(state, onRetry = { attempt++ }) { content -> FileViewerContent(content, colors) }
        }
    }
}
