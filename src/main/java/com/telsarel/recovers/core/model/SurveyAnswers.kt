/*
 * Serializable wrapper that carries survey answers as a plain list of key strings.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SurveyAnswers(
    val answerKeys: List<String>,
)
