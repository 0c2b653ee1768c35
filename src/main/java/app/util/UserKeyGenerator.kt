package app.util

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object UserKeyGenerator {
    /**
     * Generates a key with the alias "UserLogin" in the Android keystore.
     *
     * @return a new AES/CBC key
     */
    fun generateUserLoginKey(): SecretKey {
        val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        // The keystore allows one entry per alias, so generating again replaces the earlier
        // "UserLogin" key, and data encrypted with that key can no longer be decrypted.
        val keyGenParameterSpec = KeyGenParameterSpec.Builder("UserLogin", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .build()
        keyGenerator.init(keyGenParameterSpec)
        return keyGenerator.generateKey()
    }
}
