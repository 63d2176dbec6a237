/*
 * Builds the screen where a member creates a new challenge or edits an existing one, depending on
 * whether editId is null. ChallengeFormScreen creates a ChallengeFormViewModel inside MemberOnly
 * and chooses between a loading box, an error with retry, or the form, based on vm.editing. Form
 * reads the view model's flows (form, problems, formError, saving, uploading) and writes back only
 * through vm.edit, vm.uploadCover and vm.submit. Each input is wrapped in Field, which shows a
 * label, the input and an optional error. Successful saves arrive on vm.saved, and the screen
 * turns them into navigation.
 */
package com.telsarel.recovers.feature.challenges

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.ChallengeDetail
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ChoiceButtons
import com.telsarel.recovers.designsystem.components.ChoiceChips
import com.telsarel.recovers.designsystem.components.CountedTextArea
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.InputField
import com.telsarel.recovers.designsystem.components.LoadingBox
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.NoteTone
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.RemoteImage
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.ChallengeRoutes
import com.telsarel.recovers.feature.boards.rememberImageUpload
import com.telsarel.recovers.feature.shared.MemberOnly
import java.time.LocalDate

/** 챌린지 신설 / 수정 폼. */
@Composable
fun ChallengeFormScreen(nav: NavHostController, editId: String?) {
  Column(Modifier.fillMaxSize().testTag("challengeForm")) {
    // The title depends only on editId: null shows the new-challenge title, and any id shows the
    // edit title.
    TopBar(
        stringResource(
            if (editId == null) R.string.challenges_form_newTitle
            else R.string.challenges_form_editTitle),
        onBack = { nav.popBackStack() })
    MemberOnly { _ ->
      val container = LocalAppContainer.current
      // The key includes editId, so the new form and each edited challenge get their own view
      // model instance. For example, editId "abc" gives "challenge-form-abc", and a new form gives
      // "challenge-form-null".
      val vm: ChallengeFormViewModel =
          viewModel(
              key = "challenge-form-$editId",
              factory =
                  viewModelFactory { initializer { ChallengeFormViewModel(container, editId) } })
      val editing by vm.editing.collectAsStateWithLifecycle()
      val toast = rememberToast()
      // Both messages are resolved here during composition because stringResource is composable
      // and cannot be called inside the coroutine below.
      val created = stringResource(R.string.challenges_form_created)
      val updated = stringResource(R.string.challenges_form_updated)
      // Keyed on Unit, so saves are collected once for as long as this scope stays composed. An
      // edit goes back to the detail, flagged to reload; a new challenge replaces the form with its
      // detail, so the form is not left on the back stack behind the detail.
      LaunchedEffect(Unit) {
        vm.saved.collect {
          if (editId != null) {
            toast(updated)
            // The flag goes on the previous entry's savedStateHandle before popping, so that
            // screen can read it once it is back on top. If there is no previous entry, the safe
            // calls skip the set and the pop still runs.
            nav.previousBackStackEntry?.savedStateHandle?.set(CHALLENGE_CHANGED, true)
            nav.popBackStack()
          } else {
            toast(created)
            // The id of the saved challenge comes from the emitted value. popUpTo NEW with
            // inclusive also removes the form route itself.
            nav.navigate(ChallengeRoutes.detail(it.id)) { popUpTo(ChallengeRoutes.NEW) { inclusive = true } }
          }
        }
      }
      // Data may carry a null ChallengeDetail, and Form treats null as creating a new challenge.
      // Any non-null value is treated as editing.
      when (val s = editing) {
        UiState.Loading -> LoadingBox()
        is UiState.Error -> ErrorRetry(s.message, vm::load)
        is UiState.Data -> Form(vm, s.value)
      }
    }
  }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Form(vm: ChallengeFormViewModel, editing: ChallengeDetail?) {
  val container = LocalAppContainer.current
  val colors = RecoversTheme.colors
  val context = LocalContext.current
  // The State object is kept alongside the delegated value so it can be passed whole to
  // ChallengeFormEditorContent instead of a snapshot of the form.
  val formState = vm.form.collectAsStateWithLifecycle()
  val form by formState
  val problems by vm.problems.collectAsStateWithLifecycle()
  val formError by vm.formError.collectAsStateWithLifecycle()
  val saving by vm.saving.collectAsStateWithLifecycle()
  // As with formState, the State itself goes to ChallengeFormCoverUploadRow, while the plain value
  // disables the cover tap and the submit button.
  val uploadingState = vm.uploading.collectAsStateWithLifecycle()
  val uploading by uploadingState
  val upload = rememberImageUpload()
  // This localized message is passed to vm.submit as the text to use when the title is missing.
  val titleRequired = stringResource(R.string.challenges_form_titleRequired)
  val customLabel = stringResource(R.string.challenges_form_customDuration)

  Column(
      Modifier.fillMaxSize()
          .verticalScroll(rememberScrollState())
          .padding(Dimens.screenPadding),
      verticalArrangement = Arrangement.spacedBy(22.dp)) {
        if (editing == null) {
          Note(stringResource(R.string.challenges_form_lead))
        }
        // problems is looked up by field name ("title", "summary", "durationDays", "startsOn",
        // "bodyHtml", "coverFileId"). A missing key yields null, and no error line is shown.
        Field(stringResource(R.string.challenges_form_title), error = problems["title"]) {
          InputField(
              form.title,
              { v -> vm.edit { copy(title = v.take(TITLE_MAX)) } },
              placeholder = stringResource(R.string.challenges_form_titlePlaceholder))
        }
        Field(stringResource(R.string.challenges_form_summary), error = problems["summary"]) {
          // The summary is stored as typed here; SUMMARY_MAX is handed to CountedTextArea, and the
          // label reads, for example, "12 / 300".
          CountedTextArea(
              form.summary,
              { v -> vm.edit { copy(summary = v) } },
              SUMMARY_MAX,
              placeholder = stringResource(R.string.challenges_form_summaryPlaceholder),
              countLabel = "${form.summary.length} / $SUMMARY_MAX",
              minLines = 2)
        }
        // Duration and start mode can only be chosen when creating a challenge. When editing, only
        // the read-only period below is shown.
        if (editing == null) {
          Field(stringResource(R.string.challenges_form_duration), error = problems["durationDays"]) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                  ChoiceChips(
                      vm.durationOptions.map {
                        // The CUSTOM_DURATION sentinel gets the custom label, and every other
                        // option is shown as its day count, so 30 becomes "30일".
                        it to if (it == ChallengeFormViewModel.CUSTOM_DURATION) customLabel else "${it}일"
                      },
                      if (form.customDuration) ChallengeFormViewModel.CUSTOM_DURATION else form.duration,
                      { v ->
                        vm.edit {
                          copy(
                              duration = if (v == ChallengeFormViewModel.CUSTOM_DURATION) 7 else v,
                              customDuration = v == ChallengeFormViewModel.CUSTOM_DURATION)
                        }
                      })
                }
            if (form.customDuration) {
              // Input keeps only digits, takes the first three, and clamps to 1..365. For example,
              // "4a00" becomes 400 and then 365, and "0" becomes 1. Non-numeric or empty input
              // skips the edit, so the field shows the previous number again.
              InputField(
                  form.duration.toString(),
                  { v ->
                    v.filter(Char::isDigit).take(3).toIntOrNull()?.let { days ->
                      vm.edit { copy(duration = days.coerceIn(1, 365)) }
                    }
                  },
                  placeholder = customLabel,
                  keyboardType = KeyboardType.Number)
            }
          }
          Field(stringResource(R.string.challenges_form_start), error = problems["startsOn"]) {
            ChoiceButtons(
                listOf(
                    ChallengeFormViewModel.Start.OnJoin to
                        stringResource(R.string.challenges_form_startOnJoin),
                    ChallengeFormViewModel.Start.Together to
                        stringResource(R.string.challenges_form_startTogether)),
                form.start,
                { s -> vm.edit { copy(start = s) } })
            Text(
                stringResource(
                    if (form.start == ChallengeFormViewModel.Start.OnJoin)
                        R.string.challenges_form_startOnJoinHint
                    else R.string.challenges_form_startTogetherHint),
                style = RecoversType.small,
                color = colors.textMuted)
            if (form.start == ChallengeFormViewModel.Start.Together) {
              // Only the Together mode shows a start-day button, and tapping it opens a date
              // picker.
              Surface(
                  onClick = {
                    val current = LocalDate.parse(form.startDay)
                    val dialog =
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                              vm.edit {
                                // DatePickerDialog months are zero-based, hence the +1 here and
                                // the -1 when seeding the dialog below. For example, month 2 is
                                // stored as March.
                                copy(startDay = LocalDate.of(year, month + 1, day).toString())
                              }
                            },
                            current.year,
                            current.monthValue - 1,
                            current.dayOfMonth)
                    // 오늘부터 60일 뒤까지만 고를 수 있다.
                    val today = LocalDate.parse(KoreanDate.today())
                    val dayMs = 86_400_000L
                    dialog.datePicker.minDate = today.toEpochDay() * dayMs
                    dialog.datePicker.maxDate = today.plusDays(60).toEpochDay() * dayMs
                    dialog.show()
                  },
                  shape = RoundedCornerShape(10.dp),
                  color = colors.background,
                  border = BorderStroke(1.dp, colors.border)) {
                    Text(
                        form.startDay,
                        Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        style = RecoversType.caption,
                        color = colors.textPrimary)
                  }
            }
          }
        } else {
          // The period is formatted from the loaded challenge's durationDays and startsOn. It is
          // read-only and never has an error.
          Field(stringResource(R.string.challenges_form_period), error = null) {
            Text(
                challengePeriod(editing.durationDays, editing.startsOn),
                style = RecoversType.caption,
                color = colors.textSoft)
          }
        }
        // Inline editor images upload through vm.bodyImage and do not touch vm.uploading, so
        // they do not disable the submit button.
        Field(stringResource(R.string.challenges_form_body), error = problems["bodyHtml"]) {
          // The call returns a composable, which is invoked immediately in place.
          ChallengeFormEditorContent(container, vm, upload, colors, formState)()
        }
        Field(
            stringResource(R.string.challenges_form_cover) + " " +
                stringResource(R.string.community_form_optional),
            error = problems["coverFileId"]) {
              val cover = form.cover
              // With no cover, the upload surface is shown and is disabled while vm.uploading is
              // true.
              if (cover == null) {
                Surface(
                    onClick = { vm.uploadCover(upload) },
                    enabled = !uploading,
                    shape = RoundedCornerShape(Dimens.corner),
                    color = colors.background,
                    border = BorderStroke(1.dp, colors.border)) {
                      Box(
                          Modifier.fillMaxWidth().padding(20.dp),
                          contentAlignment = Alignment.Center) {
                            ChallengeFormCoverUploadRow(colors, uploadingState)()
                          }
                    }
              } else {
                Box(
                    Modifier.fillMaxWidth()
                        .height(140.dp)
                        .clip(RoundedCornerShape(Dimens.corner))) {
                      // The stored cover value is turned into a displayable address by
                      // container.api.mediaUrl.
                      RemoteImage(container.api.mediaUrl(cover), Modifier.fillMaxSize())
                      IconButton(
                          onClick = { vm.edit { copy(cover = null) } },
                          modifier =
                              Modifier.align(Alignment.TopEnd)
                                  .padding(4.dp)
                                  .size(32.dp)
                                  .clip(CircleShape)
                                  .background(colors.background.copy(alpha = 0.9f))) {
                            coverRemoveIcon()
                          }
                    }
              }
            }
        // Errors that belong to the whole form, not to a single field, appear above the submit
        // button.
        formError?.let { Note(it, tone = NoteTone.Error) }
        // The button stays disabled during a cover upload and shows its loading state while saving
        // is true. The label switches between submit and save based on editing.
        PrimaryButton(
            stringResource(
                if (editing == null) R.string.challenges_form_submit
                else R.string.challenges_form_save),
            { vm.submit(titleRequired) },
            modifier = Modifier.testTag("challengeFormSubmit"),
            enabled = !uploading,
            loading = saving)
      }
}

@Composable
private fun Field(label: String, error: String?, content: @Composable () -> Unit) {
  val colors = RecoversTheme.colors
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(label, style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
        color = colors.textPrimary)
    content()
    error?.let {
      Text(it, style = RecoversType.small, color = colors.destructive)
    }
  }
}

/**
 * SUMMARY_MAX is only passed to the text area and its counter, while TITLE_MAX is enforced
 * directly by take in the title handler.
 */
private const val SUMMARY_MAX = 300
private const val TITLE_MAX = 80
