package com.telsarel.recovers.feature.tests

import com.telsarel.recovers.core.model.TestKind

object TestsRoutes {
    /**
     * These patterns must keep the same shape as the builders below, which fill each placeholder.
     */
    const val LIST = "tests/list/{kind}"
    const val DETAIL = "tests/detail/{id}"
    const val RESULT = "tests/result/{id}"

    fun list(kind: TestKind) = "tests/list/${kind.wire}"

    fun detail(id: String) = "tests/detail/$id"

    fun result(id: String) = "tests/result/$id"
}
