/*
 * Renders the result of a finished test. TestResultScreen gets a TestResultViewModel for the given
 * id and collects its result state. It passes that state to Loadable, which hands the loaded view
 * to TestResultContent. Result lays out the score card, group bars, HTML description, disclaimer,
 * a note for signed-out users, the retake and share buttons, and the recommendation cards. Missing
 * is the not-found card. recommendationRoute and RecommendationCard split boards the same way
 * (Content, Column, everything else), so a card's label and its destination stay in step.
 */
package com.telsarel.recovers.feature.tests

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.TestResult
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.designsystem.components.ThemeStripe
import com.telsarel.recovers.designsystem.components.Thumbnail
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.CommunityRoutes
import com.telsarel.recovers.feature.boards.StoriesRoutes

/** Shows a test result: status band, score, group scores and recommendations. */
@Composable
fun TestResultScreen(nav: NavHostController, id: String) {
  val container = LocalAppContainer.current
  // The key includes the id, so each result id gets its own ViewModel in the owner's store.
  // Without the key, opening a second result under the same owner would reuse the first id's
  // ViewModel and show the wrong result. The factory captures container and id from this
  // composition.
  val vm: TestResultViewModel =
    viewModel(
      key = "test-result-$id",
      factory = viewModelFactory { initializer { TestResultViewModel(container, id) } },
    )
  // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
  // backgrounded screen does no state work.
  val state by vm.result.collectAsStateWithLifecycle()
  ScrollingSubScreen(title = stringResource(R.string.tests_result_title), onBack = { nav.popBackStack() }) {
    // Loading, error and retry display are left to Loadable. Retry goes through
    // TestResultLoadReference wrapping this same vm.
    Loadable(state, onRetry = TestResultLoadReference(vm)) { view ->
      TestResultContent(nav)(view)
    }
  }
}

@Composable
internal fun Missing(onToTests: () -> Unit) {
  val scheme = RecoversTheme.colors
  SectionCard {
    Column(
      modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(stringResource(R.string.tests_result_notFound), style = RecoversType.heading, color = scheme.textPrimary)
      Text(
        stringResource(R.string.tests_result_notFoundBody),
        style = RecoversType.caption,
        color = scheme.textMuted,
        textAlign = TextAlign.Center,
      )
      PrimaryButton(text = stringResource(R.string.tests_result_toTests), onClick = onToTests)
    }
  }
}

