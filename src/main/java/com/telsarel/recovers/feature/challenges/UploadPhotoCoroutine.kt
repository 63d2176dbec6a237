/*
 * Uploads a challenge photo and stores the resulting server path in Compose state.
 */
package com.telsarel.recovers.feature.challenges

import androidx.compose.runtime.MutableState

import com.telsarel.recovers.feature.boards.ImageUpload

internal class UploadPhotoCoroutine(
    private val vm: ChallengeDetailViewModel,
    private val upload: ImageUpload,
    private val photoPath: MutableState<String?>,
) {
    suspend fun uploadAndSetPath() {
        // A null result leaves the path unchanged; a result "abc" becomes "/files/abc".
        vm.uploadPhoto(upload)?.let { photoPath.value = "/files/$it" }
    }
}
