/*
 * Forwards the raw tags text unchanged to the view model's `setTags`.
 */
package com.telsarel.recovers.feature.boards

/** Tags field → `setTags`. */
private class SetTagsAction(private val receiver: PostEditorViewModel) : (String) -> Unit {
    override fun invoke(tags: String) = receiver.setTags(tags)
}
