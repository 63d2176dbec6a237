/*
 * Loads the user's bookmarked posts page by page into a PagedList and starts the first load on
 * creation. The loader sends a GET with page and size query parameters. It decodes the body as a
 * paged envelope and returns that envelope's data and meta as a Page.
 */
package com.telsarel.recovers.feature.boards

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.PagedList
import kotlinx.serialization.SerializationException

/** 내가 북마크한 게시물(GET /api/me/bookmarks). */
class MyBookmarksViewModel(container: AppContainer) : ViewModel() {
    val list = PagedList<BoardSummary>(this, container.errorText, "community") { page, size ->
        val client = container.api
        val raw = client.send(
            "GET", "/api/me/bookmarks",
            listOf("page" to page.toString(), "size" to size.toString()),
            null, emptyMap(),
        )
        // Both decode failure types become ApiException.undecodable, so a malformed body only ever
        // raises ApiException.
        val env = try {
            client.json.decodeFromString(PagedEnvelope.serializer(BoardSummary.serializer(), PageMeta.serializer()), raw)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        Page(env.data, env.meta)
    }

    init { list.load() }
}
