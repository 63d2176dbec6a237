/*
 * Forwards the title text unchanged to the view model's `setTitle`.
 */
package com.telsarel.recovers.feature.boards

/** Title field → `setTitle`. */
private class SetTitleAction(private val receiver: PostEditorViewModel) : (String) -> Unit {
    override fun invoke(title: String) = receiver.setTitle(title)
}
