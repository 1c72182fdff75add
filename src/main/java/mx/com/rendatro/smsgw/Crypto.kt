/*
 * Encrypts and decrypts text under a passphrase as a self-describing Base64 envelope. encrypt
 * draws a random salt and IV, derives an AES key through deriveKey and joins magic, salt, IV and
 * GCM output; decrypt splits those fixed-width fields back out and rebuilds the key from the
 * stored salt, so only the passphrase must be shared.
 */
package mx.com.rendatro.smsgw

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM message encryption.
 *
 * Envelope (Base64):  magic(6) | salt(16) | iv(12) | ciphertext+tag
 * Key derivation:     PBKDF2-HMAC-SHA256, 100k iterations, 256-bit
 */
object Crypto {
    /**
     * Written as 6 ASCII bytes at the front of each envelope; decrypt rejects any buffer whose
     * first 6 bytes differ.
     */
    private const val MAGIC = "smsgw1"
    private const val KEY_ITER = 100_000
    private const val KEY_BITS = 256

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun deriveKey(passphrase: String, salt: ByteArray): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, KEY_ITER, KEY_BITS)
        return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
    }

    fun encrypt(passphrase: String, plaintext: String): String {
        // A fresh salt per message gives each envelope its own derived key, and each call runs the
        // full PBKDF2 derivation.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
        val ct = c.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // Example: plaintext "hi" gives 2 ciphertext bytes plus a 16-byte tag, so 6+16+12+18 = 52
        // bytes, encoded as 72 Base64 characters.
        return Base64.encodeToString(MAGIC.toByteArray(Charsets.US_ASCII) + salt + iv + ct, Base64.NO_WRAP)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(passphrase: String, envelopeB64: String): String {
        val buf = Base64.decode(envelopeB64, Base64.NO_WRAP)
        // 6 + 16 + 12 = 34 bytes of header come before the GCM output.
        val hdr = MAGIC.length + 16 + 12
        require(buf.size > hdr) { "ciphertext too short" }
        val magic = String(buf.copyOfRange(0, MAGIC.length), Charsets.US_ASCII)
        require(magic == MAGIC) { "bad magic" }
        val salt = buf.copyOfRange(MAGIC.length, MAGIC.length + 16)
        val iv = buf.copyOfRange(MAGIC.length + 16, hdr)
        val ct = buf.copyOfRange(hdr, buf.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A wrong passphrase or altered envelope fails the tag check in doFinal, which throws
        // AEADBadTagException, a BadPaddingException subclass.
        c.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
        return String(c.doFinal(ct), Charsets.UTF_8)
    }
}
