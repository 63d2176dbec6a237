@file:JvmName("ImageUploadKt")

package com.telsarel.recovers.feature.boards

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.telsarel.recovers.di.LocalAppContainer

/** 시스템 photo picker launcher를 등록하고 업로드 핸들(ImageUpload)을 돌려준다. */
@Composable
fun rememberImageUpload(): ImageUpload {
    val context = LocalContext.current
    val api = LocalAppContainer.current.api
    // One-slot holder that survives recomposition and lets the launcher callback, registered
    // first, reach the handle created below.
    val handleRef = remember { arrayOfNulls<ImageUpload>(1) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri: Uri? -> handleRef[0]?.let { it.pending?.complete(uri); it.pending = null } },
    )
    // Rebuilt only when the launcher changes; also() puts the new handle where the callback looks.
    return remember(launcher) {
        ImageUpload(context, api) { launcher.launch(it) }.also { handleRef[0] = it }
    }
}
