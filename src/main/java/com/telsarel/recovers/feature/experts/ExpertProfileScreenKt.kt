package com.telsarel.recovers.feature.experts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.telsarel.recovers.core.model.ExpertQuestion
import com.telsarel.recovers.designsystem.components.RowDivider

/**
 * 질문 목록 섹션 카드의 내용.
 *
 * 첫 항목을 뺀 항목마다 앞에 구분선을 둔다.
 */
internal fun expertQuestionsColumnContent(
    items: List<ExpertQuestion>,
    nav: NavHostController,
    vm: ExpertQuestionsViewModel,
    expertName: String,
): @Composable ColumnScope.() -> Unit = {
    items.forEachIndexed { index, q ->
        if (index > 0) RowDivider()
        // With n items this draws n-1 dividers, only between items; an empty list renders nothing.
        QuestionItem(nav, vm, q, expertName)
    }
}
