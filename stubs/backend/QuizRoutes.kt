// Stand-in for the backend's test and survey endpoints: lists, details, scored submissions and
// the results read back by their member or, for a test taken signed out, by its viewer token.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.SurveyAnswers
import com.telsarel.recovers.core.model.SurveySubmitted
import com.telsarel.recovers.core.model.TestAnswers
import com.telsarel.recovers.core.model.TestSubmitted

/**
 * `GET /api/tests`, `GET /api/test-categories`, `GET /api/tests/{id}`, `POST /api/tests/{id}/results`,
 * `GET /api/test-results/{id}`, `GET /api/me/test-results`, `GET /api/surveys`,
 * `GET /api/survey-categories`, `GET /api/surveys/{id}`, `POST /api/surveys/{id}/results`,
 * `GET /api/survey-results/{id}`, `GET /api/me/survey-results`.
 */
fun StubServer.quizRoutes() {
    val quiz = store.quiz
    // A band recommends posts the content area keeps; only those everyone may read are shown.
    quiz.posts = { ids ->
        val content = store.content
        ids.mapNotNull { id -> content.posts[id]?.takeIf { content.canRead(it, null) } }.map(content::summary)
    }

    get("/api/tests") {
        paged(quiz.tests(query["kind"], query["categoryId"], query["q"], query["popular"] == "true").map(quiz::testSummary))
    }

    get("/api/test-categories") { ok(store.seed.quiz.testCategories) }

    get("/api/tests/{id}") {
        val t = quiz.test(path("id"))
        quiz.viewed(t.id)
        ok(quiz.testDetail(t))
    }

    // Open to visitors: a signed-out taker gets a viewer token to read the result back with.
    post("/api/tests/{id}/results") {
        val stored = quiz.submitTest(path("id"), body<TestAnswers>().answers, member?.id)
        ok(TestSubmitted(stored.result.id, stored.viewerToken))
    }

    // Anyone but the taker (by bearer or viewer token) is answered as if it did not exist.
    get("/api/test-results/{id}") {
        ok(quiz.testResult(path("id"), member?.id, header("X-Recovers-Viewer-Token")) ?: fail(404, "NOT_FOUND", "not_found"))
    }

    get("/api/me/test-results") { paged(quiz.myTestResults(requireMember().id)) }

    get("/api/surveys") { paged(quiz.surveys(query["categoryId"], query["q"]).map(quiz::surveySummary)) }

    get("/api/survey-categories") { ok(store.seed.quiz.surveyCategories) }

    get("/api/surveys/{id}") {
        val s = quiz.survey(path("id"))
        quiz.viewed(s.id)
        ok(quiz.surveyDetail(s))
    }

    post("/api/surveys/{id}/results") {
        val me = requireMember()
        ok(SurveySubmitted(quiz.submitSurvey(path("id"), body<SurveyAnswers>().answerKeys, me.id).id))
    }

    get("/api/survey-results/{id}") {
        val me = requireMember()
        val r = quiz.surveyResults.firstOrNull { it.id == path("id") } ?: fail(404, "NOT_FOUND", "not_found")
        if (r.memberId != me.id) fail(403, "FORBIDDEN", "forbidden")
        ok(quiz.surveyResultView(r))
    }

    get("/api/me/survey-results") {
        val me = requireMember()
        paged(quiz.surveyResults.filter { it.memberId == me.id }.reversed().map(quiz::surveyResultView))
    }
}
