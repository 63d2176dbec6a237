/*
 * Serializable summary of one result, with score, status, creation text and nested test.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TestResultSummary(
    val id: String,
    val test: Test,
    val totalScore: Int,
    val status: String,
    val createdAt: String,
) {
    /**
     * Serialized as a nested object inside the summary.
     */
    @Serializable data class Test(val id: String, val title: String, val themeColor: String)
}
