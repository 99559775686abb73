// Stand-in for the watch's AndroidKeyStore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
// whose keys live in memory; the crypto itself is the JDK's. The start and the tests install it.
package com.samsung.android.watch.runestone.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    companion object {
        /** Keys by alias: a SecretKey, or a KeyPair. */
        val entries = mutableMapOf<String, Any>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }

        /** The alias an Android KeyGenParameterSpec names, read by reflection to stay free of android.* here. */
        private fun aliasOf(spec: AlgorithmParameterSpec?): String =
            spec!!.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String

        private fun keySizeOf(spec: AlgorithmParameterSpec?, default: Int): Int =
            (spec!!.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: default
    }

    /** A certificate that only carries the public key of a pair, as KeyStore.PrivateKeyEntry needs one. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is SecretKey -> e
            is KeyPair -> e.private
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
        /**
         * Gives the current time on every call, unlike AndroidKeyStore, which gives the time the
         * entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // The chain is dropped and only the key is kept, so unlike AndroidKeyStore,
            // engineGetCertificate then gives null for this alias.
            entries[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in entries
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in entries
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * A no-op in this stub; AndroidKeyStore throws UnsupportedOperationException here.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            when (val e = entries[alias]) {
                is SecretKey -> KeyStore.SecretKeyEntry(e)
                is KeyPair -> KeyStore.PrivateKeyEntry(e.private, arrayOf(PublicKeyCertificate(e.public)))
                else -> null
            }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only alias and key size are read; the spec's purposes, block modes and paddings are
            // ignored, unlike AndroidKeyStore, which enforces them, and getEncoded gives the key
            // bytes where AndroidKeyStore gives null.
            alias = aliasOf(params)
            size = keySizeOf(params, 256)
        }
        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(size / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { entries[alias] = it }
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var alias = ""
        private var size = 2048
        override fun initialize(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = aliasOf(params)
            size = keySizeOf(params, 2048)
        }
        override fun generateKeyPair(): KeyPair {
            val generator = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            generator.initialize(size)
            return generator.generateKeyPair().also { entries[alias] = it }
        }
    }
}
