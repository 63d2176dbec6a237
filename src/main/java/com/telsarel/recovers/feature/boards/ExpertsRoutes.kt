/*
 * Expert route patterns; profile fills the {id} placeholder with a user id.
 */
package com.telsarel.recovers.feature.boards

object ExpertsRoutes {
    const val INDEX: String = "experts/index"
    const val PROFILE: String = "experts/profile/{id}"

    fun profile(userId: String): String = "experts/profile/$userId"
}
