/*
 * Runs AES-256 in CBC mode and RSA with PKCS#1 padding through JCA ciphers, passing every key, IV
 * and ciphertext around as Base64 strings. createAesKey and createIv generate fresh material and
 * also store it through LocalStorage; those Base64 strings are then passed to encryptAES and
 * decryptAes. encryptRsa accepts a PEM or bare Base64 key, which createPublicKey strips and parses
 * as an X.509 public key.
 */
package com.garmerix.jabi.utils

import android.content.Context
import com.garmerix.jabi.storage.LocalStorage
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class Encryption {
    companion object {
        private const val AES_ALGORITHM = "AES/CBC/PKCS5Padding"
        /**
         * 16 bytes is the AES block size, which CBC requires as the IV length; the Base64 form is
         * 24 characters.
         */
        private const val AES_IV_LENGTH = 16
        private const val AES_KEY_GENERATOR = "AES"
        /**
         * In bits: the encoded key is 32 bytes, 44 Base64 characters.
         */
        private const val AES_KEY_LENGTH = 256
        private const val RSA_ALGORITHM = "RSA/ECB/PKCS1Padding"
        private const val RSA_KEY_FACTORY = "RSA"

        fun createAesKey(context: Context): String {
            val generator: KeyGenerator = KeyGenerator.getInstance(AES_KEY_GENERATOR).apply {
                init(AES_KEY_LENGTH)
            }
            val keyBytes = generator.generateKey().encoded
            return bytesToBase64(keyBytes).also { LocalStorage.setAesKey(it, context) }
        }

        fun createIv(context: Context): String {
            val iv = SecureRandom().let {
                val randomBytes = ByteArray(AES_IV_LENGTH)
                it.nextBytes(randomBytes)
                return@let IvParameterSpec(randomBytes)
            }.iv

            return bytesToBase64(iv).also { LocalStorage.setIv(it, context) }
        }

        fun decryptAes(data: String, aesKey: String, iv: String): String {
            val key = SecretKeySpec(base64ToBytes(aesKey), AES_KEY_GENERATOR)

            val ivSpec = IvParameterSpec(base64ToBytes(iv))

            // doFinal throws BadPaddingException when the last block's padding does not check out,
            // which a wrong key or IV usually causes.
            val decryptedBytes = Cipher.getInstance(AES_ALGORITHM).apply {
                init(Cipher.DECRYPT_MODE, key, ivSpec)
            }.doFinal(base64ToBytes(data))

            // Kotlin decodes these bytes as UTF-8, matching the default of toByteArray in
            // encryptAES.
            return String(decryptedBytes)
        }

        @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        fun encryptAES(data: String, aesKey: String, iv: String): String {
            val key = SecretKeySpec(base64ToBytes(aesKey), AES_KEY_GENERATOR)
            val ivSpec = IvParameterSpec(base64ToBytes(iv))

            val encryptedBytes = Cipher.getInstance(AES_ALGORITHM).apply {
                init(Cipher.ENCRYPT_MODE, key, ivSpec)
            }.doFinal(data.toByteArray())

            // PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of input give 16 bytes of
            // ciphertext, 24 Base64 characters.
            return bytesToBase64(encryptedBytes)
        }

        /**
         * PKCS#1 v1.5 padding uses 11 bytes, so data may be at most the modulus size minus 11,
         * e.g. 245 bytes for a 2048-bit key; longer input makes doFinal throw.
         */
        fun encryptRsa(data: String, privateKey: String): String {
            val encryptedBytes = Cipher.getInstance(RSA_ALGORITHM).apply {
                init(Cipher.ENCRYPT_MODE, createPublicKey(privateKey))
            }.doFinal(data.toByteArray())

            return bytesToBase64(encryptedBytes)
        }

        /**
         * The basic decoder throws IllegalArgumentException on line breaks and other characters
         * outside the alphabet.
         */
        private fun base64ToBytes(value: String): ByteArray = Base64.getDecoder().decode(value)

        private fun bytesToBase64(value: ByteArray): String = Base64.getEncoder().encodeToString(value)

        @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        private fun createPublicKey(value: String): PublicKey {
            val publicKey = base64ToBytes(trimPublicKey(value))
            val keySpec = X509EncodedKeySpec(publicKey)
            return KeyFactory.getInstance(RSA_KEY_FACTORY).generatePublic(keySpec)
        }

        /**
         * Input without the markers passes through with only its newlines removed, so a bare
         * Base64 key works as well.
         */
        private fun trimPublicKey(key: String): String =
            key
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\n", "")
    }
}
