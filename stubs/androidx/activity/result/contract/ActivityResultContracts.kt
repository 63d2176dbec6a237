// Stand-in for androidx.activity.result.contract: the two contracts that the app uses, as plain
// ACTION_OPEN_DOCUMENT intents whose result is the picked content Uri (null when cancelled).
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest

/** Turns an input into an intent, and the activity's result into an output. */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

object ActivityResultContracts {
    private fun picked(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null

    /** Opens one document of the given MIME types. */
    class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, input)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = picked(resultCode, intent)
    }

    /** Picks one image or video. */
    class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed class VisualMediaType(val mime: String)
        object ImageOnly : VisualMediaType("image/*")

        /**
         * The real contract opens the system photo picker where the device has one; here it is
         * always ACTION_OPEN_DOCUMENT with the MIME type.
         */
        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(input.mediaType.mime)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = picked(resultCode, intent)
    }
}
