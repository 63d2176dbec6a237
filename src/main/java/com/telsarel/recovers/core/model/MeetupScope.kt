/*
 * Names the two meetup time scopes, each with a lowercase code.
 */
package com.telsarel.recovers.core.model

// ──────────────── Meetups ────────────────

public enum class MeetupScope(public val code: String) {
    Upcoming("upcoming"),
    Past("past"),
}
