/*
 * Keeps an API key, an API hash and an instance ID in one encrypted preferences file, creating
 * that file and its Keystore-backed master key lazily on the first read or write. Every public
 * call is a suspend function that switches to Dispatchers.IO, so the slow first initialisation and
 * the disk access run off the caller's thread. Reads turn stored empty strings into null, so
 * saving "" behaves like clearing.
 */
package com.fendato.shellpilot.cloudcone

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.fendato.shellpilot.util.SpLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * CloudCone credentials storage using Android Keystore + EncryptedSharedPreferences.
 * 
 * Stores credentials in an encrypted SharedPreferences backed by Android Keystore.
 * 
 * Two sets of values are stored:
 * 1. API Key + API Hash
 * 2. Instance ID
 */
class CloudConeStore(context: Context) {
    private val appContext = context.applicationContext
    
    /**
     * Built once, by whichever IO call first touches it; Kotlin's default lazy is synchronized, so
     * concurrent first calls still create a single instance.
     */
    private val prefs: SharedPreferences by lazy {
        SpLog.d("CloudConeStore", "init EncryptedSharedPreferences (may take a while)")
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Preference names are encrypted deterministically with AES-SIV so lookups by name still
        // work, while values use AES-GCM.
        EncryptedSharedPreferences.create(
            appContext,
            "shellpilot_cloudcone",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
    
    companion object {
        // API credentials
        private const val KEY_API_KEY = "cloudcone_api_key"
        private const val KEY_API_HASH = "cloudcone_api_hash"
        
        // Instance ID
        private const val KEY_INSTANCE_ID = "cloudcone_instance_id"
    }
    
    data class Credentials(
        val apiKey: String,
        val apiHash: String
    )
    
    // ============ API Key & Hash ============
    
    suspend fun saveApiKey(apiKey: String) = withContext(Dispatchers.IO) {
        /**
         * apply() updates the in-memory map at once and writes to disk in the background, so a
         * read right after this sees the new value.
         */
        prefs.edit().putString(KEY_API_KEY, apiKey).apply()
    }
    
    suspend fun saveApiHash(apiHash: String) = withContext(Dispatchers.IO) {
        prefs.edit().putString(KEY_API_HASH, apiHash).apply()
    }
    
    /**
     * True only for a stored non-empty key, since getApiKey maps "" to null.
     */
    suspend fun hasApiKey(): Boolean = getApiKey() != null
    
    suspend fun hasApiHash(): Boolean = getApiHash() != null
    
    suspend fun getCredentials(): Credentials? = withContext(Dispatchers.IO) {
        // Both parts must be non-empty; for example, a saved key with no hash yields null rather
        // than partial credentials.
        val key = prefs.getString(KEY_API_KEY, null)?.takeIf { it.isNotEmpty() }
        val hash = prefs.getString(KEY_API_HASH, null)?.takeIf { it.isNotEmpty() }
        if (key != null && hash != null) Credentials(key, hash) else null
    }
    
    suspend fun clearApiKey() = withContext(Dispatchers.IO) {
        prefs.edit().remove(KEY_API_KEY).apply()
    }
    
    suspend fun clearApiHash() = withContext(Dispatchers.IO) {
        prefs.edit().remove(KEY_API_HASH).apply()
    }
    
    // ============ Instance ID ============
    
    suspend fun saveInstanceId(id: String) = withContext(Dispatchers.IO) {
        prefs.edit().putString(KEY_INSTANCE_ID, id).apply()
    }
    
    suspend fun getInstanceId(): String? = withContext(Dispatchers.IO) {
        prefs.getString(KEY_INSTANCE_ID, null)?.takeIf { it.isNotEmpty() }
    }
    
    suspend fun clearInstanceId() = withContext(Dispatchers.IO) {
        prefs.edit().remove(KEY_INSTANCE_ID).apply()
    }
    
    // ============ Internal getters ============
    
    private suspend fun getApiKey(): String? = withContext(Dispatchers.IO) {
        prefs.getString(KEY_API_KEY, null)?.takeIf { it.isNotEmpty() }
    }
    
    private suspend fun getApiHash(): String? = withContext(Dispatchers.IO) {
        prefs.getString(KEY_API_HASH, null)?.takeIf { it.isNotEmpty() }
    }
}
