package com.telsarel.recovers.feature.boards

/** Editor body image → uploads it through `bodyImage`. */
private class UploadBodyImage(
    private val vm: PostEditorViewModel,
    private val upload: ImageUpload,
) : suspend () -> String? {
    /**
     * Suspends until the upload finishes; a null result passes straight through.
     */
    override suspend fun invoke() = vm.bodyImage(upload)
}
