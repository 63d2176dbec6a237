package com.telsarel.recovers.feature.challenges

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.CHALLENGE_DURATIONS
import com.telsarel.recovers.core.model.ChallengeDetail
import com.telsarel.recovers.core.model.ChallengeInput
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.boards.ImageUpload
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * Shared by create and edit.
 *
 * The form's `cover` holds either the loaded cover URL or a `/files/{id}` path;
 * [submit] sends a `coverFileId` only for a `/files/` path.
 */
class ChallengeFormViewModel(
  private val container: AppContainer,
  private val editId: String?,
) : ViewModel() {

  data class Form(
    val title: String = "",
    val summary: String = "",
    val bodyHtml: String = "",
    /** The loaded cover URL, or a `/files/{id}` path after upload. */
    val cover: String? = null,
    /** Length in days. */
    val duration: Int = 30,
    /** True when [duration] is a custom count rather than a preset. */
    val customDuration: Boolean = false,
    /** Only used at creation; an edit keeps the saved start. */
    val start: Start = Start.OnJoin,
    /** Sent only when [start] is [Start.Together]. */
    val startDay: String = KoreanDate.today(),
  )

  enum class Start { OnJoin, Together }

  /**
   * Data(null) marks creating: submit finds no original and posts. Loading is replaced once the
   * edit load finishes.
   */
  val editing = MutableStateFlow<UiState<ChallengeDetail?>>(
    if (editId == null) UiState.Data(null) else UiState.Loading,
  )

  private val _form = MutableStateFlow(Form())
  val form: StateFlow<Form> = _form.asStateFlow()

  private val _problems = MutableStateFlow<Map<String, String>>(emptyMap())
  val problems = _problems.asStateFlow()

  private val _formError = MutableStateFlow<String?>(null)
  val formError = _formError.asStateFlow()

  private val _saving = MutableStateFlow(false)
  val saving = _saving.asStateFlow()

  private val _uploading = MutableStateFlow(false)
  val uploading = _uploading.asStateFlow()

  /**
   * One slot of buffer lets tryEmit hand off the saved challenge without suspending, even when the
   * collector is briefly busy. With no subscriber the value is dropped.
   */
  private val _saved = MutableSharedFlow<ChallengeDetail>(extraBufferCapacity = 1)
  val saved: SharedFlow<ChallengeDetail> = _saved.asSharedFlow()

  /** The duration chips: the presets, then [CUSTOM_DURATION] for a count typed in. */
  val durationOptions: List<Int> = CHALLENGE_DURATIONS + CUSTOM_DURATION

  init { if (editId != null) load() }

  fun load() {
    if (editId == null) return
    loadInto(container.errorText, editing, SCOPE) {
      val api = container.api
      val text = api.send("GET", "/api/challenges/$editId", emptyList(), null, emptyMap())
      val detail = try {
        api.json.decodeFromString(DataEnvelope.serializer(ChallengeDetail.serializer()), text).data
      } catch (e: SerializationException) {
        throw ApiException.undecodable()
      } catch (e: IllegalArgumentException) {
        throw ApiException.undecodable()
      }
      // Seed the form from what came back.
      _form.value = Form(
        title = detail.title,
        summary = detail.summary,
        bodyHtml = detail.bodyHtml,
        cover = detail.coverUrl,
        duration = detail.durationDays,
        customDuration = detail.durationDays !in CHALLENGE_DURATIONS,
      )
      detail
    }
  }

  /** Applies a change to the form. */
  fun edit(change: Form.() -> Form) {
    _form.update(change)
  }

  fun uploadCover(upload: ImageUpload) {
    _uploading.value = true
    viewModelScope.launch {
      try {
        upload.pickAndUpload()?.let {
          edit { copy(cover = "/files/${it.id}") }
          // A successful upload clears an earlier cover error. A null result, when nothing is
          // picked, leaves cover and problems unchanged.
          _problems.update { it - "coverFileId" }
        }
      } catch (e: ApiException) {
        _problems.update { it + ("coverFileId" to container.errorText.message(e, SCOPE)) }
      }
      _uploading.value = false
    }
  }

  /** Picks and uploads an image for the body, returning its `/files/{id}` path. */
  suspend fun bodyImage(upload: ImageUpload): String? = try {
    upload.pickAndUpload()?.let { "/files/${it.id}" }
  } catch (e: ApiException) {
    // A body image has no field of its own, so its error goes to the banner.
    _formError.value = container.errorText.message(e, SCOPE)
    null
  }

  fun submit(titleRequired: String) {
    val form = _form.value
    // A blank title replaces every other problem and stops before anything is sent.
    if (form.title.isBlank()) {
      _problems.value = mapOf("title" to titleRequired)
      return
    }
    _problems.value = emptyMap()
    _formError.value = null
    // Runs after the title check and the clearing, so a blank title still gets its message while a
    // save is in flight.
    if (_saving.value) return
    // The loaded challenge, or null when creating.
    val original = (editing.value as? UiState.Data)?.value

    _saving.value = true
    viewModelScope.launch {
      try {
        // Only an uploaded cover sends an id: "/files/abc" gives coverFileId "abc". A loaded cover
        // URL, or no cover, sends null.
        val body = ChallengeInput(
          title = form.title.trim(),
          summary = form.summary.trim(),
          bodyHtml = form.bodyHtml,
          coverFileId = form.cover?.takeIf { it.startsWith("/files/") }?.removePrefix("/files/"),
          // An edit keeps the saved duration and start.
          durationDays = original?.durationDays ?: form.duration,
          startsOn = if (original != null) original.startsOn else if (form.start == Start.Together) form.startDay else null,
        )
        val api = container.api
        // Creating posts a new challenge. Editing puts to the loaded challenge's id.
        val text = if (original == null) api.send("POST", "/api/challenges", emptyList(), body, emptyMap())
        else api.send("PUT", "/api/challenges/${original.id}", emptyList(), body, emptyMap())
        // Decode failures become ApiException so the catch below reports them and saving is reset.
        val created = try {
          api.json.decodeFromString(DataEnvelope.serializer(ChallengeDetail.serializer()), text).data
        } catch (e: SerializationException) {
          throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
          throw ApiException.undecodable()
        }
        // Reached only after a successful decode, so a failed save bumps nothing.
        ChallengeChanges.bump()
        _saved.tryEmit(created)
      } catch (e: ApiException) {
        val message = container.errorText.message(e, SCOPE)
        // A known field gets its own message; anything else goes to the banner.
        e.field?.takeIf { it in FIELDS }?.let { field ->
          _problems.value = mapOf(field to message)
        } ?: run { _formError.value = message }
      }
      _saving.value = false
    }
  }

  companion object {
    /** The custom chip's value; never stored as a duration. */
    const val CUSTOM_DURATION = 0
    private const val SCOPE = "challenges"
    /**
     * These are the problem keys the form shows per field. The server's error field must match one
     * exactly.
     */
    private val FIELDS = setOf("title", "summary", "bodyHtml", "coverFileId", "durationDays", "startsOn")
  }
}