@Composable
internal fun Result(
  controller: NavHostController,
  result: TestResult,
) {
  val container = LocalAppContainer.current
  // Session state is collected here so the signed-out note appears or disappears as soon as the
  // user signs in or out, without reloading the result.
  val auth by container.session.state.collectAsStateWithLifecycle()
  val scheme = RecoversTheme.colors
  val context = LocalContext.current

  // stringResource is composable and cannot be called inside the onClick lambda, so the text is
  // resolved here. It serves as both the share button label and the chooser title.
  val shareSubject = stringResource(R.string.tests_result_share)

  // padded = false lets the theme stripe run edge to edge. The inner Column supplies its own
  // start, end and bottom padding, and none on top, so the stripe sits flush at the card's top.
  SectionCard(padded = false) {
    // Colored title bar.
    ThemeStripe(result.test.themeColor, 6)
    Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
      Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(result.test.title, style = RecoversType.caption, color = scheme.textSoft)
        Text(
          stringResource(R.string.tests_result_takenAt, KoreanDate.day(result.createdAt)),
          style = RecoversType.small,
          color = scheme.textMuted,
        )
      }
      Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Bottom) {
        // weight(1f, fill = false) lets a long status wrap or shrink so the total-score column
        // keeps its width. With fill = false, a short status does not stretch to take the spare
        // space.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f, fill = false)) {
          Text(stringResource(R.string.tests_result_status), style = RecoversType.caption, color = scheme.textMuted)
          // The status band.
          Text(
            result.band.status,
            style = RecoversType.title.copy(fontSize = 28.sp, lineHeight = 36.sp),
            color = scheme.brandStrong,
            modifier = Modifier.testTag("testResultStatus"),
          )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
          Text(stringResource(R.string.tests_result_totalScore), style = RecoversType.caption, color = scheme.textMuted)
          Text(
            stringResource(R.string.tests_result_points, result.totalScore),
            style = RecoversType.title.copy(fontSize = 28.sp, lineHeight = 36.sp),
            color = scheme.textPrimary,
          )
        }
      }
      // Need 1 / Need 2.
      if (result.band.need1.isNotEmpty()) {
        // Empty need texts are skipped because an empty Text would still take a slot in the
        // spacedBy(16.dp) column and leave a blank gap.
        Text(
          result.band.need1,
          style = RecoversType.bodyBold.copy(fontSize = 17.sp, lineHeight = 26.sp),
          color = scheme.textPrimary,
        )
      }
      if (result.band.need2.isNotEmpty()) {
        Text(result.band.need2, style = RecoversType.body, color = scheme.textSoft)
      }
    }
  }

  // Per-group progress bars, only when there are group scores.
  if (result.groupScores.isNotEmpty()) {
    SectionCard {
      Text(stringResource(R.string.tests_result_groups), style = RecoversType.heading, color = scheme.textPrimary)
      // For each group, the name takes the remaining row width through weight(1f) and the "score
      // of max" text sits at the right edge. The bar below it is built from the same two numbers.
      for (g in result.groupScores) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          Row {
            Text(
              g.name,
              style = RecoversType.caption.copy(fontWeight = FontWeight.Medium),
              color = scheme.textPrimary,
              modifier = Modifier.weight(1f),
            )
            Text(
              stringResource(R.string.tests_result_groupScore, g.score, g.maxScore),
              style = RecoversType.caption,
              color = scheme.textSoft,
            )
          }
          // The bar's fill comes from AnswerSheet.scoreShare(score, maxScore) and is drawn at
          // height 10.
          ProgressBar(AnswerSheet.scoreShare(g.score, g.maxScore), 10)
        }
      }
    }
  }

  // Detailed description (HTML).
  if (result.band.contentHtml.isNotEmpty()) {
    SectionCard {
      // The HTML description is rendered only when it is non-empty, so bands without a description
      // show no empty card.
      HtmlView(html = result.band.contentHtml, apiBase = container.apiBase)
    }
  }

  // Disclaimer.
  Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
    modifier =
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(scheme.muted)
        .padding(horizontal = 14.dp, vertical = 10.dp),
  ) {
    // The null content description marks the icon as decorative. The 2.dp top padding lines it up
    // with the caption's first line, since the row aligns its children to the top.
    Icon(Icons.Filled.Info, null, tint = scheme.textSoft, modifier = Modifier.padding(top = 2.dp).size(16.dp))
    Text(stringResource(R.string.tests_result_disclaimer), style = RecoversType.caption, color = scheme.textSoft)
  }

  // The note is shown only for Session.SignedOut. Any other session state shows nothing here.
  if (auth is Session.SignedOut) {
    Text(
      stringResource(R.string.tests_result_visitorNote),
      style = RecoversType.caption,
      color = scheme.brandStrong,
      modifier =
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(8.dp))
          .background(scheme.brandSoft)
          .border(1.dp, scheme.brand.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
          .padding(horizontal = 14.dp, vertical = 10.dp),
    )
  }

  // Retake pushes the detail route of the same test onto the back stack, so back returns to this
  // result.
  SecondaryButton(
    text = stringResource(R.string.tests_result_retake),
    onClick = { controller.navigate(TestsRoutes.detail(result.test.id)) },
  )
  SecondaryButton(
    text = shareSubject,
    onClick = {
      val send =
        Intent(Intent.ACTION_SEND).apply {
          // The share payload is a web link to the test, not to this result. For example, test id
          // "t1" gives "<webBase>/content/tests/t1". The link is wrapped in a chooser so the user
          // picks the target app each time.
          type = "text/plain"
          putExtra(Intent.EXTRA_TEXT, "${container.webBase}/content/tests/${result.test.id}")
        }
      context.startActivity(Intent.createChooser(send, shareSubject))
    },
  )

  // Recommended posts.
  if (result.recommendations.isNotEmpty()) {
    Text(
      stringResource(R.string.tests_result_recommendations),
      style = RecoversType.heading,
      color = scheme.textPrimary,
      modifier = Modifier.padding(top = 8.dp),
    )
    // Each card navigates to the route chosen by recommendationRoute for that post.
    for (post in result.recommendations) {
      RecommendationCard(post = post, onClick = { controller.navigate(recommendationRoute(post)) })
    }
  }
}

/** Routes a recommendation by its board and id. */
fun recommendationRoute(post: BoardSummary): String =
  when (post.board) {
    // Content posts open the video route and Column posts open the column route. Every other board
    // code falls through to the community post route.
    BoardCode.Content -> StoriesRoutes.video(post.id)
    BoardCode.Column -> StoriesRoutes.column(post.id)
    else -> CommunityRoutes.post(post.id)
  }

@Composable
private fun RecommendationCard(
  post: BoardSummary,
  onClick: () -> Unit,
) {
  val scheme = RecoversTheme.colors
  // This label mapping mirrors recommendationRoute's branches. Changing one without the other
  // would make a card's label disagree with where it navigates.
  val kind =
    when (post.board) {
      BoardCode.Content -> R.string.tests_result_kind_video
      BoardCode.Column -> R.string.tests_result_kind_column
      else -> R.string.tests_result_kind_post
    }
  // The clickable modifier sits on the card itself, so the whole card is the tap target. padded =
  // false lets the inner Row set its own 12.dp padding.
  SectionCard(modifier = Modifier.clickable(onClick = onClick).testTag("recommendation"), padded = false) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(12.dp)) {
      // The thumbnail is a 96.dp square: the width is fixed and aspectRatio(1f) makes the height
      // match. It is clipped to 8.dp corners, and PlayArrow is passed as its vector.
      Thumbnail(
        media = post.thumbnailUrl,
        vector = Icons.Filled.PlayArrow,
        modifier = Modifier.width(96.dp).aspectRatio(1f).clip(RoundedCornerShape(8.dp)),
      )
      Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
        Text(stringResource(kind), style = RecoversType.small.copy(fontWeight = FontWeight.Medium), color = scheme.brand)
        // Titles are capped at two lines with an ellipsis so cards stay about the same height.
        Text(post.title, style = RecoversType.bodyBold, color = scheme.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (post.hashtags.isNotEmpty()) {
          Text(
            post.hashtags.joinToString(" ") { "#$it" },
            style = RecoversType.small,
            color = scheme.textMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
    }
  }
}
