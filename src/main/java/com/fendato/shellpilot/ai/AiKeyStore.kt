/*
 * Keeps one API key per AiProvider in encrypted preferences. Each method switches to
 * Dispatchers.IO, so it can be called from the main thread. The first call to any of them builds
 * the lazy prefs store. keyName maps each provider to one fixed entry, so save, get, has and clear
 * always touch the same entry for a given provider.
 */
package com.fendato.shellpilot.ai

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.fendato.shellpilot.util.SpLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores the per-provider AI API keys encrypted at rest using the Android Keystore
 * (via androidx.security [EncryptedSharedPreferences]).
 */
class AiKeyStore(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Lazy: EncryptedSharedPreferences.create() generates/reads the master
     * key in the Android Keystore and can be slow on first use.
     */
    private val prefs: SharedPreferences by lazy {
        SpLog.d("AiKeyStore", "init EncryptedSharedPreferences (may take a while)")
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            appContext,
            "shellpilot_ai",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    suspend fun save(provider: AiProvider, apiKey: String) {
        // apply() writes to disk in the background, so save returns before the key is persisted,
        // but a later get in the same process already sees it.
        withContext(Dispatchers.IO) { prefs.edit().putString(keyName(provider), apiKey).apply() }
    }

    /**
     * A stored empty string comes back as null, so saving "" makes has() return false, just as
     * clear() does.
     */
    suspend fun get(provider: AiProvider): String? =
        withContext(Dispatchers.IO) { prefs.getString(keyName(provider), null)?.takeIf { it.isNotEmpty() } }

    suspend fun has(provider: AiProvider): Boolean = get(provider) != null

    suspend fun clear(provider: AiProvider) {
        withContext(Dispatchers.IO) { prefs.edit().remove(keyName(provider)).apply() }
    }

    /**
     * The when covers every enum constant with no else branch, so adding a provider will not
     * compile until it gets its own entry name here.
     */
    private fun keyName(provider: AiProvider): String = when (provider) {
        AiProvider.Zhipu -> KEY_GLM_API_KEY
        AiProvider.DeepSeek -> KEY_DEEPSEEK_API_KEY
    }

    companion object {
        private const val KEY_GLM_API_KEY = "glm_api_key"
        private const val KEY_DEEPSEEK_API_KEY = "deepseek_api_key"
    }
}
