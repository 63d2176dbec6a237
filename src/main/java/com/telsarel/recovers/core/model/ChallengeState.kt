/*
 * Open or closed challenge state, each value carrying a lowercase code string.
 */
package com.telsarel.recovers.core.model

enum class ChallengeState(val code: String) {
    Open("open"), Closed("closed")
}
