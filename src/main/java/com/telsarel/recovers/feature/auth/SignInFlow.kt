/*
 * Runs sign-in inside a full-screen dialog. A single nullable ticket decides what it shows: while
 * the ticket is null it shows LoginScreen, and once set it shows SignupScreen. LoginScreen drives
 * a LoginViewModel through two steps: it sends a code to an email address and then verifies a
 * six-digit code. It can also offer Kakao login through Custom Tabs. When the view model publishes
 * a ticket, the screen passes it up to SignInFlow and then calls ticketShown. CheckRow is a
 * separate square checkbox row with a label slot.
 */
package com.telsarel.recovers.feature.auth

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.SignupTicket
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.FieldLabel
import com.telsarel.recovers.designsystem.components.InputField
import com.telsarel.recovers.di.LocalAppContainer

/**
 * 로그인 플로우 — 이메일 코드/카카오로 ticket을 받으면 Signup 화면으로 넘어간다.
 */
@Composable
fun SignInFlow(onClose: () -> Unit) {
    // The ticket is kept with plain remember, so a configuration change that recreates the
    // activity resets it to null and returns to the login step.
    var ticket by remember { mutableStateOf<SignupTicket?>(null) }

    // The dialog is full-screen, so the column below applies the safe-drawing and IME insets
    // itself.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(RecoversTheme.colors.background)
                .safeDrawingPadding()
                .imePadding()
                .testTag("signIn"),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            ) {
                // The back button appears only on the signup step; clearing the ticket recomposes
                // into LoginScreen.
                if (ticket != null) TextButton(onClick = { ticket = null }) { Text("뒤로") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onClose) { Text("닫기") }
            }

            // Copying into a local val is needed because a delegated var cannot be smart-cast to
            // non-null.
            val t = ticket
            if (t == null) {
                LoginScreen(onTicket = { ticket = it })
            } else {
                // restart does the same as the back button: it drops the ticket so the login step
                // shows again.
                SignupScreen(ticket = t, restart = { ticket = null })
            }
        }
    }
}

@Composable
private fun LoginScreen(onTicket: (SignupTicket) -> Unit) {
    val container = LocalAppContainer.current
    // The factory is needed because LoginViewModel takes the app container; viewModel() reuses an
    // existing instance for the same owner, so the initializer runs only on first creation.
    val vm: LoginViewModel = viewModel(factory = viewModelFactory { initializer { LoginViewModel(container) } })
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background are applied on return.
    val uiState by vm.state.collectAsStateWithLifecycle()
    val kakaoUrl by vm.kakaoUrl.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val colors = RecoversTheme.colors

    // 화면을 떠날 때 vm 상태를 초기화한다.
    DisposableEffect(Unit) { onDispose { vm.reset() } }

    // Keyed on the ticket value, this effect reruns only when the ticket changes; a null value
    // does nothing. onTicket runs before ticketShown, so the parent has the ticket before the view
    // model is told it was shown.
    LaunchedEffect(uiState.ticket) {
        uiState.ticket?.let { onTicket(it); vm.ticketShown() }
    }
    // 카카오 인가 URL이 오면 Custom Tabs로 연다.
    LaunchedEffect(kakaoUrl) {
        // kakaoOpened is called right after the launch; while the URL value stays the same, the
        // effect does not rerun and the tab is not opened twice.
        kakaoUrl?.let { url ->
            CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
            vm.kakaoOpened()
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.auth_login_title), style = RecoversType.title, color = colors.textPrimary)
            Text(stringResource(R.string.auth_login_subtitle), style = RecoversType.caption, color = colors.textMuted)
        }

        val sentTo = uiState.sentTo
        // sentTo picks the step: null shows the email form, and any non-null value shows the code
        // form with that address in the caption.
        if (sentTo == null) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                FieldLabel(stringResource(R.string.auth_login_email))
                InputField(
                    uiState.email, vm::setEmail,
                    placeholder = stringResource(R.string.auth_login_emailPlaceholder),
                    keyboardType = KeyboardType.Email,
                )
                // Enabled only when the email holds a non-whitespace character, so "   " keeps it
                // disabled. The input's format is not checked here.
                PrimaryButton(
                    stringResource(R.string.auth_login_sendCode),
                    onClick = vm::requestCode,
                    enabled = uiState.email.isNotBlank(),
                    loading = uiState.busy,
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.auth_login_codeSent, sentTo), style = RecoversType.caption, color = colors.textSoft)
                FieldLabel(stringResource(R.string.auth_login_code))
                // The NumberPassword keyboard offers digits and masks the entry.
                InputField(uiState.code, vm::setCode, keyboardType = KeyboardType.NumberPassword)
                // Enabled only at exactly six characters: "12345" stays disabled and "123456"
                // enables it. Only the length is checked here, not whether the characters are
                // digits.
                PrimaryButton(
                    stringResource(R.string.auth_login_verify),
                    onClick = vm::verify,
                    enabled = uiState.code.length == 6,
                    loading = uiState.busy,
                )
                Row {
                    // Resend reuses requestCode. Both links are disabled while a request is busy,
                    // so they cannot overlap it.
                    TextButton(onClick = vm::requestCode, enabled = !uiState.busy) {
                        Text(stringResource(R.string.auth_login_resend), style = RecoversType.small)
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = vm::changeEmail, enabled = !uiState.busy) {
                        Text(stringResource(R.string.auth_login_changeEmail), style = RecoversType.small)
                    }
                }
            }
        }

        // The error is shown below whichever step is active.
        uiState.error?.let { Text(it, style = RecoversType.caption, color = colors.destructive) }

        // The kakao flag from the state gates both the "or" divider and the Kakao button.
        if (uiState.kakao) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HorizontalDivider(Modifier.weight(1f), color = colors.border)
                Text(stringResource(R.string.auth_login_or), style = RecoversType.small, color = colors.textMuted)
                HorizontalDivider(Modifier.weight(1f), color = colors.border)
            }
            // Like the other actions, this button is disabled while busy.
            Button(
                onClick = vm::startKakao,
                modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.touchTarget),
                enabled = !uiState.busy,
                shape = RoundedCornerShape(Dimens.corner),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFEE500), contentColor = Color(0xD9000000)),
            ) { Text(stringResource(R.string.auth_login_kakao), style = RecoversType.button) }
        }

    }
}

/** 네모 체크박스 + 라벨. */
@Composable
fun CheckRow(checked: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier, label: @Composable () -> Unit) {
    val colors = RecoversTheme.colors
    // The click sits on the whole row and the row is at least 40dp tall, so tapping the label also
    // toggles the box.
    Row(
        modifier.heightIn(min = 40.dp).clickable(onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // When checked, both the fill and the border use the brand color; when unchecked, the fill
        // is transparent and the border is muted.
        Box(
            Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(if (checked) colors.brand else Color.Transparent)
                .border(1.5.dp, if (checked) colors.brand else colors.textMuted, RoundedCornerShape(4.dp))
                .padding(1.dp),
            contentAlignment = Alignment.Center,
        ) {
            // An unchecked box renders a space instead of the check mark, so the box keeps the
            // same text-based size in both states.
            Text(if (checked) "✓" else " ", style = RecoversType.small, color = colors.onBrand, modifier = Modifier.padding(horizontal = 3.dp))
        }
        label()
    }
}
