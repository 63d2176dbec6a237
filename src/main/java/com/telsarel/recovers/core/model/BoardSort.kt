package com.telsarel.recovers.core.model

/**
 * 게시판 목록 정렬 축.
 */
enum class BoardSort(val code: String) {
    /**
     * Keep codes unique: of() matches them exactly and case-sensitively, and the first match wins.
     */
    Latest("latest"),
    Views("views"),
    Likes("likes"),
    Comments("comments");

    companion object {
        // 일치하는 code 가 없으면 Latest 로 대체.
        fun of(code: String?): BoardSort =
            entries.firstOrNull { it.code == code } ?: Latest
    }
}
