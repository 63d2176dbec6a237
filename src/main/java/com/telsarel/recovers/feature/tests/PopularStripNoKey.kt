/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.telsarel.recovers.feature.tests

object PopularStripNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
