package com.telsarel.recovers.core.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted key-value store for device-scoped secrets (session tokens). The master key lives in
 * the Android Keystore; values are AES-256-GCM encrypted on disk.
 */
class SecurePrefs(context: Context) {

    /**
     * Lazy, so Keystore and disk work happen on first access rather than at construction.
     */
    val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Keys are encrypted deterministically (SIV) so lookup by name still works. Renaming the
        // file would lose every stored secret.
        EncryptedSharedPreferences.create(
            context,
            "recovers_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
