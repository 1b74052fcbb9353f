/*
 * Encrypts and decrypts settings-backup bytes with AES-GCM under one key derived from a constant
 * string. encrypt writes the magic header, a fresh random 12-byte IV, then ciphertext with tag.
 * decrypt checks the header through isEncrypted, splits the IV off, and returns null on any
 * failure.
 */
package space.renlenia.player.data

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Шифрование файла бэкапа настроек (AES-GCM) фиксированным ключом.
 * Формат: MAGIC + IV + ciphertext с тегом.
 */
object BackupCrypto {
    private val MAGIC = "TAPTVBK1".toByteArray()

    /**
     * Computed lazily once; the 32-byte SHA-256 digest gives an AES-256 key.
     */
    private val key: SecretKeySpec by lazy {
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "RenleNia-backup-v1|space.renlenia.player".toByteArray(Charsets.UTF_8),
        )
        SecretKeySpec(digest, "AES")
    }

    fun encrypt(plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return MAGIC + iv + cipher.doFinal(plain)
    }

    /** Расшифровать данные или вернуть null, если формат не тот или данные битые. */
    fun decrypt(data: ByteArray): ByteArray? {
        if (!isEncrypted(data)) return null
        // Input must be longer than 36 bytes (8 magic + 12 IV + 16 tag).
        if (data.size <= MAGIC.size + IV_LEN + TAG_BITS / 8) return null
        val iv = data.copyOfRange(MAGIC.size, MAGIC.size + IV_LEN)
        val ct = data.copyOfRange(MAGIC.size + IV_LEN, data.size)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            cipher.doFinal(ct)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Checks only the length and the magic prefix, not whether the data decrypts.
     */
    fun isEncrypted(data: ByteArray): Boolean =
        data.size >= MAGIC.size + IV_LEN + TAG_BITS / 8 &&
            MAGIC.indices.all { data[it] == MAGIC[it] }

    private const val IV_LEN = 12
    private const val TAG_BITS = 128
}
