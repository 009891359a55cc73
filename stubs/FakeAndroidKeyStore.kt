// STAND-IN (test and start only, not product code): an in-memory "AndroidKeyStore" JCA provider.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * STAND-IN (not product code): replaces the device's Android Keystore, which Robolectric lacks.
 * Registered as the "AndroidKeyStore" JCA provider by the tests and the start (see README).
 * Keys are ordinary software AES keys kept in memory; enough for MasterKey + Tink.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "test stand-in for AndroidKeyStore") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGen::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGen()
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGen : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: error("init with KeyGenParameterSpec first")
            val gen = KeyGenerator.getInstance("AES")
            gen.init(s.keySize.takeIf { it > 0 } ?: 256)
            return gen.generateKey().also { keys[s.keystoreAlias] = it }
        }
    }

    companion object {
        /** Kept JVM-wide (JDK types only), so every Robolectric sandbox's copy of this class sees the same keys. */
        @Suppress("UNCHECKED_CAST")
        val keys: MutableMap<String, Key> = System.getProperties()
            .getOrPut("stubs.FakeAndroidKeyStore.keys") { Collections.synchronizedMap(HashMap<String, Key>()) } as MutableMap<String, Key>
        fun install() {
            // Providers are JVM-wide while each Robolectric sandbox loads its own copy of this class,
            // so one registered from another sandbox is replaced.
            if (Security.getProvider("AndroidKeyStore")?.javaClass == FakeAndroidKeyStore::class.java) return
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
