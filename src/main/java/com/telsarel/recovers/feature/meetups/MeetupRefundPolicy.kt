/*
 * Renders the meetup's refund policy HTML through HtmlView with the container's API base, the same
 * way the meetup body is rendered.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.runtime.Composable
import com.telsarel.recovers.core.model.MeetupDetail
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.di.AppContainer

/**
 * Renders the meetup's own refund policy (`refundPolicyHtml`).
 */
@Composable
internal fun MeetupRefundPolicy(
    meetup: MeetupDetail,
    container: AppContainer,
) {
    HtmlView(html = meetup.refundPolicyHtml, apiBase = container.apiBase)
}
