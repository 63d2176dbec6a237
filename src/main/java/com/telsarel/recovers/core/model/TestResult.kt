/*
 * Serializable result of one scored test, bundling its nested types so kotlinx.serialization
 * encodes them as a single object.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * Результат рассчитанного теста.
 */
@Serializable
data class TestResult(
    val id: String,
    val test: Test,
    val totalScore: Int,
    val groupScores: List<GroupScore>,
    /** Состояние + описание. */
    val band: Band,
    /** Подобранные таблицы. */
    val recommendations: List<BoardSummary>,
    val createdAt: String,
) {
    /**
     * Display data for the test; thumbnailUrl is nullable and may be absent.
     */
    @Serializable
    data class Test(
        val id: String,
        val title: String,
        val themeColor: String,
        val thumbnailUrl: String?,
    )

    /**
     * One group's score paired with the maximum it can reach.
     */
    @Serializable
    data class GroupScore(
        val name: String,
        val score: Int,
        val maxScore: Int,
    )

    /**
     * Every field is a plain String; contentHtml holds markup, not plain text.
     */
    @Serializable
    data class Band(
        val status: String,
        val need1: String,
        val need2: String,
        val contentHtml: String,   // HTML-описание состояния
    )
}
