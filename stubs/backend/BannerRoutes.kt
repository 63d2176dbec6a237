// Stand-in for the backend's home placements: the banners and popups an operator publishes.
package com.telsarel.recovers.stub

/** `GET /api/banners`, `GET /api/popups`. */
fun StubServer.bannerRoutes() {
    get("/api/banners") { ok(store.content.seed.banners) }

    get("/api/popups") { ok(store.content.seed.popups) }
}
