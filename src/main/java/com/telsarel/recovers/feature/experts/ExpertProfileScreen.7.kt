package com.telsarel.recovers.feature.experts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.ExpertDetail
import com.telsarel.recovers.core.model.ExpertQuestion
import com.telsarel.recovers.core.network.Page

// Small helpers that read and write Compose state for the profile, posts, questions and
// question item views, and the reply and delete callbacks of a question item.

private fun readReplyOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value schedules recomposition of every view that read this state.
 */
private fun writeReplyOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfirmOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

// Sends the reply and closes the reply form once the view model reports success.
private fun submitReply(
    model: ExpertQuestionsViewModel,
    question: ExpertQuestion,
    replyOpen: MutableState<Boolean>,
    text: String,
    @Suppress("UNUSED_PARAMETER") unused: () -> Unit,
) {
    // Closing the form depends only on the model calling this lambda; the trailing unused callback
    // is never invoked here.
    model.reply(question.id, text) { writeReplyOpen(replyOpen, false) }
}

private fun deleteQuestion(model: ExpertQuestionsViewModel, question: ExpertQuestion) {
    // Only the id goes to the model; the question object itself is not changed here.
    model.delete(question.id)
}

/**
 * Reading value during composition subscribes the caller, so any change to this state recomposes
 * the view that called the helper. The other read helpers below work the same way.
 */
private fun readExpertDetailUiState(state: State<UiState<ExpertDetail>>): UiState<ExpertDetail> = state.value

private fun readProfileTab(state: State<ProfileTab>): ProfileTab = state.value

private fun readPostsPage(state: State<UiState<Page<BoardSummary>>>): UiState<Page<BoardSummary>> = state.value

private fun readPostsLoading(state: State<Boolean>): Boolean = state.value

private fun readPanelSession(state: State<Session>): Session = state.value

private fun readQuestionsPage(state: State<UiState<Page<ExpertQuestion>>>): UiState<Page<ExpertQuestion>> = state.value

private fun readQuestionsLoading(state: State<Boolean>): Boolean = state.value

private fun readAskSending(state: State<Boolean>): Boolean = state.value

private fun readQuestionBusy(state: State<Boolean>): Boolean = state.value

private fun readQuestionSession(state: State<Session>): Session = state.value
