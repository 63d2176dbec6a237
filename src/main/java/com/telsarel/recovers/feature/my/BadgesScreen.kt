/*
 * Builds the screen where a signed-in member sees their current badge, applies for a higher one
 * and follows their past requests. BadgesScreen collects the view model's request list and hands
 * it to KindCard and RequestCard. KindCard shows one of four things for each badge: that it is
 * held, that a request is under review, an open form, or a start button. RequestForm serves both
 * new requests and edits of pending ones, and reports back through vm.send's done and failed
 * callbacks. Whether each form is open is local state, held per badge kind or per request id.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.Levelup
import com.telsarel.recovers.core.model.LevelupCategory
import com.telsarel.recovers.core.model.LevelupInput
import com.telsarel.recovers.core.model.LevelupLevel
import com.telsarel.recovers.core.model.LevelupStatus
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.NoteTone
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.ScrollingSubScreen
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.CountedTextArea
import com.telsarel.recovers.designsystem.components.FieldLabel
import com.telsarel.recovers.designsystem.components.SelectField
import com.telsarel.recovers.feature.shared.AttachmentField
import com.telsarel.recovers.feature.shared.ChosenFile
import com.telsarel.recovers.feature.shared.FileLink
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.LevelBadge
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.ScreenLead
import com.telsarel.recovers.designsystem.components.SectionHeading
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.appViewModel
import com.telsarel.recovers.feature.shared.MemberOnly

/**
 * Passed to the text area as maxChars and as the second argument of the count label, so the limit
 * and the count the member sees are the same number.
 */
private const val MAX_CONTENT = 2000

/**
 * Back navigation only pops the back stack; all member-dependent content sits inside MemberOnly.
 */
@Composable
fun BadgesScreen(nav: NavHostController) {
    ScrollingSubScreen(
        title = stringResource(R.string.badges_my_title),
        onBack = { nav.popBackStack() },
    ) {
        MemberOnly { me ->
            // Created inside MemberOnly, so the levelups are only fetched for a signed-in member.
            val vm = appViewModel("badges") { BadgesViewModel(it) }
            // Collected with lifecycle awareness, so the list is only observed while the screen's
            // lifecycle is at least started.
            val levelups by vm.levelups.collectAsStateWithLifecycle()
            ScreenLead(stringResource(R.string.badges_my_description))
            CurrentBadge(me.level)
            // An expert's own profile line sits with the expert badge.
            if (me.level == Level.Expert) ExpertMottoSection()
            Loadable(levelups, vm::load) { requests ->
                // The server keeps at most one request under review, whatever its level.
                val pending = requests.firstOrNull { it.status == LevelupStatus.Pending }
                // One card per LevelupLevel entry in declaration order, each given the same
                // pending request so a single review blocks every card.
                LevelupLevel.entries.forEach { kind -> KindCard(kind, me.level, pending, vm) }
                SectionHeading(stringResource(R.string.badges_my_historyTitle))
                // An empty list shows the empty state instead of history cards; the kind cards
                // above are shown either way.
                if (requests.isEmpty()) {
                    EmptyState(stringResource(R.string.badges_my_historyEmpty))
                } else {
                    requests.forEach { request -> RequestCard(request, vm) }
                }
            }
        }
    }
}

/** The member's current level: its badge with a line under it, or a line saying there is none. */
@Composable
private fun CurrentBadge(level: Level) {
    val c = RecoversTheme.colors
    SectionCard(title = stringResource(R.string.badges_my_currentTitle)) {
        // Normal is the only level treated as having no badge; every other level shows its badge,
        // named through badgeName.
        if (level == Level.Normal) {
            Text(stringResource(R.string.badges_my_currentNone), color = c.textMuted, style = RecoversType.caption)
        } else {
            LevelBadge(level, stringResource(badgeName(level)))
            Text(stringResource(R.string.badges_my_currentHas), color = c.textSoft, style = RecoversType.caption)
        }
    }
}

/**
 * One badge that can be applied for: what it is, then either that the member holds it, that another
 * request is under review, or the button that opens a new request form.
 */
