// Stand-in for androidx.activity.compose (setContent, BackHandler, rememberLauncherForActivityResult):
// the content is kept on the activity with LocalContext, LocalViewModelStoreOwner and
// LocalLifecycleOwner provided; whoever hosts the composition (a test, the start) renders it.
package androidx.activity.compose

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/** Keeps [content] on the activity, inside the activity's composition locals. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    // Only stores the content. The real setContent sets a ComposeView as the content view and
    // composes at once; here a host must compose activity.content.
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalViewModelStoreOwner provides activity,
            LocalLifecycleOwner provides activity,
            content = content,
        )
    }
}

/** While [enabled], the activity's back press calls [onBack] instead of finishing. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnBack = rememberUpdatedState(onBack)
    DisposableEffect(activity) {
        val handler: () -> Boolean = { currentEnabled.value.also { if (it) currentOnBack.value() } }
        activity.backHandlers += handler
        onDispose { activity.backHandlers -= handler }
    }
}

/** A launcher that starts the [contract]'s intent for a result and hands the parsed output to [onResult]. */
@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(activity, contract) {
        object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val intent: Intent = contract.createIntent(activity, input)
                activity.launchForResult(intent) { code, data -> currentOnResult.value(contract.parseResult(code, data)) }
            }
        }
    }
}
