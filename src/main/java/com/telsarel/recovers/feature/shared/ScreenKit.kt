/*
 * Gates member-only screens behind sign-in. MemberOnly watches the session state held by the app
 * container. When the session is signed in, it hands the member to the content lambda; otherwise
 * it shows SignInPrompt, whose button asks the same session to show sign-in. Because the session
 * state is collected as Compose state, a session change recomposes MemberOnly and switches between
 * the prompt and the content.
 */
package com.telsarel.recovers.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.telsarel.recovers.R
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.di.LocalAppContainer

/**
 * 로그인이 필요할 때의 안내 문구 + 로그인 버튼.
 */
@Composable
fun SignInPrompt(message: String, modifier: Modifier = Modifier) {
    // The container comes from a composition local and is captured by the button's click lambda
    // below.
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    SectionCard(modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Lock badge: a 44dp soft-brand circle with the 20dp icon centred inside.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(colors.brandSoft),
                contentAlignment = Alignment.Center,
            ) {
                // A null content description marks the icon as decorative, so accessibility
                // services skip it and read only the message.
                Icon(
                    Icons.Filled.Lock, null, modifier = Modifier.size(20.dp),
                    tint = colors.brand,
                )
            }
            Text(
                message,
                style = RecoversType.body,
                color = colors.textSoft,
                textAlign = TextAlign.Center,
            )
            // Width is capped at 200dp so the button does not stretch across the full card.
            PrimaryButton(
                stringResource(R.string.common_signIn),
                { container.session.showSignIn(true) },
                modifier = Modifier.widthIn(max = 200.dp),
            )
        }
    }
}

/** 멤버 전용 화면을 감싸는 패턴(로그인 상태면 content 호출, 아니면 로그인 안내). */
@Composable
fun MemberOnly(content: @Composable (Me) -> Unit) {
    val container = LocalAppContainer.current
    // Collection pauses while the lifecycle is below STARTED.
    val session by container.session.state.collectAsStateWithLifecycle()
    // Any session state other than SignedIn casts to null and falls through to the prompt.
    val me = (session as? Session.SignedIn)?.me
    if (me != null) {
        content(me)
    } else {
        // TopStart alignment keeps the prompt at the top of the screen instead of centring it
        // vertically.
        Box(
            modifier = Modifier.fillMaxWidth().padding(Dimens.screenPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            SignInPrompt(stringResource(R.string.my_signIn_message))
        }
    }
}
