/*
 * Composable that draws one loaded term page. At the top is a horizontally scrolling chip row of
 * every term, with the chip for this screen's code selected. Below it, a card shows the current
 * term's title, its last-updated day and its HTML body. Tapping a different chip navigates to that
 * term's route and replaces the current term entry on the back stack.
 */
package com.telsarel.recovers.feature.center

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Term
import com.telsarel.recovers.core.model.TermSummary
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Chip
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.di.AppContainer

/** 약관 화면 본문: 약관 칩 목록과 선택된 약관의 내용을 그린다. */
internal class TermScreenBody(
    private val code: String,
    private val nav: NavHostController,
    private val colors: RecoversColors,
    private val container: AppContainer,
) : @Composable (Pair<Term, List<TermSummary>>) -> Unit {
    @Composable
    override fun invoke(
        loaded: Pair<Term, List<TermSummary>>,
    ) {
        // The first value of the pair is the term drawn in the card, and the second supplies the
        // chips.
        val (term, terms) = loaded
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (item in terms) {
                // A chip counts as selected when its code equals the screen's code, so duplicate
                // codes in the list would highlight more than one chip.
                Chip(item.title, item.code == code, {
                    // Tapping the chip that is already selected does nothing, which avoids
                    // navigating to the route that is already showing.
                    if (item.code != code) {
                        // Popping up to the term route pattern with inclusive removes the current
                        // term entry before the new one is pushed. Switching A → B → C therefore
                        // leaves only C above the screen that opened A, and Back returns straight
                        // there.
                        nav.navigate(CenterRoutes.term(item.code)) { popUpTo("center/terms/{code}") { inclusive = true } }
                    }
                })
            }
        }
        SectionCard {
            Text(term.title, style = RecoversType.title, color = colors.textPrimary)
            Text(
                stringResource(R.string.legal_updatedAt, KoreanDate.day(term.updatedAt)),
                style = RecoversType.small, color = colors.textMuted,
            )
            HorizontalDivider(color = colors.border)
            HtmlView(term.bodyHtml, container.apiBase)
        }
    }
}
