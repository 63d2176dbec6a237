// Stand-in for androidx.activity's ComponentActivity (AndroidX's Android build is not served here):
// an android.app.Activity that owns a Lifecycle and a ViewModelStore, keeps the Compose content that
// setContent hands it, and routes activity results and the back press to what Compose registered.
package androidx.activity

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : android.app.Activity(), LifecycleOwner, ViewModelStoreOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    private val store = ViewModelStore()
    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    private var nextRequestCode = 0x100

    /** Back handlers registered by `BackHandler`, newest last. */
    internal val backHandlers = mutableListOf<() -> Boolean>()

    /** The composition content given to `setContent`, with the activity's locals provided. */
    var content: (@Composable () -> Unit)? = null
        internal set

    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore: ViewModelStore get() = store

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) store.clear()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The newest handler is tried first, and the first one returning true takes the press. The
        // real activity routes back presses through an OnBackPressedDispatcher, which is absent
        // here.
        if (backHandlers.asReversed().none { it() }) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /** Starts [intent] for a result that reaches [callback] through [onActivityResult]. */
    internal fun launchForResult(intent: Intent, callback: (Int, Intent?) -> Unit) {
        val code = nextRequestCode++
        resultCallbacks[code] = callback
        @Suppress("DEPRECATION")
        startActivityForResult(intent, code)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The map is not saved, so callbacks are lost if the activity is recreated, unlike the
        // real ActivityResultRegistry, which is saved with the activity's state.
        val callback = resultCallbacks.remove(requestCode)
        if (callback != null) callback(resultCode, data)
        else @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }
}

/** Edge-to-edge drawing; a plain activity here has no system bars to draw under, so nothing changes. */
fun ComponentActivity.enableEdgeToEdge() = Unit
