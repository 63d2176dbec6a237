/*
 * Holds route patterns for the story screens: video and column lists, details, and column writing
 * and editing. Each pattern is paired with a builder function that fills in its placeholders.
 */
package com.telsarel.recovers.feature.boards

/** Navigation routes for stories content (videos and columns). */
object StoriesRoutes {
    const val INDEX = "stories/index"
    const val VIDEOS = "stories/videos?q={q}"
    /**
     * Builds the route from the same base as VIDEOS. The q value is passed to query as its only
     * parameter.
     */
    fun videos(q: String? = null) = "stories/videos" + query("q" to q)
    const val VIDEO = "stories/video/{id}"
    fun video(id: String) = "stories/video/$id"
    const val COLUMNS = "stories/columns?q={q}"
    fun columns(q: String? = null) = "stories/columns" + query("q" to q)
    const val COLUMN = "stories/column/{id}"
    fun column(id: String) = "stories/column/$id"
    const val COLUMN_WRITE = "stories/column-write"
    const val COLUMN_EDIT = "stories/column-edit/{id}"
    fun columnEdit(id: String) = "stories/column-edit/$id"
}
