package com.telsarel.recovers.feature.experts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.ExpertDetail
import com.telsarel.recovers.core.util.Introduction
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.designsystem.components.UnderlineTabs
import com.telsarel.recovers.feature.stories.ContentKind

@Composable
private fun Profile(controller: NavHostController, model: ExpertProfileViewModel, detail: ExpertDetail) {
    val colors = RecoversTheme.colors
    val tab by model.tab.collectAsStateWithLifecycle()
    // 1 回だけ帯ごとに分解して、判定と自己紹介タブで共有する。
    val sections = remember(detail.introductionHtml) { Introduction.sections(detail.introductionHtml) }
    // 自己紹介の中身がある時だけ"自己紹介"タブを出す。空白の専門家にはタブ自体が無い。
    val hasAbout = sections?.isNotEmpty() ?: detail.introductionHtml.isNotBlank()
    // Videos, Columns and Questions always stay in the tab row; About is dropped only when
    // hasAbout is false. If Introduction.sections returns null, a non-blank check on the raw HTML
    // decides instead.
    val tabs = ProfileTab.entries.filter { it != ProfileTab.About || hasAbout }
    Column(
        verticalArrangement = Arrangement.spacedBy(24.dp),
        modifier = Modifier.padding(vertical = 16.dp),
    ) {
        // The outer horizontal padding insets the card from the screen edges. The same 16 dp shape
        // is used for clip, border and background so their corners match. The final 20 dp padding
        // is inside the card.
        Column(
            modifier = Modifier
                .padding(horizontal = Dimens.screenPadding)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, colors.border, RoundedCornerShape(16.dp))
                .background(colors.surface)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                ExpertAvatar(
                    name = detail.displayName,
                    photoUrl = detail.photoUrl,
                    size = 80.dp,
                )
                // weight(1f) gives the text column all the width left after the 80 dp avatar and
                // the 16 dp gap.
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.experts_profile_badge),
                        color = colors.levelExpert,
                        style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold))
                    Text(detail.displayName, style = RecoversType.title, color = colors.textPrimary)
                    Text(detail.headline, style = RecoversType.body.copy(fontSize = 15.sp),
                        color = colors.textSoft,
                        modifier = Modifier.padding(top = 4.dp))
                    ExpertTags(detail.card, Modifier.padding(top = 10.dp))
                }
            }
            RowDivider()
            ExpertMotto(detail.motto, fontSizeSp = 15)
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // Each Stat has weight 1f, so the three cells each take a third of the row.
                Stat(stringResource(R.string.experts_profile_stats_videos), detail.videoCount, Modifier.weight(1f))
                Stat(stringResource(R.string.experts_profile_stats_columns), detail.columnCount, Modifier.weight(1f))
                Stat(stringResource(R.string.experts_profile_stats_questions), detail.questionCount, Modifier.weight(1f))
            }
            PrimaryButton(
                text = stringResource(R.string.experts_profile_ask),
                onClick = remember(model) { { model.setTab(ProfileTab.Questions) } },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // All four labels are resolved here in composable scope, so the label lambda below
            // only concatenates plain strings.
            val videosLabel = stringResource(R.string.experts_profile_tabs_videos)
            val columnsLabel = stringResource(R.string.experts_profile_tabs_columns)
            val questionsLabel = stringResource(R.string.experts_profile_tabs_questions)
            val aboutLabel = stringResource(R.string.experts_profile_tabs_about)
            UnderlineTabs(
                options = tabs,
                selected = tab,
                label = {t ->
                        when(t){
                            // The count follows the label after one space, e.g. videoCount 12
                            // gives "<videos label> 12". About is the only tab without a count.
                            ProfileTab.Videos -> "$videosLabel ${detail.videoCount}"
                            ProfileTab.Columns -> "$columnsLabel ${detail.columnCount}"
                            ProfileTab.Questions -> "$questionsLabel ${detail.questionCount}"
                            ProfileTab.About -> aboutLabel
                        }},
                onSelect = model::setTab,
            )
            Column(modifier = Modifier.padding(horizontal = Dimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // This when covers every ProfileTab, so a new entry needs a branch here and in the
                // label mapping above.
                when (tab) {
                    ProfileTab.Columns -> ExpertPosts(
                            controller = controller,
                            list = model.columns,
                            kind = ContentKind.Column,
                            label = stringResource(R.string.experts_profile_noColumns),
                        )
                    ProfileTab.Videos -> ExpertPosts(
                            controller = controller,
                            list = model.videos,
                            kind = ContentKind.Video,
                            label = stringResource(R.string.experts_profile_noVideos),
                        )

                    ProfileTab.Questions -> {
                        Text(stringResource(R.string.experts_profile_askHint),
                            color = colors.textSoft, style = RecoversType.caption)
                        // 投稿は指定しない(postId = null)。
                        ExpertQuestionsPanel(controller, detail.userId, detail.displayName, null)
                    }
                    // The raw HTML and the already parsed sections are both passed, so ExpertAbout
                    // does not split the HTML a second time.
                    ProfileTab.About -> ExpertAbout(detail.introductionHtml, sections)
                }
            }
        }
    }
}
