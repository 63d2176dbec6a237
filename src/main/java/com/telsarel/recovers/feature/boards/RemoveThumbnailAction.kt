/*
 * Forwards a no-argument call to the view model's `removeThumbnail()`.
 */
package com.telsarel.recovers.feature.boards

/** Remove thumbnail → `removeThumbnail()`. */
private class RemoveThumbnailAction(private val receiver: PostEditorViewModel) : () -> Unit {
    override fun invoke() = receiver.removeThumbnail()
}
