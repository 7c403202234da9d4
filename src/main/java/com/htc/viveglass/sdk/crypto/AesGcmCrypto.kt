/*
 * Encrypts and decrypts with AES-GCM. The key is the SHA-256 hash of the shared secret, so a
 * secret of any length gives a 32-byte AES-256 key. Every encryption uses a fresh random 12-byte
 * IV, which is put in front of the output. The WithLength pair also writes the ciphertext length
 * as a 4-byte big-endian int after the IV and checks it when decrypting. Each encrypt method must
 * be paired with its own decrypt method, because the two layouts differ.
 */
package com.htc.viveglass.sdk.crypto

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesGcmCrypto(sharedSecret: ByteArray) {

    private val secretKey: SecretKeySpec

    init {
        val digest = MessageDigest.getInstance("SHA-256")
        // The 32-byte digest makes this an AES-256 key.
        val hash = digest.digest(sharedSecret)
        secretKey = SecretKeySpec(hash, "AES")
    }

    /**
     * Encrypt: 格式 = IV (12 bytes) + CipherText
     */
    fun encrypt(plaintext: ByteArray): ByteArray {
        val iv = ByteArray(IV_SIZE)
        SecureRandom().nextBytes(iv)  // 每次 IV 隨機

        // Creating a Cipher on each call means the methods share no mutable cipher state between
        // threads.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_SIZE * 8, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)
        // The output is the plaintext length plus the 16-byte tag at its end. Example: 100 bytes
        // become 116, and with the IV the result is 128.
        val ciphertext = cipher.doFinal(plaintext)

        // IV + CipherText
        val result = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, result, 0, iv.size)
        System.arraycopy(ciphertext, 0, result, iv.size, ciphertext.size)
        return result
    }

    /**
     * Encrypt with explicit length: 格式 = IV (12) + Length (4) + CipherText
     */
    fun encryptWithLength(plaintext: ByteArray): ByteArray {
        val iv = ByteArray(IV_SIZE)
        SecureRandom().nextBytes(iv)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_SIZE * 8, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)
        val ciphertext = cipher.doFinal(plaintext)

        // Length (4 bytes, big endian)
        val length = ByteBuffer.allocate(4).putInt(ciphertext.size).array()

        // IV + Length + CipherText
        val result = ByteArray(iv.size + length.size + ciphertext.size)
        // The IV starts at 0, the length at 12 and the ciphertext at 16.
        var offset = 0
        System.arraycopy(iv, 0, result, offset, iv.size)
        offset += iv.size
        System.arraycopy(length, 0, result, offset, length.size)
        offset += length.size
        System.arraycopy(ciphertext, 0, result, offset, ciphertext.size)
        return result
    }

    /**
     * Decrypt: 格式 = IV (12 bytes) + CipherText
     */
    fun decrypt(encrypted: ByteArray): ByteArray {
        // Input must hold at least IV plus tag; exactly 28 bytes is an empty plaintext.
        require(encrypted.size >= IV_SIZE + GCM_TAG_SIZE) { "Encrypted data too short" }

        val iv = encrypted.copyOfRange(0, IV_SIZE)
        val ciphertext = encrypted.copyOfRange(IV_SIZE, encrypted.size)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_SIZE * 8, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        // doFinal checks the tag and throws AEADBadTagException if the data or key don't match.
        return cipher.doFinal(ciphertext)
    }

    /**
     * Decrypt with explicit length: 格式 = IV (12) + Length (4) + CipherText
     */
    fun decryptWithLength(encrypted: ByteArray): ByteArray {
        // The minimum is 32 bytes: 12 for the IV, 4 for the length and 16 for the tag.
        require(encrypted.size >= IV_SIZE + 4 + GCM_TAG_SIZE) { "Encrypted data too short" }

        val iv = encrypted.copyOfRange(0, IV_SIZE)
        // ByteBuffer reads big-endian by default, which matches encryptWithLength.
        val length = ByteBuffer.wrap(encrypted, IV_SIZE, 4).int
        val ciphertext = encrypted.copyOfRange(IV_SIZE + 4, encrypted.size)

        // Input that is cut short or has extra bytes fails here with IllegalArgumentException,
        // before any decryption.
        require(ciphertext.size == length) { "Length mismatch: expected $length, got ${ciphertext.size}" }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_SIZE * 8, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        return cipher.doFinal(ciphertext)
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12      // 96 bits
        const val GCM_TAG_SIZE = 16 // 128 bits
    }
}
