/*
 * Renders a meetup's body HTML through the shared HtmlView, passing the container's API base along
 * with the markup.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.runtime.Composable
import com.telsarel.recovers.core.model.MeetupDetail
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.di.AppContainer

@Composable
internal fun MeetupBody(
    meetup: MeetupDetail,
    container: AppContainer,
) {
    HtmlView(html = meetup.bodyHtml, apiBase = container.apiBase)
}
