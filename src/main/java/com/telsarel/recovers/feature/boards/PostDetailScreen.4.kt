package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.AuthorRef
import com.telsarel.recovers.core.model.ExpertDetail
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.LevelBadge
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.experts.ExpertAvatar

// Author card shown on a post, with its name, level, headline and profile link.
@Composable
private fun AuthorCard(controller: NavHostController, ref: AuthorRef, detail: ExpertDetail?) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    // Fallback order is expert display name, then nickname, then the withdrawn-member label. A
    // null nickname is what marks a withdrawn member.
    val name = detail?.displayName ?: ref.nickname ?: stringResource(R.string.common_withdrawnMember)
    // 전문가면 프로필, 닉네임이 있으면 작성자 글 목록으로 간다. 탈퇴 회원(닉네임 없음)은 이동하지 않는다.
    val route = when {
        // Expert detail takes precedence, so an expert with a nickname still opens the profile,
        // not the post list.
        detail != null -> ExpertsRoutes.profile(ref.id)
        ref.nickname != null -> CommunityRoutes.user(ref.id)
        else -> null
    }
    // The clip comes before clickable so the press ripple stays inside the rounded corners.
    // Padding comes after clickable, so the whole card, padding included, takes taps. Withdrawn
    // members get no click handler.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .then(if (route != null) Modifier.clickable { controller.navigate(route) } else Modifier)
            .padding(20.dp).testTag("authorCard"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            ExpertAvatar(name = name, photoUrl = detail?.photoUrl, size = 56.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(name, style = RecoversType.bodyBold, color = colors.textPrimary)
                    LevelBadge(ref.level, container.errorText.level(ref.level))
                }
                // An empty headline is skipped rather than leaving a blank caption line.
                detail?.headline?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, style = RecoversType.caption, color = colors.textSoft)
                }
            }
        }
        // 갈 수 있는 경우(전문가 프로필 / 작성자 글 보기)에만 진입 행을 둔다.
        if (route != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // This uses the same detail check as the route, so the label always matches where
                // the tap goes.
                Text(
                    text = stringResource(
                        if (detail != null) R.string.community_post_expertProfileOf
                        else R.string.community_post_authorPosts,
                        name,
                    ),
                    style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.brand, modifier = Modifier.weight(1f),
                )
                // The auto-mirrored arrow flips in right-to-left layouts. It has no description
                // because the text beside it carries the meaning.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = colors.brand)
            }
        }
    }
}
