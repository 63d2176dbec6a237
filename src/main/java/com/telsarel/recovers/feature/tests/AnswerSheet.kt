/*
 * Keeps one optional choice per question in an immutable sheet; answering returns a new copy, and
 * companion helpers turn counts into percentages or score shares.
 */
package com.telsarel.recovers.feature.tests

import kotlin.math.roundToInt

data class AnswerSheet(val choices: List<Int?>) {

    val answeredCount: Int get() = choices.count { it != null }

    /**
     * An index outside the list leaves every choice unchanged.
     */
    fun answer(index: Int, choice: Int): AnswerSheet =
        AnswerSheet(choices.mapIndexed { i, c -> if (i == index) choice else c })

    /**
     * Null while any question is still unanswered.
     */
    fun complete(): List<Int>? =
        if (choices.all { it != null }) choices.filterNotNull() else null

    companion object {
        fun empty(questionCount: Int): AnswerSheet = AnswerSheet(List(questionCount) { null })

        /** 0..total → 0..100 (clamp) */
        fun progressPercent(answered: Int, total: Int): Int {
            if (total <= 0) return 0
            // Example: 3 of 8 gives 0.375, shown as 38.
            val fraction = answered.coerceIn(0, total).toDouble() / total
            return (fraction * 100).roundToInt()
        }

        /** score/maxScore → 0f..1f */
        fun scoreShare(score: Int, maxScore: Int): Float =
            if (maxScore > 0) (score.toFloat() / maxScore).coerceIn(0f, 1f) else 0f
    }
}
