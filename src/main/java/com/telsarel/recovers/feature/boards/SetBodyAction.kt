/*
 * Forwards the body text unchanged to the view model's `setBody`.
 */
package com.telsarel.recovers.feature.boards

/** Body field → `setBody`. */
private class SetBodyAction(private val receiver: PostEditorViewModel) : (String) -> Unit {
    override fun invoke(body: String) = receiver.setBody(body)
}
