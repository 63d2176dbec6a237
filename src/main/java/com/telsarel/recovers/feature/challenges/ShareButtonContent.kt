/*
 * Draws a share button for a loaded challenge. Tapping it sends the challenge title and a web link
 * to the Android share chooser. The link is built from the container's web base address and the
 * challenge id. The button carries the "challengeShare" test tag, and ShareIconContent draws its
 * icon.
 */
package com.telsarel.recovers.feature.challenges

import android.content.Context
import android.content.Intent

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.ChallengeDetail
import com.telsarel.recovers.di.AppContainer

internal class ShareButtonContent(
    private val container: AppContainer,
    private val context: Context,
    private val shareTitle: String,
    private val state: State<UiState<ChallengeDetail>>,
) {
    @Composable
    operator fun invoke() {
        // The share button is only shown once the challenge has loaded
        val detail = (state.value as? UiState.Data)?.value ?: return
        IconButton(
            onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "${detail.title}\n${container.webBase.trimEnd('/')}/community/challenges/${detail.id}",
                    )
                }
                context.startActivity(Intent.createChooser(send, shareTitle))
            },
            modifier = Modifier.testTag("challengeShare"),
        ) {
            ShareIconContent(shareTitle)()
        }
    }
}
