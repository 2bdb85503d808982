package com.valvorio.android

import android.content.Context
import android.content.SharedPreferences
import com.valvorio.android.internal.utils.Base64Utils
import com.valvorio.android.internal.utils.KoahObfuscator

/**
 * Default implementation of [KoahCustomStorage] for Android.
 *
 * Stores values in SharedPreferences with obfuscated keys and values.
 */
class AndroidKoahStorage(context: Context) : KoahCustomStorage {
    private val sharedPreferences = context.getSharedPreferences(
        "koah_preferences",
        Context.MODE_PRIVATE
    )

    override fun getItem(key: String, decodeBase64UrlSafe: Boolean): String? {
        val obfuscatedKey = KoahObfuscator.obfuscate(key)
        // A missing key returns null before any transform or decoding is attempted.
        val obfuscatedStoredValue = sharedPreferences.getString(obfuscatedKey, null) ?: return null
        val logicalValue = KoahObfuscator.deobfuscate(obfuscatedStoredValue)
        if (!decodeBase64UrlSafe) return logicalValue
        // The decoded bytes become a String using the platform default charset.
        return String(Base64Utils.decodeBase64UrlSafe(logicalValue))
    }

    override fun setItem(key: String, value: String, encodeBase64UrlSafe: Boolean): String {
        val logicalValue = if (encodeBase64UrlSafe) {
            Base64Utils.encodeBase64UrlSafe(value)
        } else {
            value
        }
        val obfuscatedKey = KoahObfuscator.obfuscate(key)
        val obfuscatedValue = KoahObfuscator.obfuscate(logicalValue)
        sharedPreferences.edit()
            .putString(obfuscatedKey, obfuscatedValue)
            .apply()
        return logicalValue
    }
}
