/*
 * Maps each kind of post to the path prefix used in its web address.
 */
package com.telsarel.recovers.feature.boards

internal enum class PostKind(val webPath: String) {
    Community("/community/"),
    Video("/content/videos/"),
    Column("/content/columns/"),
}
