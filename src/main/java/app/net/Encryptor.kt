package app.net

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Encryptor {
    /**
     * AES with the MD5 of the key text as its key; the cipher text comes out as lowercase hex.
     */
    fun encrypt(key: String, text: String): String {
        val keyBytes = MessageDigest.getInstance("MD5").digest(key.toByteArray())
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
        return cipher.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
