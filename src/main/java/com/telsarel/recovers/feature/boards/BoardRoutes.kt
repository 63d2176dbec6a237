package com.telsarel.recovers.feature.boards

import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.savedstate.read
import com.telsarel.recovers.core.model.BoardCode
import java.net.URLEncoder

/** 게시글 상세 경로. 해당 게시판에 상세 화면이 없으면 null. */
fun postRoute(board: BoardCode, id: String): String? =
    when {
        // Checked first: a board passing isCommunity never reaches the Content or Column
        // branches.
        board.isCommunity -> CommunityRoutes.post(id)
        board == BoardCode.Content -> StoriesRoutes.video(id)
        board == BoardCode.Column -> StoriesRoutes.column(id)
        else -> null
    }

fun editRoute(board: BoardCode, id: String): String? =
    when {
        board.isCommunity -> CommunityRoutes.edit(id)
        board == BoardCode.Column -> StoriesRoutes.columnEdit(id)
        else -> null
    }

/** URL 쿼리 문자열. 값이 없는 항목은 통째로 생략한다. */
fun query(vararg pairs: Pair<String, String?>): String {
    // Null and empty values drop out: query("q" to "", "p" to "2") gives "?p=2".
    val parts = pairs.mapNotNull { (k, v) -> v?.takeIf { it.isNotEmpty() }?.let { "$k=${encode(it)}" } }
    return if (parts.isEmpty()) "" else parts.joinToString("&", prefix = "?")
}

/**
 * Form encoding writes spaces as "+", so swap them: "a b" becomes "a%20b". A literal "+" is
 * already "%2B".
 */
private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

fun NavBackStackEntry.requiredArg(name: String): String =
    arguments?.read { getStringOrNull(name) } ?: error("route without $name")

fun optional(name: String): NamedNavArgument =
    navArgument(name) {
        type = NavType.StringType
        nullable = true
        defaultValue = null
    }
