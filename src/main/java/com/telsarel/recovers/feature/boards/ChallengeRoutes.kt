/*
 * Holds challenge route patterns with an {id} placeholder, plus builders whose output must keep
 * matching the DETAIL and EDIT patterns.
 */
package com.telsarel.recovers.feature.boards

/** 챌린지 화면 경로. */
object ChallengeRoutes {
    const val DETAIL = "community/challenges/detail/{id}"
    const val NEW = "community/challenges/new"
    const val EDIT = "community/challenges/edit/{id}"
    const val MINE = "my/challenges"

    fun detail(id: String) = "community/challenges/detail/$id"

    fun edit(id: String) = "community/challenges/edit/$id"
}
