// Stand-in for androidx.activity.result (launcher, contracts and the photo-picker request) with only
// the members that the app calls; the contracts build ordinary Android intents.
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts

/** Starts an activity for a result. */
abstract class ActivityResultLauncher<I> {
    /**
     * Only launch exists here; the real launcher also has unregister and an options overload.
     */
    abstract fun launch(input: I)
}

/** What the photo picker is asked to show. */
class PickVisualMediaRequest(val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType)
