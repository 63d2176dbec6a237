// Stand-in for the backend's app endpoints: version gate, visit counter and analytics intake.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.EventBatch

/** `GET /api/app/version`, `POST /api/visits`, `POST /api/analytics/events`. */
fun StubServer.appRoutes() {
    get("/api/app/version") {
        ok(store.seed.appVersions ?: fail(404, "NOT_FOUND", "not_found"))
    }

    // One count per call, kept per visitor and Korean day; a signed-in visit also notes the member.
    post("/api/visits") {
        val visitor = header("X-Recovers-Visitor")?.takeIf { it.isNotBlank() }
            ?: fail(400, "BAD_REQUEST", "invalid_visitor")
        store.countVisit(visitor, member?.id)
        noContent()
    }

    post("/api/analytics/events") {
        store.events += body<EventBatch>().events
        noContent()
    }
}
