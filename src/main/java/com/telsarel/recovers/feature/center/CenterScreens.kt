/*
 * Registers the help-center navigation destinations for notices, FAQ and terms, and draws the
 * Compose screen behind each one. Every screen reads the app container from LocalAppContainer and
 * builds its view model through a factory. It collects that view model's state flow with lifecycle
 * awareness and draws inside ScrollingSubScreen, whose back action pops the navigation stack. The
 * collected state goes to Loadable or PagedResult together with an object built from the view
 * model, and a content lambda draws the loaded data.
 */
package com.telsarel.recovers.feature.center

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.savedstate.read
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.Faq
import com.telsarel.recovers.core.model.Notice
import com.telsarel.recovers.core.model.NoticeSummary
import com.telsarel.recovers.core.model.Term
import com.telsarel.recovers.core.model.TermSummary
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.RemoteImage
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.my.MyRoutes
import com.telsarel.recovers.feature.shared.PagedResult

/**
 * Detail routes read their path argument as a string. requireNotNull throws
 * IllegalArgumentException when the bundle is missing or the key is absent, so the detail screens
 * never receive a null id or code.
 */
fun NavGraphBuilder.centerRoutes(nav: NavHostController) {
    composable("center/notices") { NoticeListScreen(nav) }
    // The {id} placeholder must match the "id" key read on the next line; renaming one without the
    // other makes requireNotNull throw on every visit.
    composable("center/notices/{id}") { entry ->
        NoticeScreen(nav, requireNotNull(entry.arguments?.read { getStringOrNull("id") }))
    }
    composable("center/faq") { FaqScreen(nav) }
    composable("center/terms") { TermListScreen(nav) }
    composable("center/terms/{code}") { entry ->
        TermScreen(nav, requireNotNull(entry.arguments?.read { getStringOrNull("code") }))
    }
}

// ── 공지사항 ─────────────────────────────────────────────────────
@Composable
private fun NoticeListScreen(nav: NavHostController) {
    val container = LocalAppContainer.current
    // Without a key, the instance is scoped to the current ViewModelStoreOwner, which is the back
    // stack entry under navigation-compose. The factory runs only when that owner has no instance
    // yet, so the container captured here is the one used on the first composition.
    val vm: NoticeListViewModel = viewModel(
        factory = viewModelFactory { initializer { NoticeListViewModel(container) } },
    )
    // Result and loading flag are separate flows, so a reload can show progress while the previous
    // result stays on screen.
    val result by vm.list.state.collectAsStateWithLifecycle()
    val loading by vm.list.loading.collectAsStateWithLifecycle()
    ScrollingSubScreen(stringResource(R.string.center_notices_title), onBack = { nav.popBackStack() }) {
        ScreenLead(stringResource(R.string.center_notices_description))
        // PagedResult receives the pager object itself, its latest result, the loading flag and
        // the text shown when the list is empty.
        PagedResult(
            vm.list,
            result,
            loading,
            stringResource(R.string.center_notices_empty),
        ) { items -> NoticeListItemsContent(nav)(items) }
    }
}

/** The notice rows inside the list card, a divider between each two; a tap opens the notice. */
@Composable
internal fun NoticeListRows(items: List<NoticeSummary>, nav: NavHostController) {
    // A divider is drawn before every row except the first, so three notices give two dividers.
    items.forEachIndexed { index, row ->
        if (index > 0) RowDivider()
        NoticeRow(row) { nav.navigate(CenterRoutes.notice(row.id)) }
    }
}

/**
 * Pinned notices get a 40% alpha brand tint and a pill before the title. The background modifier
 * comes before padding so the tint fills the whole row. Clickable also comes before padding, so
 * the padded area is tappable too.
 */
@Composable
private fun NoticeRow(summary: NoticeSummary, onClick: () -> Unit) {
    val colors = RecoversTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (summary.pinned) Modifier.background(colors.brandSoft.copy(alpha = 0.4f)) else Modifier)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (summary.pinned) Pill(stringResource(R.string.center_notices_pinned), colors.brand, colors.onBrand)
            // The title stays on one line and is cut with an ellipsis, so long titles do not push
            // the date row down.
            Text(summary.title, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = RecoversType.body.copy(fontWeight = FontWeight.Medium))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The date is formatted by KoreanDate.day, and the view count passes through
            // formatCount before filling the views string resource.
            Text(KoreanDate.day(summary.createdAt), color = colors.textMuted, style = RecoversType.small)
            Text(stringResource(R.string.center_notices_views, formatCount(summary.viewCount)),
                color = colors.textMuted, style = RecoversType.small)
        }
    }
}

