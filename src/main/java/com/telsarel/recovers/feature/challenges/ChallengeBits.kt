/*
 * Shared Compose pieces for the challenges screens: a challenge card for lists, badges, a
 * meta-line formatter, a progress summary, and a strip summarising the member's joined challenges.
 * ChallengeCard builds its body from OriginBadge, ClosedBadge, IconText and challengePeriod, while
 * ProgressSummary lays out three private Stat columns above either per-day dots or a bar.
 * MyChallengesStrip first checks the session, then gets a keyed view model, collects its UiState
 * and turns loaded data into one line via myChallengesSummary. All visible text comes from string
 * resources, and dates go through KoreanDate.
 */
package com.telsarel.recovers.feature.challenges

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.Challenge
import com.telsarel.recovers.core.model.ChallengeProgress
import com.telsarel.recovers.core.model.ChallengeStatus
import com.telsarel.recovers.core.model.MyChallenge
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.Thumbnail
import com.telsarel.recovers.di.LocalAppContainer

/** The length and when it starts, joined for a single meta line. */
@Composable
fun challengePeriod(durationDays: Int, startsOn: String?): String {
    // stringResource only works inside composition, so this formatter has to be called from a
    // composable even though it returns a plain String.
    val days = stringResource(R.string.challenges_days, durationDays)
    val date = startsOn?.let { KoreanDate.monthDay(it) }
    // The join-based wording is used both when startsOn is null and when KoreanDate.monthDay
    // yields null for it. The result is always the days text, a middle dot, then the start text.
    val start = if (date == null) {
        stringResource(R.string.challenges_startsOnJoin)
    } else {
        stringResource(R.string.challenges_startsOn, date)
    }
    return days + " · " + start
}

/** Whether a challenge is operator-run or started by a member. */
@Composable
fun OriginBadge(official: Boolean) {
    val colors = RecoversTheme.colors
    // Official challenges get the filled brand colours; member-run ones get the same muted pair
    // used by ClosedBadge.
    if (official) {
        Pill(stringResource(R.string.challenges_official), colors.brand, colors.onBrand)
    } else {
        Pill(stringResource(R.string.challenges_byMember), colors.muted, colors.textSoft)
    }
}

/**
 * Used by ChallengeCard only when the challenge status is Closed, sitting beside the origin badge.
 */
@Composable
fun ClosedBadge() {
    val colors = RecoversTheme.colors
    Pill(stringResource(R.string.challenges_closed), colors.muted, colors.textSoft)
}

/**
 * The icon has no content description, so screen readers read only the text, which is cut to one
 * line with an ellipsis.
 */
@Composable
fun IconText(icon: ImageVector, text: String) {
    val colors = RecoversTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.textMuted)
        Text(text, style = RecoversType.small, color = colors.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A flat card: the cover (if any), the badges, the title, the summary, the length/start, and the head count.
 */
@Composable
fun ChallengeCard(challenge: Challenge, onOpen: () -> Unit) {
    val colors = RecoversTheme.colors
    // Clip comes before border, background and clickable so the fill and the press ripple follow
    // the rounded corner. The test tag lets UI tests find each card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.corner))
            .border(1.dp, colors.border, RoundedCornerShape(Dimens.corner))
            .background(colors.surface)
            .clickable(onClick = onOpen)
            .testTag("challengeCard"),
    ) {
        // The cover row exists only when coverUrl is non-null. At a 2.4 ratio a 360dp-wide card
        // gets a 150dp-tall image.
        challenge.coverUrl?.let {
            // The wide crop announces nothing itself — the title below carries the card's label.
            Thumbnail(it, Modifier.fillMaxWidth().aspectRatio(2.4f).clearAndSetSemantics { })
        }
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The badges go up top rather than over the cover.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                OriginBadge(challenge.official)
                if (challenge.status == ChallengeStatus.Closed) {
                    ClosedBadge()
                }
            }
            Text(
                challenge.title,
                style = RecoversType.bodyBold,
                color = colors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty summary is skipped entirely, so it adds no blank line or extra 8dp gap.
            if (challenge.summary.isNotEmpty()) {
                Text(
                    challenge.summary,
                    style = RecoversType.caption,
                    color = colors.textSoft,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // FlowRow moves the member count under the period when both don't fit on one line,
            // with 2dp between the lines.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                IconText(Icons.Filled.DateRange, challengePeriod(challenge.durationDays, challenge.startsOn))
                IconText(Icons.Filled.Person, stringResource(R.string.challenges_members, challenge.memberCount))
            }
        }
    }
}

/**
 * A participation's progress: the day stats, and the done days as dots. The dots come from the recorded
 * dates, so a missed day stays missed.
 */
