/*
 * Forwards a no-argument call to the view model's `loadCategories()`.
 */
package com.telsarel.recovers.feature.boards

/** Reload categories → `loadCategories()`. */
private class LoadCategoriesAction(private val receiver: PostEditorViewModel) : () -> Unit {
    override fun invoke() = receiver.loadCategories()
}
