package com.telsarel.recovers.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stamps the headers every request carries: client flavor, app version, and the visitor id.
 * This never adds auth.
 */
class AppHeadersInterceptor(
    private val appVersion: String,
    private val visitorId: String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any same-named header already on the request, so these values win over
        // per-call ones; other headers pass through unchanged.
        val request = chain.request().newBuilder()
            .header("X-Client", "android")
            .header("X-App-Version", appVersion)
            .header("X-Recovers-Visitor", visitorId)
            .header("Accept", "application/json")
            .build()
        return chain.proceed(request)
    }
}
