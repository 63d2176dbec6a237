/*
 * Fetches notices page by page. For each request, PagedList supplies the page and size, which are
 * sent as query parameters on a GET. The raw response is then decoded as a paged envelope, and its
 * data and meta are returned as a Page.
 */
package com.telsarel.recovers.feature.center

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.core.model.NoticeSummary
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.PagedList
import kotlinx.serialization.SerializationException

/** 공지 목록 — 응답은 `{ data: NoticeSummary[], meta }` 봉투로 받는다. */
class NoticeListViewModel(container: AppContainer) : ViewModel() {

    val list = PagedList<NoticeSummary>(this, container.errorText, "center_notices") { page, size ->
        val client = container.api
        // Nothing is sent in the request body, and page and size travel only as string query
        // values.
        val raw = client.send(
            "GET", "/api/notices",
            listOf("page" to page.toString(), "size" to size.toString()),
            null,
            emptyMap(),
        )
        // 해석 실패는 모두 undecodable 오류로 바꾼다.
        val env = try {
            client.json.decodeFromString(
                PagedEnvelope.serializer(NoticeSummary.serializer(), PageMeta.serializer()),
                raw,
            )
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        Page(env.data, env.meta)
    }

    /**
     * The first page starts loading as soon as the view model is built, so the screen does not
     * need to call load itself.
     */
    init { list.load() }
}
