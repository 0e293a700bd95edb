/*
 * Creates keys and runs ciphers, passing keys, IVs and ciphertext around as Base64 text.
 * createAesKey and createIv each make a fresh 256-bit AES key or a 16-byte IV, store it in
 * LocalStorage and return it. decryptAes and encryptAES use such a key and IV with AES in CBC mode
 * with PKCS5 padding. encryptRsa encrypts with an RSA public key given as PEM-style text, which
 * trimPublicKey reduces to its Base64 body before createPublicKey decodes it.
 */
package com.garmerix.core.utils

import android.content.Context

import com.garmerix.core.enums.StorageKey
import com.garmerix.core.net.EncryptionException
import com.garmerix.core.storage.LocalStorage

import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Encryption {

    fun createAesKey(context: Context): String {
        val keyGen = KeyGenerator.getInstance("AES")
        keyGen.init(256)
        // The 32 key bytes encode to 44 Base64 characters.
        val aesKey = bytesToBase64(keyGen.generateKey().encoded)
        LocalStorage.set(context, StorageKey.AES_KEY, aesKey)

        return aesKey
    }

    fun createIv(context: Context): String {
        val ivRandom = SecureRandom()
        val ivBytes = ByteArray(16)
        ivRandom.nextBytes(ivBytes)
        // The spec only wraps the random bytes, so the stored IV is those 16 bytes, 24 Base64
        // characters long.
        val iv = bytesToBase64(IvParameterSpec(ivBytes).iv)
        LocalStorage.set(context, StorageKey.IV, iv)

        return iv
    }

    fun decryptAes(data: String, aesKey: String, iv: String): String {
        try {
            val secretKey = SecretKeySpec(base64ToBytes(aesKey), "AES")
            val ivSpec = IvParameterSpec(base64ToBytes(iv))
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

            // The plaintext bytes are decoded with the platform default charset, which is UTF-8 on
            // Android and matches toByteArray in encryptAES.
            return String(cipher.doFinal(base64ToBytes(data)))
        }
        catch (exception: BadPaddingException) {
            throw EncryptionException()
        }
    }

    fun encryptAES(data: String, aesKey: String, iv: String): String {
        val secretKey = SecretKeySpec(base64ToBytes(aesKey), "AES")
        val ivSpec = IvParameterSpec(base64ToBytes(iv))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        return bytesToBase64(cipher.doFinal(data.toByteArray()))
    }

    fun encryptRsa(data: String, publicKey: String): String {
        // PKCS1 padding limits the plaintext to the key size minus 11 bytes, for example 245 bytes
        // with a 2048-bit key.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, createPublicKey(publicKey))

        return bytesToBase64(cipher.doFinal(data.toByteArray()))
    }

    fun base64ToBytes(value: String): ByteArray = Base64.getDecoder().decode(value)

    fun bytesToBase64(value: ByteArray): String = Base64.getEncoder().encodeToString(value)

    /**
     * X509EncodedKeySpec expects the DER bytes of the key, which is why the PEM header, footer and
     * line breaks must be removed before decoding.
     */
    fun createPublicKey(value: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(base64ToBytes(trimPublicKey(value))))

    fun trimPublicKey(key: String): String =
        key.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\n", "")
}
