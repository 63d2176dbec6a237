/*
 * Exercises PagedList's loading, resizing, error and restart rules, and PagedResult's numbered
 * pager, under Robolectric. A fake fetch records each (page, size) pair, yields once so that
 * answers arrive only when the main looper is idled, and serves a 45-item list or throws a
 * forbidden ApiException while `failing` is set. The assertions read the list's state flow and the
 * recorded calls in order.
 */
package com.telsarel.recovers.feature.shared

import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModel
import com.telsarel.recovers.RecoversApp
import com.telsarel.recovers.common.ErrorText
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.di.LocalAppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** PagedList's paging, and PagedResult's pager driving it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PagedListTest {
    private val app = RuntimeEnvironment.getApplication() as RecoversApp
    private val calls = mutableListOf<Pair<Int, Int>>()
    private var failing = false
    /**
     * Page p of size s holds items (p−1)·s+1 up to at most 45. For example, page 3 of size 20 gets
     * 45 − 40 = 5 items, "글 41" to "글 45".
     */
    private val list = PagedList(object : ViewModel() {}, ErrorText(app), "community") { page, size ->
        calls += page to size
        // Suspends once, so each answer arrives when the main looper runs.
        kotlinx.coroutines.yield()
        // The "community" scope passed above is what maps this error code to the
        // community_errors_write_forbidden string.
        if (failing) throw ApiException(403, "FORBIDDEN", "write_forbidden")
        Page((1..minOf(size, 45 - (page - 1) * size)).map { "글 ${(page - 1) * size + it}" }, PageMeta(page, size, 45))
    }

    /**
     * Runs every pending main-looper task, which delivers the answers held back by yield.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun resizeKeepsDataAndErrorsUseTheScope() {
        list.load()
        idle()
        // The first load asks for page 1 with 20 items.
        assertEquals(20, (list.state.value as UiState.Data).value.items.size)
        failing = true
        list.resize(50)
        // A resize keeps the old page on screen until its answer arrives.
        assertTrue(list.state.value is UiState.Data)
        idle()
        // The failed resize replaces the old data with the scoped error message.
        assertEquals(app.getString(com.telsarel.recovers.R.string.community_errors_write_forbidden), (list.state.value as UiState.Error).message)
        failing = false
        list.restart()
        // restart, unlike resize, drops the data and shows Loading at once.
        assertEquals(UiState.Loading, list.state.value)
        idle()
        // load is (1, 20), the failing resize is (1, 50), and restart keeps the new size: (1, 50).
        assertEquals(listOf(1 to 20, 1 to 50, 1 to 50), calls)
    }

    @Test
    fun pagerLoadsTheChosenPage() = runComposeUiTest {
        list.load()
        setContent {
            // PagedResult reads the app container and context through composition locals, so both
            // come from the test application.
            CompositionLocalProvider(LocalContext provides app, LocalAppContainer provides app.container) {
                RecoversTheme {
                    val state by list.state.collectAsState()
                    PagedResult(list, state, dimmed = false, empty = "없음") { items ->
                        Column { items.forEach { Text(it) } }
                    }
                }
            }
        }
        // Each poll idles the looper first, or the fetch's answer would never arrive.
        waitUntil { idle(); onAllNodes(androidx.compose.ui.test.hasText("글 1")).fetchSemanticsNodes().isNotEmpty() }
        // Tapping the page-3 button must fetch page 3 at the current size of 20, whose first item
        // is "글 41".
        onNodeWithText("3").performClick()
        waitUntil { idle(); onAllNodes(androidx.compose.ui.test.hasText("글 41")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(3 to 20, calls.last())
    }
}
