/*
 * Shows a loaded term's content. The title is a heading text, and the HTML body goes to an
 * HtmlView together with the container's apiBase.
 */
package com.telsarel.recovers.feature.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telsarel.recovers.core.model.Term
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.di.AppContainer

internal class TermDialogBody(
    private val colors: RecoversColors,
    private val container: AppContainer,
) {
    /**
     * Emits two composables in a row with no wrapping layout, so the caller's layout scope decides
     * how they are placed.
     */
    @Composable
    operator fun invoke(term: Term) {
        Text(term.title, color = colors.textPrimary, style = RecoversType.heading)
        HtmlView(term.bodyHtml, container.apiBase)
    }
}
