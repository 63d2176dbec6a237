/*
 * Screens that list community posts: the signed-in member's own posts or columns, their bookmarks,
 * and another member's public posts. Each screen builds its view model with a factory over the app
 * container and collects the model's paged list state and loading flag. It hands both to
 * PagedResult, which draws the loaded items through the shared Rows helper. The two member screens
 * show only a sign-in prompt until the session is signed in. They also reload their list when
 * another screen sets a "post_changed" flag on their back-stack entry.
 */
package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.PostStatus
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.LevelBadge
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.designsystem.components.UnderlineTabs
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.PagedResult
import com.telsarel.recovers.feature.shared.SignInPrompt

// The member's own post rows. Approved posts open read-only; everything else opens
// its editor.
private fun ownRoute(post: BoardSummary): String? =
    if (post.status == PostStatus.Approved) {
        postRoute(post.board, post.id)
    } else {
        editRoute(post.board, post.id)
    }

/**
 * Draws all posts in one section card with a divider before every row except the first, so three
 * posts give two dividers. The own flag picks the route builder and whether each row shows its
 * status. A null route leaves onClick null, and tapping an author opens that user's posts.
 */
@Composable
private fun Rows(
    nav: NavHostController,
    items: List<BoardSummary>,
    own: Boolean
) {
    SectionCard(Modifier, false, 0.dp) {
        items.forEachIndexed { index, post ->
            if (index > 0) RowDivider()
            // Own rows branch on status through ownRoute; all other rows always use the read-only
            // post route.
            val route = if (own) ownRoute(post) else postRoute(post.board, post.id)
            PostRow(
                post = post,
                onClick = route?.let { { nav.navigate(it) } },
                onAuthor = { userId -> nav.navigate(CommunityRoutes.user(userId)) },
                showBoard = true,
                showStatus = own
            )
        }
    }
}

// The member's own posts and columns.

@Composable
fun MyPostsScreen(nav: NavHostController, entry: NavBackStackEntry, column: Boolean) {
    // The column argument only seeds the view model's first tab; later tab changes go through
    // model.setColumn.
    val container = LocalAppContainer.current
    val session by container.session.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        TopBar(title = stringResource(R.string.community_me_postsTitle), onBack = { nav.popBackStack() })
        // Returning early from the Column lambda means a signed-out member never creates
        // MyPostsViewModel. Once the session becomes SignedIn, recomposition gets past this check
        // and builds the model.
        if (session !is Session.SignedIn) {
            Column(Modifier.padding(Dimens.screenPadding)) {
                SignInPrompt(stringResource(R.string.community_signIn_required))
            }
            return@Column
        }
        // No key is passed, so a model already held by the current store owner is reused, and its
        // column argument from first creation stays in effect.
        val model: MyPostsViewModel = viewModel(factory = viewModelFactory { initializer { MyPostsViewModel(container, column) } })
        val selectedIsColumn by model.column.collectAsStateWithLifecycle()
        val list by model.list.state.collectAsStateWithLifecycle()
        val loading by model.list.loading.collectAsStateWithLifecycle()
        ReloadWhenChanged(entry) { model.list.load() }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The tabs switch between posts and columns.
            UnderlineTabs(
                options = listOf(false, true),
                value = selectedIsColumn,
                label = { myPostsTabLabel(it) },
                onChange = model::setColumn
            )
            // Horizontal padding is applied here rather than on the outer column, so the tabs
            // above span the full width while the hint and list are inset.
            Column(Modifier.padding(horizontal = Dimens.screenPadding), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (selectedIsColumn) {
                    Text(
                        stringResource(R.string.community_me_columnHint),
                        style = RecoversType.small,
                        color = RecoversTheme.colors.textMuted
                    )
                }
                // The empty message follows the selected tab, and own = true makes unapproved
                // posts open their editor.
                PagedResult(
                    list = model.list,
                    state = list,
                    dimmed = loading,
                    empty = stringResource(if (selectedIsColumn) R.string.community_me_emptyColumns else R.string.community_me_emptyPosts)
                ) { items -> Rows(nav, items, own = true) }
            }
        }
    }
}

