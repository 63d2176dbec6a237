/*
 * Turns a per-test content-type function into an index lookup over a fixed list of test summaries.
 */
package com.telsarel.recovers.feature.tests

import com.telsarel.recovers.core.model.TestSummary

class PopularStripContentTypeAt(
    private val contentType: (TestSummary) -> Any?,
    private val items: List<TestSummary>
) : (Int) -> Any? {
    /**
     * An index outside the list's bounds throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
