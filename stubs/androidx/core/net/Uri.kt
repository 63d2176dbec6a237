// Stand-in for androidx.core's toUri (core-ktx's Android build is not served here).
package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
