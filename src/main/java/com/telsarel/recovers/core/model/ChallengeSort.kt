/*
 * Two challenge sort orders, each paired with a lowercase code string.
 */
package com.telsarel.recovers.core.model

enum class ChallengeSort(val code: String) { Popular("popular"), New("new") }
