package com.telsarel.recovers.designsystem.components

/** 페이지 번호 + 생략 표시(…). */
sealed interface PageItem { data class Number(val page: Int) : PageItem; data class Gap(val end: Boolean) : PageItem }
