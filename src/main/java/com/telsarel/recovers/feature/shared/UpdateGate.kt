/*
 * Runs a one-time version check and gates the app's UI on it. It fetches the Android entry from
 * the version endpoint and compares the running app version with its minimum and latest versions
 * using semverOlder. The result sets one of two state holders to the store URL. A non-null
 * forceUpdate replaces all content with a full-screen blocking screen, and a non-null recommendUrl
 * shows content plus a dismissible dialog. An ApiException from the request or decoding leaves
 * both null, so content shows normally.
 */
package com.telsarel.recovers.feature.shared

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.AppVersions
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.util.semverOlder
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.di.LocalAppContainer
import kotlinx.serialization.SerializationException

// 强制更新 / 轻量推荐（Android 通道）：
//   GET /api/app/version → data.android
//   • 本地版本低于 minVersion → 强制更新（阻断全屏）
//   • 本地版本低于 latestVersion → 轻量推荐（弹窗）

/** 把应用层置于版本门禁下：版本不满足 minVersion 时阻断全屏强更，否则渲染 [content]。 */
@Composable
fun UpdateGate(content: @Composable () -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // 强更：非空即阻断全屏；轻量推荐：非空即弹窗（仅提供应用商店入口）。
    var forceUpdate by remember { mutableStateOf<String?>(null) }
    var recommendUrl by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the check runs once when UpdateGate enters composition and does not rerun on
    // recomposition. Writing either state afterwards triggers the recomposition that switches the
    // UI.
    LaunchedEffect(Unit) {
        try {
            val api = container.api
            val body = api.send("GET", "/api/app/version", emptyList(), null, emptyMap())
            // Both decoding failure types are turned into ApiException.undecodable so the outer
            // catch also swallows a malformed body instead of crashing.
            val versions = try {
                api.json.decodeFromString(DataEnvelope.serializer(AppVersions.serializer()), body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }.data
            val platform = versions.android
            // The minimum is checked first and the branches are exclusive, so only one state is
            // ever set. With minVersion 1.3.0 and latestVersion 1.5.0, app 1.2.0 is forced, 1.4.0
            // gets a recommendation and 1.5.0 gets neither.
            when {
                // 低于最低版本 → 强制更新
                semverOlder(container.appVersion, platform.minVersion) -> forceUpdate = platform.storeUrl
                // 低于最新版本 → 轻量推荐（不做强更）
                semverOlder(container.appVersion, platform.latestVersion) -> recommendUrl = platform.storeUrl
            }
        } catch (_: ApiException) {
            // 静默：版本检查失败不阻断进入应用
        }
    }

    // Reading the delegated state into a local val allows the null check to smart-cast.
    val store = forceUpdate
    if (store != null) {
        // Keyed on context and URL, this keeps the same click lambda across recompositions.
        val openStore = remember(context, store) { { openStore(context, store) } }
        Column(
            Modifier.fillMaxSize().background(RecoversTheme.colors.background).padding(Dimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Two equal weighted spacers center the texts vertically and push the button to the
            // bottom.
            Spacer(Modifier.weight(1f))
            Text(stringResource(R.string.update_title), style = RecoversType.title, color = RecoversTheme.colors.textPrimary)
            Text(
                stringResource(R.string.update_required),
                style = RecoversType.body,
                color = RecoversTheme.colors.textSoft,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))
            PrimaryButton(stringResource(R.string.update_action), onClick = openStore)
        }
        // Returning here means no app content is composed while an update is forced.
        return
    }

    // Content is emitted before the dialog, so the dialog overlays it.
    content()

    // 轻量推荐：系统风格弹窗。
    val recommend = recommendUrl
    if (recommend != null) {
        // Clearing recommendUrl removes the dialog. Because the effect never reruns, it will not
        // reappear in this composition.
        val dismiss = remember { { recommendUrl = null } }
        val update = remember(context, recommend) {
            {
                // State is cleared before leaving, so the dialog is already gone when the user
                // comes back.
                recommendUrl = null
                openStore(context, recommend)
            }
        }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = update) { Text(stringResource(R.string.update_action)) } },
            dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.update_later)) } },
            title = { Text(stringResource(R.string.update_title)) },
            text = { Text(stringResource(R.string.update_optional)) },
        )
    }
}

/**
 * Opens the URL with whatever activity handles ACTION_VIEW for it.
 */
private fun openStore(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
