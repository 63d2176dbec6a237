// Stand-in for androidx.security:security-crypto (no Android Keystore here): the master key is a
// random AES-256 key kept in its own private preferences file; key names are HMAC-SHA256 of the
// name (so lookups stay deterministic) and values are AES-GCM encrypted with a fresh IV, both Base64
// in a private SharedPreferences file. Only string values are used by the app.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class MasterKey private constructor(internal val key: ByteArray) {
    enum class KeyScheme { AES256_GCM }

    class Builder(private val context: Context) {
        fun setKeyScheme(scheme: KeyScheme) = this

        fun build(): MasterKey {
            val store = context.getSharedPreferences("master_key_stand_in", Context.MODE_PRIVATE)
            val saved = store.getString("key", null)
            if (saved != null) return MasterKey(Base64.decode(saved, Base64.NO_WRAP))
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
            store.edit().putString("key", Base64.encodeToString(key, Base64.NO_WRAP)).commit()
            return MasterKey(key)
        }
    }
}

class EncryptedSharedPreferences private constructor(
    private val file: SharedPreferences,
    private val key: ByteArray,
) : SharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    private fun name(plain: String): String = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        Base64.encodeToString(doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }

    private fun seal(value: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    private fun open(sealed: String): String {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    override fun getString(key: String, defValue: String?): String? =
        file.getString(name(key), null)?.let(::open) ?: defValue

    override fun contains(key: String): Boolean = file.contains(name(key))

    override fun edit(): SharedPreferences.Editor = Editor(file.edit())

    private inner class Editor(private val inner: SharedPreferences.Editor) : SharedPreferences.Editor {
        override fun putString(key: String, value: String?) = apply {
            if (value == null) inner.remove(name(key)) else inner.putString(name(key), seal(value))
        }
        override fun remove(key: String) = apply { inner.remove(name(key)) }
        override fun clear() = apply { inner.clear() }
        override fun commit() = inner.commit()
        override fun apply() = inner.apply()
        // Only strings work here: other puts throw, while the real editor also encrypts ints,
        // longs, floats, booleans and string sets.
        override fun putStringSet(key: String, values: MutableSet<String>?) = unsupported()
        override fun putInt(key: String, value: Int) = unsupported()
        override fun putLong(key: String, value: Long) = unsupported()
        override fun putFloat(key: String, value: Float) = unsupported()
        override fun putBoolean(key: String, value: Boolean) = unsupported()
    }

    /**
     * getAll and the listener calls throw here, while the real class returns decrypted entries and
     * notifies listeners with plain key names.
     */
    override fun getAll(): MutableMap<String, *> = unsupported()
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String> = unsupported()
    override fun getInt(key: String, defValue: Int): Int = unsupported()
    override fun getLong(key: String, defValue: Long): Long = unsupported()
    override fun getFloat(key: String, defValue: Float): Float = unsupported()
    override fun getBoolean(key: String, defValue: Boolean): Boolean = unsupported()
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) = unsupported()
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) = unsupported()

    companion object {
        private fun unsupported(): Nothing = throw UnsupportedOperationException("the app stores strings only")

        // keyScheme and valueScheme are ignored and no keysets are written to the file, unlike the
        // real create, which keeps Tink keysets for both in that file.
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            keyScheme: PrefKeyEncryptionScheme,
            valueScheme: PrefValueEncryptionScheme,
        ): SharedPreferences = EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey.key)
    }
}
