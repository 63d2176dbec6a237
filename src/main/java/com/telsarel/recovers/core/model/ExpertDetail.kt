/*
 * Serializable record of an expert's identity, introduction HTML and content counts, from which a
 * lighter card view is derived.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/** Full expert profile. */
@Serializable
data class ExpertDetail(
    val userId: String,
    val displayName: String,
    val headline: String,
    val job: NamedRef?,
    val field: CodedRef?,
    val hashtag: String?,
    val photoUrl: String?,
    val motto: String?,
    val introductionHtml: String,
    val videoCount: Int,
    val columnCount: Int,
    val questionCount: Int,
) {
    /**
     * Built anew on each read, leaving out introductionHtml and the counts; this.field names the
     * class's field property rather than the getter's backing field.
     */
    val card: ExpertCard
        get() = ExpertCard(userId, displayName, headline, job, this.field, hashtag, photoUrl, motto)
}