@Composable
private fun NoticeScreen(nav: NavHostController, id: String) {
    val container = LocalAppContainer.current
    // The key ties the stored instance to this id, so a view model created for one notice is never
    // handed back for another under the same owner.
    val vm: OneShotViewModel<Notice> = viewModel(
        key = "notice-$id",
        factory = viewModelFactory {
            initializer { OneShotViewModel<Notice>(container, "center_notices") { appContainer -> NoticeFetchAction(id)(appContainer) } }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors
    ScrollingSubScreen(stringResource(R.string.center_notices_title), onBack = { nav.popBackStack() }) {
        // Colors are read once in the composable scope, then passed into the content builder
        // instead of being read inside it.
        Loadable(state, NoticeLoadAction(vm)) { notice -> NoticeItemContent(colors, container)(notice) }
    }
}

// ── 자주 묻는 질문 ───────────────────────────────────────────────
fun groupFaqs(faqs: List<Faq>): List<Pair<String, List<Faq>>> =
    faqs.groupBy { it.category }.toList()

@Composable
private fun FaqScreen(nav: NavHostController) {
    val container = LocalAppContainer.current
    // The fixed key "faqs" means the FAQ list is fetched once per owner and kept across
    // recompositions.
    val vm: OneShotViewModel<List<Faq>> = viewModel(
        key = "faqs",
        factory = viewModelFactory {
            initializer { OneShotViewModel<List<Faq>>(container, "center_faq", FaqListFetch()) }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors
    ScrollingSubScreen(stringResource(R.string.center_faq_title), onBack = { nav.popBackStack() }) {
        Text(stringResource(R.string.center_faq_description), color = colors.textSoft, style = RecoversType.caption)
        // groupFaqs relies on groupBy, which keeps categories in first-appearance order. For
        // example, FAQs in categories A, B, A give A with two items, then B with one.
        Loadable(state, OneShotLoad(vm)) { faqs ->
            // 카테고리 별 묶음
            groupFaqs(faqs).forEach { (category, items) ->
                SectionCard(title = category) {
                    items.forEachIndexed { index, faq ->
                        FaqRow(faq)
                        // Unlike the notice list, dividers go after every item except the last, so
                        // three FAQs in a card give two dividers.
                        if (index < items.lastIndex) HorizontalDivider(color = colors.border)
                    }
                }
            }
        }
        // This card sits outside Loadable, so the inquiry link shows even while FAQs are loading
        // or failed.
        SectionCard {
            Text(stringResource(R.string.center_faq_moreHelp), color = colors.textSoft, style = RecoversType.caption)
            TextButton(onClick = { nav.navigate(MyRoutes.NEW_INQUIRY) }) {
                Icon(Icons.AutoMirrored.Filled.Send, null, tint = colors.brand)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.center_faq_toInquiry),
                    color = colors.brand, style = RecoversType.bodyBold)
            }
        }
    }
}

@Composable
private fun FaqRow(faq: Faq) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    // Expansion is saved per faq.id, so it survives configuration changes. A row reused for a
    // different FAQ starts collapsed instead of inheriting the old state.
    var expanded by rememberSaveable(faq.id) { mutableStateOf(false) }
    // animateContentSize animates the height change when the answer block appears or disappears.
    Column(modifier = Modifier.animateContentSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("Q", color = colors.brand, style = RecoversType.bodyBold)
            Text(faq.question, color = colors.textPrimary, modifier = Modifier.weight(1f),
                style = RecoversType.body.copy(fontWeight = FontWeight.Medium))
            // The arrow only mirrors the expanded flag and has no content description, since the
            // whole row is the click target.
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                null, tint = colors.textMuted,
            )
        }
        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.muted.copy(alpha = 0.3f))
                    .padding(start = 40.dp, end = 16.dp, top = 12.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The answer HTML is drawn by HtmlView with container.apiBase passed alongside the
                // markup.
                HtmlView(faq.answerHtml, container.apiBase)
                // The image is optional; when imageUrl is null nothing is drawn. Otherwise the
                // stored path goes through container.api.fileUrl before loading.
                faq.imageUrl?.let { path ->
                    RemoteImage(container.api.fileUrl(path),
                        modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                }
            }
        }
    }
}

// ── 약관 ─────────────────────────────────────────────────────────
@Composable
private fun TermListScreen(nav: NavHostController) {
    val container = LocalAppContainer.current
    // The fixed key "terms" gives one shared term-list view model per owner.
    val vm: OneShotViewModel<List<TermSummary>> = viewModel(
        key = "terms",
        factory = viewModelFactory {
            initializer { OneShotViewModel<List<TermSummary>>(container, "legal", TermListFetch()) }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    ScrollingSubScreen(stringResource(R.string.legal_documents), onBack = { nav.popBackStack() }) {
        Loadable(state, TermLoadAction(vm)) { terms -> TermListContent(nav)(terms) }
    }
}

@Composable
private fun TermScreen(nav: NavHostController, code: String) {
    val container = LocalAppContainer.current
    // Keying by code gives each term page its own view model, so switching between terms does not
    // show the previous term's pair.
    val vm: OneShotViewModel<Pair<Term, List<TermSummary>>> = viewModel(
        key = "term-page-$code",
        factory = viewModelFactory {
            initializer {
                // The term and the full term list are fetched together. The page gets data only
                // when one load has produced both.
                OneShotViewModel<Pair<Term, List<TermSummary>>>(container, "legal") { appContainer ->
                    loadTermWithSummaries(appContainer, code)
                }
            }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors
    // The title exists only once the state is Data; while loading or on error, ScrollingSubScreen
    // gets null.
    ScrollingSubScreen(
        (state as? UiState.Data)?.value?.first?.title,
        onBack = { nav.popBackStack() },
    ) {
        // The loaded pair, term plus summaries, is handed to TermScreenBody along with the code,
        // so the body can tell which summary is the current one.
        Loadable(state, OneShotLoad(vm)) { loaded -> TermScreenBody(code, nav, colors, container)(loaded) }
    }
}
