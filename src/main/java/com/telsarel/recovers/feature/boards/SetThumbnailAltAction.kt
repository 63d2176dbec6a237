/*
 * Forwards the thumbnail alt text unchanged to the view model's `setThumbnailAlt`.
 */
package com.telsarel.recovers.feature.boards

/** Thumbnail-alt field → `setThumbnailAlt`. */
private class SetThumbnailAltAction(private val receiver: PostEditorViewModel) : (String) -> Unit {
    override fun invoke(alt: String) = receiver.setThumbnailAlt(alt)
}