@Composable
fun ProgressSummary(progress: ChallengeProgress, durationDays: Int) {
    val colors = RecoversTheme.colors
    // Built once and used as the accessibility label for whichever view follows, the dots or the
    // bar, so both announce the same done-of-total text.
    val dayDots = stringResource(R.string.challenges_progress_dots, progress.daysDone, durationDays)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each Stat takes weight 1f, giving three equal-width columns.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Stat(
                stringResource(R.string.challenges_progress_day),
                when {
                    // A dayIndex below 1 means the run hasn't begun. Otherwise the index is
                    // clamped, so day 40 of a 30-day challenge shows as day 30 of 30.
                    progress.dayIndex < 1 -> stringResource(R.string.challenges_progress_before)
                    else -> stringResource(R.string.challenges_progress_dayOf, progress.dayIndex.coerceAtMost(durationDays), durationDays)
                },
                Modifier.weight(1f),
            )
            Stat(
                stringResource(R.string.challenges_progress_done),
                stringResource(R.string.challenges_days, progress.daysDone),
                Modifier.weight(1f),
            )
            Stat(
                stringResource(R.string.challenges_progress_streak),
                stringResource(R.string.challenges_days, progress.streak),
                Modifier.weight(1f),
            )
        }

        // Up to 35 days, one dot per day; longer runs get a bar instead.
        if (durationDays <= 35) {
            // clearAndSetSemantics drops the individual dots from the accessibility tree and
            // replaces them with the single dayDots label.
            FlowRow(
                modifier = Modifier.clearAndSetSemantics { contentDescription = dayDots },
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Day 1 maps to startedOn plus 0 days, so day 3 is startedOn plus 2. A
                // durationDays of 0 or less gives an empty range and no dots.
                for (day in 1..durationDays) {
                    val date = KoreanDate.addDays(progress.startedOn, (day - 1).toLong())
                    val done = date in progress.doneDates
                    val isToday = day == progress.dayIndex
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    // Done is checked before today, so a finished today shows
                                    // brand fill plus the today border, and an unfinished today
                                    // shows the soft fill with the border.
                                    done -> colors.brand
                                    isToday -> colors.brandSoft
                                    else -> colors.muted
                                },
                            )
                            .then(if (isToday) Modifier.border(1.5.dp, colors.brand, CircleShape) else Modifier),
                    )
                }
            }
        } else {
            // Only reached when durationDays is above 35, so the division never sees zero. For
            // example, 20 done of 60 fills one third of the bar. Plain semantics adds the label
            // without clearing the indicator's own progress semantics.
            LinearProgressIndicator(
                progress = { progress.daysDone.toFloat() / durationDays.toFloat() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .semantics { contentDescription = dayDots },
                color = colors.brand,
                trackColor = colors.muted,
            )
        }

        when {
            // Branch order matters: completed wins over finished, and finished wins over
            // not-started. When none applies, no footer line is drawn.
            progress.completed -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.hope)
                Text(
                    stringResource(R.string.challenges_progress_completed),
                    style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.hope,
                )
            }
            progress.finished -> Text(
                stringResource(R.string.challenges_progress_finished),
                style = RecoversType.caption,
                color = colors.textSoft,
            )
            // If the start date can't be formatted, monthDay gives null and no not-started line is
            // shown.
            progress.dayIndex < 1 -> KoreanDate.monthDay(progress.startedOn)?.let { startDate ->
                Text(
                    stringResource(R.string.challenges_progress_notStarted, startDate),
                    style = RecoversType.caption,
                    color = colors.textSoft,
                )
            }
        }
    }
}

/** One number and what it counts. */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    val colors = RecoversTheme.colors
    // The label and value read as one fact; one focus stop announces both.
    Column(modifier = modifier.semantics(mergeDescendants = true) {}) {
        Text(label, style = RecoversType.small, color = colors.textMuted)
        // The value uses the larger heading style under the small muted label.
        Text(value, style = RecoversType.heading, color = colors.textPrimary)
    }
}

/** A one-line summary of your participations and how many still wait for today's record. */
@Composable
fun myChallengesSummary(items: List<MyChallenge>): String {
    // An empty list returns the none text before any counting happens.
    if (items.isEmpty()) return stringResource(R.string.challenges_mine_none)
    // A participation counts as waiting only if today has no record and recordsToday says this
    // challenge takes one today. With three items where one is done, one isn't due and one is
    // pending, behind is 1 and the waiting text gets 3 and 1.
    val behind = items.count { !it.progress.todayDone && it.progress.recordsToday(it.challenge.durationDays) }

    return if (behind == 0) {
        stringResource(R.string.challenges_mine_allDone, items.size)
    } else {
        stringResource(R.string.challenges_mine_waiting, items.size, behind)
    }
}

/**
 * A tappable row pointing to the challenges you've joined. Renders nothing when signed out or while loading.
 */
@Composable
fun MyChallengesStrip(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    val container = LocalAppContainer.current
    // Returning here means signed-out members never create or load the view model from this
    // composable. Reading the session state subscribes to it, so signing in recomposes this strip
    // and it appears.
    if (container.session.state.collectAsStateWithLifecycle().value !is Session.SignedIn) return

    // The fixed key returns the same instance from the current ViewModelStoreOwner across
    // recompositions. The factory, which captures container, runs only when that instance is first
    // created.
    val model: MyChallengesViewModel = viewModel(
        key = "my-challenges",
        factory = viewModelFactory { initializer { MyChallengesViewModel(container) } },
    )
    val state by model.state.collectAsStateWithLifecycle()
    val colors = RecoversTheme.colors

    // Loading draws nothing, Error offers model::load as the retry action, and only Data draws the
    // tappable row.
    when (val s = state) {
        is UiState.Loading -> Unit
        is UiState.Error -> ErrorRetry(s.message, model::load, modifier)
        is UiState.Data -> Row(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Dimens.corner))
                .background(colors.brandSoft.copy(alpha = 0.5f))
                .clickable(onClick = onOpen)
                .padding(14.dp)
                .testTag("myChallengesStrip"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Decorative like the trailing arrow; the title and summary texts carry what is read
            // aloud.
            Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.brand)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.challenges_mine_title),
                    style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.textPrimary,
                )
                // Padding is applied after clickable in the row's modifier, so the whole padded
                // area responds to taps.
                Text(myChallengesSummary(s.value), style = RecoversType.small, color = colors.textSoft)
            }
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = colors.textMuted,
            )
        }
    }
}
