package com.telsarel.recovers.feature.shared

/** Maps an item index to the content type of the item at that index. */
class FileViewerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Index must be within items, otherwise this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
