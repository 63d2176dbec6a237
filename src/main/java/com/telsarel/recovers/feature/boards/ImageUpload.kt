/*
 * Lets a suspending caller pick one image with the system photo picker and upload it.
 * rememberImageUpload registers the picker launcher and builds an ImageUpload whose launch lambda
 * starts it. The launcher's result callback completes the handle's pending deferred and then
 * clears it. pickAndUpload stores a fresh deferred, launches the picker, and suspends until the
 * result arrives. It then reads the bytes on the IO dispatcher and uploads them as kind "image".
 */
package com.telsarel.recovers.feature.boards

import android.content.Context
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.telsarel.recovers.core.network.ApiClient
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.UploadedFile
import com.telsarel.recovers.feature.shared.readPickedFile
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.telsarel.recovers.di.LocalAppContainer

/**
 * 이미지 첨부. system photo picker로 이미지를 고른 뒤 업로드하고 UploadedFile로 해소한다.
 * rememberImageUpload가 launcher+업로드를 엮는다.
 */
class ImageUpload(
    private val context: Context,
    private val api: ApiClient,
    private val launch: (PickVisualMediaRequest) -> Unit,
) {
    // 단일 업로드 — 동시 호출 시 pending이 덮어써진다.
    internal var pending: CompletableDeferred<Uri?>? = null

    /** 시스템 피커를 열어 이미지를 고르고 업로드한다. 취소 시 null, 실패 시 ApiException. */
    suspend fun pickAndUpload(): UploadedFile? {
        val deferred = CompletableDeferred<Uri?>()
        // Set before launching so the result callback finds a deferred to complete.
        pending = deferred
        launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        // A null URI means the picker was cancelled, so nothing is uploaded.
        val uri = deferred.await() ?: return null
        val file = try {
            withContext(Dispatchers.IO) { context.readPickedFile(uri) }
        } catch (e: IOException) {
            // Read failures surface as ApiException code 0, "FILE", "file_empty", so callers
            // handle one exception type.
            throw ApiException(0, "FILE", "file_empty")
        }
        return api.upload(kind = "image", fileName = file.name, mimeType = file.mimeType, bytes = file.bytes)
    }
}

/** 시스템 photo picker launcher를 등록하고 업로드 핸들(ImageUpload)을 돌려준다. */
@Composable
fun rememberImageUpload(): ImageUpload {
    val context = LocalContext.current
    val api = LocalAppContainer.current.api
    // The one-slot array lets the launcher callback, created first, reach the handle built
    // afterwards.
    val handleRef = remember { arrayOfNulls<ImageUpload>(1) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri: Uri? -> handleRef[0]?.let { it.pending?.complete(uri); it.pending = null } },
    )
    // Keyed on the launcher, so the handle is rebuilt only with a new launcher and re-stored in
    // the slot.
    return remember(launcher) {
        ImageUpload(context, api) { launcher.launch(it) }.also { handleRef[0] = it }
    }
}