@Composable
private fun KindCard(kind: LevelupLevel, current: Level, pending: Levelup?, vm: BadgesViewModel) {
    val c = RecoversTheme.colors
    val toast = rememberToast()
    // Resolved here during composition because the onDone lambda runs outside it, where
    // stringResource cannot be called.
    val submitted = stringResource(R.string.badges_form_submitted)
    // Keyed on the kind, so each card keeps its own open or closed form.
    var applying by remember(kind) { mutableStateOf(false) }
    // Only Expert gets the expert texts; any other LevelupLevel uses the experience texts and the
    // extra how-to line.
    val expert = kind == LevelupLevel.Expert
    SectionCard(title = stringResource(if (expert) R.string.badges_my_expertTitle else R.string.badges_my_experienceTitle)) {
        Text(
            stringResource(if (expert) R.string.badges_kinds_expert_what else R.string.badges_kinds_experience_what),
            color = c.textSoft,
            style = RecoversType.caption,
        )
        if (!expert) {
            Text(stringResource(R.string.badges_kinds_experience_how), color = c.textMuted, style = RecoversType.small)
        }
        when {
            // A level at or above this badge's holds it; the server refuses a request that is not
            // above the current level.
            current.ordinal >= kind.level.ordinal -> Note(
                stringResource(if (expert) R.string.badges_my_expertHeld else R.string.badges_my_experienceHeld),
                tone = NoteTone.Brand,
            )
            // A request for this badge under review is shown, with its edit link, in the history.
            pending?.level == kind -> Unit
            // A request for a different badge is under review, so no new request may be started on
            // this card either.
            pending != null -> Note(stringResource(R.string.badges_my_otherPending))
            // levelup is null, so the form starts empty and the send creates a new request; on
            // success the form closes and a toast confirms it.
            applying -> RequestForm(
                level = kind,
                levelup = null,
                model = vm,
                onDone = {
                    applying = false
                    toast(submitted)
                },
                onCancel = { applying = false },
            )
            else -> PrimaryButton(
                text = stringResource(if (expert) R.string.badges_kinds_expert_cta else R.string.badges_my_start),
                onClick = { applying = true },
            )
        }
    }
}

/**
 * One history entry: a read-only summary with a three-step progress bar, or the edit form while it
 * is being edited.
 */
@Composable
private fun RequestCard(request: Levelup, vm: BadgesViewModel) {
    // Keyed on the request id, so if a different request lands in this list position the edit
    // state starts closed again.
    var editing by remember(request.id) { mutableStateOf(false) }
    val c = RecoversTheme.colors
    val toast = rememberToast()
    val saved = stringResource(R.string.badges_form_saved)

    SectionCard {
        if (editing) {
            RequestForm(
                level = request.level,
                levelup = request,
                model = vm,
                onDone = {
                    editing = false
                    toast(saved)
                },
                onCancel = { editing = false },
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(badgeName(request.level.level)),
                    color = c.textPrimary,
                    style = RecoversType.bodyBold,
                    modifier = Modifier.weight(1f),
                )
                // Only a pending request can be edited; the form then gets the request itself, so
                // it starts with its values and the send edits it.
                if (request.status == LevelupStatus.Pending) {
                    Text(
                        stringResource(R.string.badges_request_edit),
                        color = c.brand,
                        style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
                        modifier = Modifier.clickable { editing = true },
                    )
                }
            }
            // Three equal-width steps: submitted, under review, and decided. For Pending the bars
            // are brand, faded brand and muted; for Approved all three are brand; for Rejected the
            // last is faded destructive.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Step(
                    stringResource(R.string.badges_request_steps_submitted),
                    stringResource(
                        R.string.badges_request_submittedAt,
                        KoreanDate.day(request.createdAt),
                    ),
                    c.brand,
                    Modifier.weight(1f),
                )
                // The review step carries a label only while pending; after a decision it has no
                // detail line and a full brand bar.
                Step(
                    stringResource(R.string.badges_request_steps_reviewing),
                    if (request.status == LevelupStatus.Pending) stringResource(R.string.badges_request_status_pending)
                    else null,
                    if (request.status == LevelupStatus.Pending) c.brand.copy(alpha = 0.4f) else c.brand,
                    Modifier.weight(1f),
                )
                // The title reads approved for both Approved and Pending, with a muted bar for
                // Pending, and the date line appears only once reviewedAt is set.
                Step(
                    stringResource(
                        if (request.status == LevelupStatus.Rejected) R.string.badges_request_steps_rejected
                        else R.string.badges_request_steps_approved
                    ),
                    request.reviewedAt?.let { stringResource(R.string.badges_request_reviewedAt, KoreanDate.day(it)) },
                    when (request.status) {
                        LevelupStatus.Approved -> c.brand
                        LevelupStatus.Rejected -> c.destructive.copy(alpha = 0.6f)
                        LevelupStatus.Pending -> c.muted
                    },
                    Modifier.weight(1f),
                )
            }
            Labeled(
                stringResource(R.string.badges_request_category),
                stringResource(categoryName(request.category)),
            )
            Labeled(stringResource(R.string.badges_request_content), request.content)
            // Copied to a local so the null check smart-casts for FileLink.
            val fileUrl = request.fileUrl
            if (fileUrl != null) {
                FileLink(stringResource(R.string.badges_request_evidenceOpen), fileUrl)
            } else {
                Labeled(
                    stringResource(R.string.badges_request_evidence),
                    stringResource(R.string.badges_request_evidenceNone),
                )
            }
            // The closing note appears only on pending requests, the same ones that show the edit
            // link.
            if (request.status == LevelupStatus.Pending) {
                Text(
                    stringResource(R.string.badges_request_pendingNote),
                    color = c.textMuted,
                    style = RecoversType.small,
                )
            }
        }
    }
}

/**
 * A thin colored bar whose color carries the step's state, with a bold title and an optional muted
 * detail line under it.
 */