/**
 * Uses the same sign-in gate and reload hook as MyPostsScreen but has no tabs. Its rows are not
 * own, so every bookmark opens the read-only route and shows no status.
 */
@Composable
fun MyBookmarksScreen(nav: NavHostController, entry: NavBackStackEntry) {
    val container = LocalAppContainer.current
    val session by container.session.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        TopBar(title = stringResource(R.string.community_me_bookmarksTitle), onBack = { nav.popBackStack() })
        if (session !is Session.SignedIn) {
            Column(Modifier.padding(Dimens.screenPadding)) {
                SignInPrompt(stringResource(R.string.community_signIn_required))
            }
            return@Column
        }
        val model: MyBookmarksViewModel = viewModel(factory = viewModelFactory { initializer { MyBookmarksViewModel(container) } })
        val list by model.list.state.collectAsStateWithLifecycle()
        val loading by model.list.loading.collectAsStateWithLifecycle()
        ReloadWhenChanged(entry) { model.list.load() }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Dimens.screenPadding)
        ) {
            PagedResult(
                list = model.list,
                state = list,
                dimmed = loading,
                empty = stringResource(R.string.community_me_emptyBookmarks)
            ) { items -> Rows(nav, items, own = false) }
        }
    }
}

// Reloads once another screen has flagged a post change on this entry's saved state,
// then clears the flag.
@Composable
internal fun ReloadWhenChanged(entry: NavBackStackEntry, reload: () -> Unit) {
    // The flow defaults to false, so an entry that never had the key set never triggers a reload.
    val changed by entry.savedStateHandle.getStateFlow("post_changed", false).collectAsStateWithLifecycle()
    // The effect restarts on each change of the flag. When another screen sets it true, this block
    // writes false and calls reload once. The write brings the flag back to false, which restarts
    // the effect, and that run does nothing because the check fails.
    LaunchedEffect(changed) {
        if (changed) {
            // The flag is cleared before reload runs, so each true value leads to a single reload.
            entry.savedStateHandle["post_changed"] = false
            reload()
        }
    }
}

// A member's public posts. An author without a nickname is shown as withdrawn.
@Composable
fun UserPostsScreen(
    nav: NavHostController,
    userId: String
) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors

    // The key includes userId, so "user-42" and "user-7" get separate view models in the same
    // store owner instead of one reused model showing the first user's posts.
    val model: UserPostsViewModel = viewModel(
        key = "user-$userId",
        factory = viewModelFactory { initializer { UserPostsViewModel(container, userId) } }
    )
    val meta by model.author.collectAsStateWithLifecycle()
    val list by model.list.state.collectAsStateWithLifecycle()
    val loading by model.list.loading.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize()) {
        // A null meta means the author data is not there yet, which leaves the title null and
        // hides the header. Withdrawn applies only once meta is present and its author has no
        // nickname.
        val withdrawn = meta != null && meta?.author?.nickname == null
        val title = when {
            meta == null -> null
            withdrawn -> stringResource(R.string.community_user_withdrawnTitle)
            else -> stringResource(R.string.community_user_metaTitle, meta?.author?.nickname.orEmpty())
        }
        TopBar(title = title, onBack = { nav.popBackStack() })

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Dimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            meta?.let { response ->
                val author = response.author
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A missing nickname gives the muted color, which matches the withdrawn
                        // title chosen above.
                        Text(
                            container.errorText.author(author),
                            style = RecoversType.title,
                            color = if (author.nickname == null) colors.textMuted else colors.textPrimary
                        )
                        LevelBadge(author.level, container.errorText.level(author.level))
                    }
                    Text(
                        stringResource(R.string.community_user_description),
                        style = RecoversType.caption,
                        color = colors.textSoft
                    )
                }
            }

            // This screen has no sign-in check, and its rows always open the read-only route.
            PagedResult(
                list = model.list,
                state = list,
                dimmed = loading,
                empty = stringResource(R.string.community_user_empty)
            ) { items -> Rows(nav, items, own = false) }
        }
    }
}
