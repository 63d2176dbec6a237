package com.telsarel.recovers.feature.surveys

/** Route names within the survey module's nav graph. */
object SurveysRoutes {
    const val LIST = "surveys/list"
    /**
     * Patterns carry an {id} placeholder that detail() and result() fill in.
     */
    const val DETAIL = "surveys/detail/{id}"
    const val RESULT = "surveys/result/{id}"
    fun detail(id: String) = "surveys/detail/$id"
    fun result(id: String) = "surveys/result/$id"
}
