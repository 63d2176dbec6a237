package com.telsarel.recovers.feature.experts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.PagedList
import com.telsarel.recovers.feature.shared.PagedResult
import com.telsarel.recovers.feature.shared.SignInPrompt
import com.telsarel.recovers.feature.stories.ContentCards
import com.telsarel.recovers.feature.stories.ContentKind

/**
 * Same flow as the questions panel below: the list's state and loading flag are collected
 * separately and passed together to PagedResult, with s in the slot the panel fills with its
 * empty-list text.
 */
@Composable
private fun ExpertPosts(nav: NavHostController, list: PagedList<BoardSummary>, kind: ContentKind, s: String) {
    val state by list.state.collectAsStateWithLifecycle()
    val loading by list.loading.collectAsStateWithLifecycle()
    PagedResult(list, state, loading, s) { ContentCards(nav, kind, it) }
}

// ── Tambayoyin Post ─────────────────────────────────

@Composable
fun ExpertQuestionsPanel(nav: NavHostController, expertId: String, expertName: String, postId: String?) {
    val container = LocalAppContainer.current
    // Maɓalli daban don kowane post da ƙwararre — daban-daban na allo.
    val vm: ExpertQuestionsViewModel = viewModel(
        key = "questions-$expertId-$postId",
        factory = viewModelFactory { initializer { ExpertQuestionsViewModel(container, expertId, postId) } },
    )
    val appContainer = LocalAppContainer.current
    val toast = rememberToast()

    // Keyed on Unit, so the collector starts once and keeps showing the view model's messages as
    // toasts across recompositions.
    LaunchedEffect(Unit) {
        vm.messages.collect { msg -> toast(msg) }
    }

    // Collected as state, so the prompt or form switches as soon as the session signs in or out.
    val session by appContainer.session.state.collectAsStateWithLifecycle()
    val state by vm.questions.state.collectAsStateWithLifecycle()
    val loading by vm.questions.loading.collectAsStateWithLifecycle()

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        val me = (session as? Session.SignedIn)?.me
        // The null check must come first; the next branch reads me.id. A signed-in user whose id
        // equals vm.userId sees a note, not the form.
        when {
            me == null -> SignInPrompt(stringResource(R.string.experts_questions_signIn))
            me.id == vm.userId -> Note(stringResource(R.string.experts_questions_ownProfile))
            else -> AskForm(vm, expertName)
        }

        // The list renders whatever the header branch shows; with no items, the empty string is
        // shown.
        PagedResult(vm.questions, state, loading, stringResource(R.string.experts_questions_empty)) { items ->
            SectionCard(Modifier, false, 0.dp) {
                ExpertQuestionsCards(items, nav, vm, expertName)
            }
        }
    }
}
