package com.telsarel.recovers.feature.boards

/**
 * Which part of the Community the list shows.
 *
 * [of] maps a code from the route back to a section; an unknown or missing code lands on [All].
 */
enum class CommunitySection(val code: String) {
    /**
     * These codes are the values carried in list routes.
     */
    All("all"),
    Experts("experts"),
    Challenges("challenges");

    companion object {
        /**
         * The code must match exactly. A null or unrecognised code yields All instead of failing.
         */
        fun of(code: String?): CommunitySection = entries.firstOrNull { it.code == code } ?: All
    }
}
