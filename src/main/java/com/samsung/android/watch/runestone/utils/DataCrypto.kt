/*
 * Manages one RSA key under a fixed alias through KeystoreUtil. makeRsaOaepKey creates the key,
 * and getDataPublicKeyAsBase64String exports its public half as Base64. The export returns null
 * when the key is absent or any step throws.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.util.Base64
import java.security.PublicKey

object DataCrypto {
    const val RSA_DATA_KEY_ALIAS = "RSA_DATA_KEY"

    fun getDataPublicKeyAsBase64String(context: Context): String? {
        var publicKey: String? = null
        try {
            val keystoreUtil = KeystoreUtil
            if (keystoreUtil.isKeyExist(context.packageName, RSA_DATA_KEY_ALIAS)) {
                val rsaPublicKey: PublicKey = keystoreUtil.getPublicKey(context.packageName, RSA_DATA_KEY_ALIAS)
                // NO_WRAP keeps the encoded key on a single line with no line breaks.
                publicKey = Base64.encodeToString(rsaPublicKey.encoded, Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return publicKey
    }

    fun makeRsaOaepKey(context: Context) {
        // The class lock serialises key creation across threads.
        synchronized(DataCrypto::class.java) {
            try {
                KeystoreUtil.makeRsa2048OaepKey(context.packageName, RSA_DATA_KEY_ALIAS)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
