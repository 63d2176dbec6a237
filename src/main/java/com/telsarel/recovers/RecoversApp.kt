/*
 * Builds one AppContainer when the process starts, and MainActivity reaches it by casting its
 * application to RecoversApp.
 */
package com.telsarel.recovers

import android.app.Application
import com.telsarel.recovers.di.AppContainer

/** Process-scoped Application — owns the single [AppContainer]. */
class RecoversApp : Application() {
    /**
     * Reading this before onCreate assigns it throws, because a lateinit property has no value
     * until then.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
