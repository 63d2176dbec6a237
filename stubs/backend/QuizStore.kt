// Stand-in for the backend's test and survey tables: view counts and the results members and
// visitors submit, scored from the operator's tests and surveys in `store.seed.quiz`.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.CodedRef
import com.telsarel.recovers.core.model.NamedRef
import com.telsarel.recovers.core.model.SurveyDetail
import com.telsarel.recovers.core.model.SurveyNode
import com.telsarel.recovers.core.model.SurveyResult
import com.telsarel.recovers.core.model.SurveySummary
import com.telsarel.recovers.core.model.TestDetail
import com.telsarel.recovers.core.model.TestResult
import com.telsarel.recovers.core.model.TestResultSummary
import com.telsarel.recovers.core.model.TestSummary
import java.time.Instant
import java.util.UUID

/** A submitted test: the scored result, who took it, and the token a signed-out taker reads it with. */
class StoredTestResult(
    val result: TestResult,
    val memberId: String?,
    val viewerToken: String?,
    /** The posts the band recommended, resolved through [QuizStore.posts] when read. */
    val postIds: List<String>,
)

/** A submitted survey walk; its outcome is looked up in the survey's current graph when read. */
class StoredSurveyResult(
    val id: String,
    val surveyId: String,
    val surveyTitle: String,
    val memberId: String,
    val answerKeys: List<String>,
    val resultKey: String,
    val createdAt: Instant,
)

/** Everything the test and survey areas store. */
class QuizStore(private val store: StubStore) {
    private val seed: QuizSeed get() = store.seed.quiz

    /** Detail reads since the server started, by test or survey id. */
    val views: MutableMap<String, Int> = mutableMapOf()

    /** Test results, oldest first. */
    val testResults: MutableList<StoredTestResult> = mutableListOf()

    /** Survey results, oldest first. */
    val surveyResults: MutableList<StoredSurveyResult> = mutableListOf()

    /** Finds the posts a result band recommends, by id, in the order given (set from the content area's posts). */
    var posts: (List<String>) -> List<BoardSummary> = { emptyList() }

    init {
        // Thumbnails named `/files/<id>` get a plain picture when no such file is stored.
        (seed.tests.mapNotNull { it.thumbnailUrl } + seed.surveys.mapNotNull { it.thumbnailUrl }).forEach(store.shop::drawMissing)
    }

    // ---- tests ----

    /** The test with [id], or 404 `not_found`. */
    fun test(id: String): SeedTest = seed.tests.firstOrNull { it.id == id } ?: fail(404, "NOT_FOUND", "not_found")

    /** Tests of [kind], [categoryId], matching [q] in title or hashtags, popular only if asked (most viewed first). */
    fun tests(kind: String?, categoryId: String?, q: String?, popular: Boolean): List<SeedTest> {
        val found = seed.tests.filter { t ->
            (kind == null || t.kind.wire == kind) && (categoryId == null || t.categoryId == categoryId) &&
                (!popular || t.popular) &&
                (q.isNullOrBlank() || t.title.contains(q.trim(), true) || t.hashtags.any { it.contains(q.trim().removePrefix("#"), true) })
        }
        return if (popular) found.sortedByDescending { viewCount(it.id, it.viewCount) } else found
    }

    /** The list shape of [t]. */
    fun testSummary(t: SeedTest) = TestSummary(
        t.id, t.kind, t.title, t.themeColor, t.thumbnailUrl, t.hashtags, t.popular, viewCount(t.id, t.viewCount),
        t.questions.size, category(seed.testCategories, t.categoryId),
    )

    /** The detail shape of [t]: its questions and answer texts, without the scores. */
    fun testDetail(t: SeedTest): TestDetail {
        val s = testSummary(t)
        return TestDetail(
            s.id, s.kind, s.title, s.themeColor, s.thumbnailUrl, s.hashtags, s.isPopular, s.viewCount, s.questionCount,
            s.category, t.questions.map { TestDetail.Question(it.question, it.contentHtml, it.answers.map { a -> a.text }) },
        )
    }

    /**
     * Scores [answers] (one 0-based option per question) on test [testId] and stores the result,
     * for [memberId] or, signed out, under a new viewer token; `invalid_answers` when they do not fit.
     */
    fun submitTest(testId: String, answers: List<Int>, memberId: String?): StoredTestResult {
        val t = test(testId)
        if (answers.size != t.questions.size || answers.withIndex().any { (i, a) -> a !in t.questions[i].answers.indices }) {
            fail(400, "BAD_REQUEST", "invalid_answers", "answers")
        }
        val picked = t.questions.zip(answers) { q, a -> q to q.answers[a].score }
        val total = picked.sumOf { it.second }
        val groups = picked.filter { it.first.group != null }.groupBy { it.first.group!! }.map { (name, rows) ->
            TestResult.GroupScore(name, rows.sumOf { it.second }, rows.sumOf { (q, _) -> q.answers.maxOf { it.score } })
        }
        val band = t.bands.firstOrNull { total in it.minScore..it.maxScore }
            ?: t.bands.filter { it.minScore <= total }.maxByOrNull { it.minScore }
            ?: t.bands.first()
        val result = TestResult(
            id = store.newId("tr"),
            test = TestResult.Test(t.id, t.title, t.themeColor, t.thumbnailUrl),
            totalScore = total,
            groupScores = groups,
            band = TestResult.Band(band.status, band.need1, band.need2, band.contentHtml),
            recommendations = emptyList(),
            createdAt = store.shop.stamp().toString(),
        )
        val token = if (memberId == null) "vt_${UUID.randomUUID()}" else null
        return StoredTestResult(result, memberId, token, band.postIds).also { testResults += it }
    }

