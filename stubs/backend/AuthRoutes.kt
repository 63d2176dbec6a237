// Stand-in for the backend's session endpoints: sign-in methods, token refresh, sign-out, the account.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.network.RefreshBody

/** `GET /api/auth/methods`, `POST /api/auth/refresh`, `POST /api/auth/logout`, `GET /api/me`. */
fun StubServer.authRoutes() {
    get("/api/auth/methods") { ok(store.seed.signInMethods) }

    // Rotates: the refresh token given dies and a new pair is issued; a dead one answers 401.
    post("/api/auth/refresh") {
        ok(store.refresh(body<RefreshBody>().refreshToken) ?: fail(401, "UNAUTHORIZED", "session_expired"))
    }

    // The refresh token itself proves the sign-in, so a dead access token does not stop sign-out.
    post("/api/auth/logout") {
        store.logout(body<RefreshBody>().refreshToken)
        noContent()
    }

    get("/api/me") { ok(requireMember()) }
}
