package com.telsarel.recovers.feature.center

/**
 * 고객센터 경로.
 *
 * - notices        — 공지 목록
 * - notices/{id}   — 공지 상세
 * - faq            — 자주 묻는 질문
 * - terms          — 약관 목록
 * - terms/{code}   — 약관 상세
 */
object CenterRoutes {
    const val NOTICES = "center/notices"
    /**
     * Builders must yield the same shape as the patterns, e.g. notice("7") gives
     * "center/notices/7".
     */
    const val NOTICE = "center/notices/{id}"
    const val FAQ = "center/faq"
    const val TERMS = "center/terms"
    const val TERM = "center/terms/{code}"

    fun notice(id: String) = "center/notices/$id"
    fun term(code: String) = "center/terms/$code"
}
