/*
 * Describes one test as a serializable value: display fields, counters, an optional category and
 * an ordered list of its questions.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TestDetail(
    val id: String,
    val kind: TestKind,
    val title: String,
    val themeColor: String,
    val thumbnailUrl: String?,
    val hashtags: List<String>,
    val isPopular: Boolean,
    val viewCount: Int,
    val questionCount: Int,
    val category: NamedRef?,
    val questions: List<Question>,
) {
    /**
     * Also marked serializable, because the enclosing class serializes its questions list through
     * this type.
     */
    @Serializable
    data class Question(
        val question: String,
        val contentHtml: String,
        val answers: List<String>,
    )
}
