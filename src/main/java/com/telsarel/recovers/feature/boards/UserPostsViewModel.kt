/*
 * Loads one user's posts page by page into a PagedList and exposes the author metadata from the
 * latest response. Each page request fetches raw JSON and decodes it into an envelope. It then
 * publishes the envelope's meta to author and returns the items with their paging numbers.
 */
package com.telsarel.recovers.feature.boards

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.UserPostsMeta
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.PagedList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerializationException

internal class UserPostsViewModel(private val container: AppContainer, private val userId: String) : ViewModel() {
    val author = MutableStateFlow<UserPostsMeta?>(null)
    val list = PagedList(this, container.errorText, "community") { page, size ->
        val api = container.api
        val raw = api.send("GET", "/api/users/$userId/posts",
            listOf("page" to page.toString(), "size" to size.toString()), null, emptyMap())
        // Both kinds of decoding failure become ApiException.undecodable, so callers see a single
        // error for a malformed body.
        val envelope = try {
            api.json.decodeFromString(
                PagedEnvelope.serializer(BoardSummary.serializer(), UserPostsMeta.serializer()), raw)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        // This is overwritten on every page fetch, so author always reflects the meta of the most
        // recent response.
        author.value = envelope.meta
        Page(envelope.data, PageMeta(envelope.meta.page, envelope.meta.size, envelope.meta.total))
    }

    /**
     * Runs the first load at construction, before any screen observes list.
     */
    init { list.load() }
}
