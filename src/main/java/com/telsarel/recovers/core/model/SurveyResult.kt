/*
 * Models a serializable survey result: its id, the survey's id and title, an optional outcome and
 * a createdAt string.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SurveyResult(
    val id: String,
    val survey: Survey,
    val result: Outcome?,
    val createdAt: String,
) {
    @Serializable
    data class Survey(
        val id: String,
        val title: String,
    )

    /**
     * Can be absent, because SurveyResult.result is nullable.
     */
    @Serializable
    data class Outcome(
        val key: String,
        val label: String,
        val contentHtml: String,
    )
}
