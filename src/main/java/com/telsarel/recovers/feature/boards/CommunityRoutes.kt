/*
 * Builds navigation routes for the Community screens. The constants are the route patterns with
 * placeholders, and the functions fill in a real id or query values.
 */
package com.telsarel.recovers.feature.boards

import com.telsarel.recovers.core.model.BoardSort

object CommunityRoutes {
    const val WRITE: String = "community/write"
    const val POST: String = "community/post/{id}"
    const val USER: String = "users/{id}"
    const val EDIT: String = "community/edit/{id}"

    /**
     * The Community index, with the section filter, sort and search text as query arguments.
     */
    const val LIST: String = "community/index?section={section}&sort={sort}&q={q}"

    /**
     * Section and sort contribute their code strings, and each argument, possibly null, goes to
     * query by name.
     */
    fun list(
        section: CommunitySection? = null,
        sort: BoardSort? = null,
        q: String? = null,
    ): String = "community/index" + query(
        "section" to section?.code,
        "sort" to sort?.code,
        "q" to q,
    )

    fun post(id: String): String = "community/post/$id"

    fun write(): String = WRITE

    fun edit(id: String): String = "community/edit/$id"

    fun user(id: String): String = "users/$id"
}
