package com.telsarel.recovers.core.analytics

import com.telsarel.recovers.core.model.ClientEvent
import com.telsarel.recovers.core.model.EventBatch
import com.telsarel.recovers.core.network.ApiClient
import com.telsarel.recovers.core.network.ApiException
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * A visit id is minted fresh when there has been no event for more than 30 minutes.
 *
 * Silent by design — analytics must never break or disturb the app.
 */
class Analytics(
    private val api: ApiClient,
    private val anonId: String,
    private val scope: CoroutineScope,
) {
    /**
     * Held only in memory, so each new Analytics instance begins a fresh visit.
     */
    private var visitId = UUID.randomUUID().toString()
    private var lastEventAt: Instant? = null
    private val lock = Mutex()

    fun track(name: String, path: String, props: JsonObject) {
        scope.launch {
            // guard visitId/lastEventAt against concurrent track() calls on different coroutines
            val event = lock.withLock {
                val now = Instant.now()
                val last = lastEventAt
                // A new visit starts only when the gap is strictly over 1800 s: 1801 s after the
                // last event rolls over, exactly 1800 s does not. The very first event keeps the
                // initial id.
                if (last != null && now.isAfter(last.plusSeconds(VISIT_SECONDS))) {
                    visitId = UUID.randomUUID().toString()
                }
                // Updated on every event, so the window runs from the latest event, not from the
                // start of the visit.
                lastEventAt = now
                ClientEvent(
                    name = name,
                    anonId = anonId,
                    visitId = visitId,
                    path = path,
                    // `page_url` is not sent from the app.
                    referrerHost = "",
                    utmSource = "",
                    utmMedium = "",
                    utmCampaign = "",
                    props = props,
                    // Client-side wall clock at the time of the event.
                    occurredAt = DateTimeFormatter.ISO_INSTANT.format(now),
                )
            }
            // The send happens outside the lock, so a slow request does not block other track()
            // calls.
            try {
                // Each event goes out as its own one-element batch.
                api.sendUnit("POST", "/api/analytics/events", EventBatch(listOf(event)))
            } catch (_: ApiException) {
                // drop silently: analytics must never surface errors
            }
        }
    }

    private companion object {
        /**
         * 30 * 60 = 1800 seconds.
         */
        const val VISIT_SECONDS = 30 * 60L
    }
}
