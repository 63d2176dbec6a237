// Stand-in for androidx.browser's custom tabs: the URL opens in the browser through ACTION_VIEW.
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri

class CustomTabsIntent private constructor() {
    fun launchUrl(context: Context, url: Uri) {
        context.startActivity(Intent(Intent.ACTION_VIEW, url))
    }

    class Builder {
        /**
         * Takes no settings, unlike the real builder with its toolbar, animation and session
         * options.
         */
        fun build() = CustomTabsIntent()
    }
}
