/*
 * Models a serializable survey tree in which each node is a question, answer or result and holds
 * further nodes in its children.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SurveyNode(
    val key: String,
    val type: Type,
    val label: String,
    val contentHtml: String,
    val hashtag: String?,
    val children: List<SurveyNode>
) {
    @Serializable
    enum class Type {
        /**
         * These constants are encoded by their lowercase names, so renaming a constant leaves the
         * serialized form unchanged.
         */
        @SerialName("question") Question, @SerialName("answer") Answer, @SerialName("result") Result
    }
}
