/*
 * Serializable record that carries only the id string of a submitted survey.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SurveySubmitted(val id: String)
