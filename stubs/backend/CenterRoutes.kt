// Stand-in for the backend's customer centre: notices (with their view counts), FAQ and terms, all
// made by the operator (`Seed.account`).
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.Notice
import com.telsarel.recovers.core.model.NoticeSummary
import com.telsarel.recovers.core.model.TermSummary
import java.time.Instant

/** [notice] with the views counted since start added. */
private fun Call.counted(notice: Notice): Notice =
    notice.copy(viewCount = notice.viewCount + (store.account.noticeViews[notice.id] ?: 0))

/** `GET /api/notices`, `GET /api/notices/{id}`, `GET /api/faqs`, `GET /api/terms`, `GET /api/terms/{code}`. */
fun StubServer.centerRoutes() {
    // Pinned first, then newest first.
    get("/api/notices") {
        val notices = store.seed.account.notices
            .sortedWith(compareByDescending<Notice> { it.pinned }.thenByDescending { Instant.parse(it.createdAt) })
        paged(notices.map { counted(it) }.map { NoticeSummary(it.id, it.title, it.pinned, it.viewCount, it.createdAt) })
    }

    // Each read counts one view.
    get("/api/notices/{id}") {
        val notice = store.seed.account.notices.firstOrNull { it.id == path("id") } ?: fail(404, "NOT_FOUND", "not_found")
        store.account.noticeViews.merge(notice.id, 1, Int::plus)
        ok(counted(notice))
    }

    // The app has no path of its own for the FAQ; this is the one the stand-in offers.
    get("/api/faqs") { ok(store.seed.account.faqs) }

    get("/api/terms") {
        ok(store.seed.account.terms.map { TermSummary(it.id, it.code, it.title, it.required, it.shownAtSignup) })
    }

    get("/api/terms/{code}") {
        ok(store.seed.account.terms.firstOrNull { it.code == path("code") } ?: fail(404, "NOT_FOUND", "not_found"))
    }
}