    /** Result [id] for the member [memberId] who took it, or the holder of its [viewerToken]; else null. */
    fun testResult(id: String, memberId: String?, viewerToken: String?): TestResult? {
        val r = testResults.firstOrNull { it.result.id == id } ?: return null
        val mine = (memberId != null && r.memberId == memberId) || (viewerToken != null && r.viewerToken == viewerToken)
        return if (mine) r.result.copy(recommendations = posts(r.postIds)) else null
    }

    /** [memberId]'s test results, newest first. */
    fun myTestResults(memberId: String): List<TestResultSummary> = testResults.filter { it.memberId == memberId }.reversed()
        .map { it.result }.map { r -> TestResultSummary(r.id, TestResultSummary.Test(r.test.id, r.test.title, r.test.themeColor), r.totalScore, r.band.status, r.createdAt) }

    // ---- surveys ----

    /** The survey with [id], or 404 `not_found`. */
    fun survey(id: String): SeedSurvey = seed.surveys.firstOrNull { it.id == id } ?: fail(404, "NOT_FOUND", "not_found")

    /** Surveys of [categoryId] matching [q] in the title, newest first. */
    fun surveys(categoryId: String?, q: String?): List<SeedSurvey> = seed.surveys
        .filter { (categoryId == null || it.categoryId == categoryId) && (q.isNullOrBlank() || it.title.contains(q.trim(), true)) }
        .sortedByDescending { store.shop.at(it.createdAt) }

    /** The list shape of [s]. */
    fun surveySummary(s: SeedSurvey) = SurveySummary(
        s.id, s.title, s.thumbnailUrl, viewCount(s.id, s.viewCount), category(seed.surveyCategories, s.categoryId),
        store.shop.at(s.createdAt).toString(),
    )

    /** The detail shape of [s], with its graph. */
    fun surveyDetail(s: SeedSurvey): SurveyDetail {
        val m = surveySummary(s)
        return SurveyDetail(m.id, m.title, m.thumbnailUrl, m.viewCount, m.category, m.createdAt, s.graph)
    }

    /**
     * Walks [answerKeys] through survey [surveyId]'s graph the way the app does (root question,
     * an answer child per key, each answer leading to one question or result) and stores the
     * result it ends on for [memberId]; `invalid_answers` when the walk does not end on a result.
     */
    fun submitSurvey(surveyId: String, answerKeys: List<String>, memberId: String): StoredSurveyResult {
        val s = survey(surveyId)
        val end = walk(s.graph, answerKeys) ?: fail(400, "BAD_REQUEST", "invalid_answers", "answerKeys")
        return StoredSurveyResult(store.newId("sr"), s.id, s.title, memberId, answerKeys, end.key, store.shop.stamp())
            .also { surveyResults += it }
    }

    /** The answer shape of [r]; its outcome is null when the survey no longer has that result. */
    fun surveyResultView(r: StoredSurveyResult): SurveyResult {
        val s = seed.surveys.firstOrNull { it.id == r.surveyId }
        val node = s?.graph?.let { find(it, r.resultKey) }?.takeIf { it.type == SurveyNode.Type.Result }
        return SurveyResult(
            r.id, SurveyResult.Survey(r.surveyId, s?.title ?: r.surveyTitle),
            node?.let { SurveyResult.Outcome(it.key, it.label, it.contentHtml) }, r.createdAt.toString(),
        )
    }

    private fun walk(root: SurveyNode, keys: List<String>): SurveyNode? {
        if (root.type != SurveyNode.Type.Question || keys.isEmpty()) return null
        var node = root
        keys.forEachIndexed { i, key ->
            val answer = node.children.firstOrNull { it.key == key && it.type == SurveyNode.Type.Answer } ?: return null
            node = answer.children.singleOrNull() ?: return null
            when (node.type) {
                SurveyNode.Type.Result -> return node.takeIf { i == keys.lastIndex }
                SurveyNode.Type.Question -> Unit
                SurveyNode.Type.Answer -> return null
            }
        }
        return null
    }

    private fun find(node: SurveyNode, key: String): SurveyNode? =
        if (node.key == key) node else node.children.firstNotNullOfOrNull { find(it, key) }

    // ---- shared ----

    /** Counts one detail read of [id]. */
    fun viewed(id: String) {
        views[id] = (views[id] ?: 0) + 1
    }

    private fun viewCount(id: String, seeded: Int) = seeded + (views[id] ?: 0)

    private fun category(all: List<CodedRef>, id: String?): NamedRef? =
        id?.let { all.firstOrNull { c -> c.id == it } }?.let { NamedRef(it.id, it.name) }
}
