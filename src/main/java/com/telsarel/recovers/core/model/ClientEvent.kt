/*
 * Holds one client event as a kotlinx-serializable record with visit, page, referrer and UTM
 * context.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The props field carries arbitrary extra data as raw JSON.
 */
@Serializable
data class ClientEvent(
    val name: String,
    val anonId: String,
    val visitId: String,
    val path: String,
    val referrerHost: String,
    val utmSource: String,
    val utmMedium: String,
    val utmCampaign: String,
    val props: JsonObject,
    val occurredAt: String,
)
