/*
 * Wraps a list of integer answers as a kotlinx-serializable object.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TestAnswers(
    val answers: List<Int>
)
