/*
 * Forwards the chosen category string unchanged to the view model's `setCategory`.
 */
package com.telsarel.recovers.feature.boards

/** Category pick → `setCategory`. */
private class SetCategoryAction(private val receiver: PostEditorViewModel) : (String) -> Unit {
    override fun invoke(category: String) = receiver.setCategory(category)
}
