/*
 * Three challenge scope filters, each paired with a lowercase code string.
 */
package com.telsarel.recovers.core.model

enum class ChallengeScope(val code: String) { All("all"), Official("official"), Member("member") }