@Composable
private fun Step(title: String, detail: String?, color: Color, modifier: Modifier) {
    val c = RecoversTheme.colors
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(color),
        )
        Text(title, color = c.textPrimary, style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold))
        if (detail != null) Text(detail, color = c.textMuted, style = RecoversType.small)
    }
}

/**
 * A muted small label stacked over its value, used for the category, the content and the evidence
 * of a request.
 */
@Composable
private fun Labeled(label: String, value: String) {
    val c = RecoversTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = c.textMuted, style = RecoversType.small)
        Text(value, color = c.textPrimary, style = RecoversType.caption)
    }
}

/**
 * Shared by new requests (levelup null) and edits of a pending one. The level decides which texts
 * are shown and whether evidence is required.
 */
@Composable
private fun RequestForm(
    level: LevelupLevel,
    levelup: Levelup?,
    model: BadgesViewModel,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    // Seeded from levelup only on first composition; remember has no keys, so a later change to
    // levelup does not reset the fields.
    var category by remember { mutableStateOf(levelup?.category) }
    var content by remember { mutableStateOf(levelup?.content ?: "") }
    // Starts empty even when editing; existing evidence is kept through levelup's fileId instead.
    var file by remember { mutableStateOf<ChosenFile?>(null) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A newly chosen file replaces the evidence already attached to the request.
    val attachment = file?.id ?: levelup?.fileId

    // Example: an Expert form with a category and text but neither a chosen file nor an earlier
    // fileId leaves submit disabled, while an Experience form with the same input enables it.
    // Whitespace-only content fails isNotBlank in both.
    val expert = level == LevelupLevel.Expert
    // Expert requests require evidence.
    val canSubmit = category != null &&
            content.isNotBlank() &&
            (!expert || attachment != null)

    // Returns early if no category is chosen, so cat is non-null for the input. sending disables
    // cancel and shows loading until done or failed resets it. The content is trimmed before
    // sending, and a failure's message lands in error for the note below.
    fun submit() {
        val cat = category ?: return
        sending = true
        error = null
        model.send(
            levelup,
            LevelupInput(level, cat, content.trim(), attachment),
            done = {
                sending = false
                onDone()
            },
            failed = {
                sending = false
                error = it
            },
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FieldLabel(stringResource(R.string.badges_form_category))
            // Pairs each category with its display name, in the same order as the enum entries.
            val options = LevelupCategory.entries.map { it to stringResource(categoryName(it)) }
            SelectField(
                items = options,
                selected = category,
                label = stringResource(R.string.badges_form_categoryPlaceholder),
                onSelect = { category = it },
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FieldLabel(
                stringResource(
                    if (expert) R.string.badges_form_content_expert
                    else R.string.badges_form_content_experience
                )
            )
            CountedTextArea(
                value = content,
                onValueChange = { content = it },
                maxChars = MAX_CONTENT,
                placeholder = stringResource(
                    if (expert) R.string.badges_form_contentPlaceholder_expert
                    else R.string.badges_form_contentPlaceholder_experience
                ),
                countLabel = stringResource(R.string.badges_form_count, content.length, MAX_CONTENT),
            )
        }

        AttachmentField(
            label = stringResource(
                if (expert) R.string.badges_form_evidence_expert
                else R.string.badges_form_evidence_experience
            ),
            hint = stringResource(R.string.badges_form_evidenceHint),
            file = file,
            onChange = { file = it },
        )
        // Shown only while editing a request that already has evidence and no new file is chosen,
        // to say the old evidence stays.
        if (file == null && levelup?.fileId != null) {
            Text(
                stringResource(R.string.badges_form_keepEvidence),
                color = RecoversTheme.colors.textMuted,
                style = RecoversType.small,
            )
        }

        // Set only by the failed callback, and cleared when the next submit starts.
        error?.let { Note(it, tone = NoteTone.Error) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryButton(
                text = stringResource(R.string.badges_form_cancel),
                onClick = onCancel,
                enabled = !sending,
                modifier = Modifier.weight(1f),
            )
            // The label is submit for a new request and save for an edit. Clicks are gated by
            // canSubmit, and the button shows loading while sending.
            PrimaryButton(
                text = stringResource(
                    if (levelup == null) R.string.badges_form_submit else R.string.badges_form_save
                ),
                onClick = ::submit,
                enabled = canSubmit,
                loading = sending,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Maps each Level to its display-name string resource; the when is exhaustive, so a new Level must
 * be added here.
 */
private fun badgeName(level: Level): Int = when (level) {
    Level.Normal -> R.string.badges_level_normal
    Level.Experience -> R.string.badges_level_experience
    Level.Expert -> R.string.badges_level_expert
}

/**
 * Maps each category to its name resource, used by both the form's options and the history cards.
 */
private fun categoryName(category: LevelupCategory): Int = when (category) {
    LevelupCategory.Alcohol -> R.string.badges_form_categories_alcohol
    LevelupCategory.Drug -> R.string.badges_form_categories_drug
    LevelupCategory.Gambling -> R.string.badges_form_categories_gambling
    LevelupCategory.Internet -> R.string.badges_form_categories_internet
    LevelupCategory.Sex -> R.string.badges_form_categories_sex
}
