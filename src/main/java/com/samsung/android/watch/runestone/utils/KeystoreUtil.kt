/*
 * Keeps a database password encrypted under an AES-256 key held in the Android Keystore, and
 * manages per-package RSA key pairs there. generateDBPassword creates the AES key and a random
 * 256-character password once. It encrypts the password in CBC mode and stores the IV and
 * ciphertext as one Base64 string under db_key in RUNESTONE-PREFERENCES. getDBPassword reads that
 * string back, decrypts it with the same key and caches the bytes in dbPassword. The RSA helpers
 * build their alias from package name and key name, so isKeyExist, makeRsa2048OaepKey and
 * getPublicKey must get the same pair to reach one entry.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import kotlin.random.asKotlinRandom

object KeystoreUtil {
	val TAG = "RUNESTONE-KEYSTORE-UTILS"
	private val aesKeyAlias = "RUNESTONE_DB_AES_KEY"
	private val keystoreProvider = "AndroidKeyStore"
	private val TRANSFORMATION = "AES/CBC/PKCS7Padding"

	/**
	 * Cache of the decrypted password. It stays empty until getDBPassword succeeds; once filled,
	 * it is returned without touching the keystore or preferences again.
	 */
	var dbPassword = ByteArray(0)

	/**
	 * Creates the key inside the AndroidKeyStore provider under aesKeyAlias, so later lookups by
	 * that alias find it. Only CBC with PKCS7 padding is allowed, matching TRANSFORMATION.
	 */
	private fun generateAES256Key(): SecretKey {
		val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keystoreProvider)

		generator.init(
			KeyGenParameterSpec.Builder(aesKeyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
				.setKeySize(256)
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
				.build()
		)

		return generator.generateKey()
	}

	/**
	 * Draws each character independently from charPool, using SecureRandom wrapped as a Kotlin
	 * Random. Every pool character is ASCII, so a 256-character result encodes to 256 bytes.
	 */
	private fun getRandomString(length: Int): String {
		val charPool: List<Char> = "!#\$%&()*+-./0123456789:;<=>?&ABCDEFGHIJKLMNOPQRSTUVWXTZabcdefghiklmnopqrstuvwxyz".toList()
		val random = SecureRandom().asKotlinRandom()
		return (1..length)
			.map { charPool.random(random) }
			.joinToString("")
	}

	fun getSecretKey(alias: String): SecretKey {
		val keyStore = KeyStore.getInstance(keystoreProvider)

		keyStore.load(null)

		// A missing alias or an entry of another kind makes this cast throw instead of returning.
		val secretKeyEntry = keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
		return secretKeyEntry.secretKey
	}

	fun generateDBPassword(context: Context) {
		val keyStore = KeyStore.getInstance(keystoreProvider)
		keyStore.load(null)

		// When the alias already exists this only logs, so db_key is written only together with a
		// freshly generated key and the two stay paired.
		if (!keyStore.containsAlias(aesKeyAlias)) {
			IaLog.i(TAG,"aesKeyAlias not exist, will create")

			val key: SecretKey = generateAES256Key()

			val password: String = getRandomString(256)
			val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
			// No IV is passed, so the cipher chooses one; it is read back from cipher.iv and
			// stored, since decryption needs it.
			cipher.init(Cipher.ENCRYPT_MODE, key)

			val encodedBytes: ByteArray = cipher.doFinal(password.toByteArray())
			val iv: ByteArray = cipher.iv

			// stored layout: iv length, iv, encrypted password, followed by zero padding
			val combined: ByteArray = ByteArray(Integer.SIZE + iv.size + encodedBytes.size)
			// Integer.SIZE is 32 (bits), so the array reserves 32 bytes for the length while
			// putInt writes 4. Example: a 16-byte IV and a 256-byte password that PKCS7 pads to
			// 272 bytes give 32 + 16 + 272 = 320 bytes, with the last 28 left as zeros.
			val buffer: ByteBuffer = ByteBuffer.wrap(combined)
			buffer.order(ByteOrder.BIG_ENDIAN)
			buffer.putInt(iv.size)
			buffer.put(iv)
			buffer.put(encodedBytes)
			val encryptedPassword: String? = Base64.encodeToString(combined, Base64.NO_WRAP)

			val prefs: SharedPreferences = context.getSharedPreferences("RUNESTONE-PREFERENCES", Context.MODE_PRIVATE)
			val editor: SharedPreferences.Editor = prefs.edit()
			editor.putString("db_key", encryptedPassword)
			// commit writes synchronously, so the value is stored before getDBPassword reads it
			// right after this call returns.
			editor.commit()
		} else {
			IaLog.i(TAG,"aesKeyAlias aleady exist")
		}
	}

	fun getDBPassword(context: Context): ByteArray {
		if (dbPassword.size < 1) {
			generateDBPassword(context)

			val prefs: SharedPreferences = context.getSharedPreferences("RUNESTONE-PREFERENCES", Context.MODE_PRIVATE)
			var encryptedPassword: String? = null
			try {
				// getString throws ClassCastException for a non-string value under db_key; it is
				// swallowed, so that case falls into the missing-value branch.
				encryptedPassword = prefs.getString("db_key", null)
			} catch (e: ClassCastException) {
			}

			if (encryptedPassword == null || encryptedPassword.isEmpty()) {
				IaLog.e(TAG,"failed to get db_key!")
				// Returns one zero byte without filling dbPassword, so the next call tries again.
				// This also happens when the alias exists but db_key is absent, because
				// generateDBPassword then writes nothing.
				return ByteArray(1)
			}

			val encryptedPassword_ = Base64.decode(encryptedPassword, Base64.NO_WRAP)
			val cipher = Cipher.getInstance(TRANSFORMATION) // AES/CBC/PKCS7Padding
			// split the stored value into iv and encrypted password
			val buffer: ByteBuffer = ByteBuffer.wrap(encryptedPassword_)
			buffer.order(ByteOrder.BIG_ENDIAN)
			val ivLength: Int = buffer.getInt()
			val iv = ByteArray(ivLength)
			// Subtracts the same 32 used when writing. For the 320-byte example this gives 272,
			// exactly the ciphertext, and the 28 trailing zeros are never read.
			val encodedBytes = ByteArray(encryptedPassword_.size - Integer.SIZE - ivLength)
			buffer.get(iv)
			buffer.get(encodedBytes)

			// decrypt encryptedPassword as raw data
			val ivParams = IvParameterSpec(iv)
			// Decrypts with the stored IV and the key under aesKeyAlias; doFinal strips the PKCS7
			// padding, leaving the original 256 password bytes.
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(aesKeyAlias), ivParams)
			val decrypted = cipher.doFinal(encodedBytes)

			dbPassword = decrypted
			return decrypted
		} else {
			return dbPassword
		}
	}

	private fun makeKeyAliasString(pkgName: String, keyName: String): String {
		// Example: "com.example" and "sign" give the alias "com.example_sign".
		return pkgName + "_" + keyName
	}

	fun isKeyExist(pkgName: String, keyName: String): Boolean {
		val aliasName = makeKeyAliasString(pkgName, keyName)
		val keyStore = KeyStore.getInstance(keystoreProvider)
		keyStore.load(null)

		return keyStore.containsAlias(aliasName)
	}

	/**
	 * Generates the pair inside the AndroidKeyStore under the combined alias and drops the
	 * returned pair; later access goes through the keystore by alias. The key may sign with PKCS1
	 * padding and encrypt with OAEP, using SHA-256 or SHA-512.
	 */
	fun makeRsa2048OaepKey(pkgName: String, keyName: String) {
		val aliasName = makeKeyAliasString(pkgName, keyName)
		val keySpec = KeyGenParameterSpec.Builder(aliasName, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
			.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
			.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
			.setKeySize(2048)
			.build()
		val keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, keystoreProvider)
		keyGen.initialize(keySpec)
		keyGen.generateKeyPair()
	}

	fun getPublicKey(pkgName: String, keyName: String): PublicKey {
				val keyStore = KeyStore.getInstance(keystoreProvider)
		keyStore.load(null)

		val aliasName = makeKeyAliasString(pkgName, keyName)
		// Throws when the alias is missing or holds no private key entry; the public key is taken
		// from the certificate stored with that entry.
		val privateKeyEntry = keyStore.getEntry(aliasName, null) as KeyStore.PrivateKeyEntry

		return privateKeyEntry.certificate.publicKey
	}
}
