/*
 * Turns a per-test key function into an index lookup, so each list position gets its test's key.
 */
package com.telsarel.recovers.feature.tests

import com.telsarel.recovers.core.model.TestSummary

class PopularStripKeyAt(
    private val key: (TestSummary) -> Any,
    private val items: List<TestSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
