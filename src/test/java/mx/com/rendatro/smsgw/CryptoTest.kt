/*
 * Checks Crypto's text envelope: encrypting the same text twice gives different envelopes, and one
 * of them decrypts back to the text, accented letter included. Decrypt must refuse a wrong
 * passphrase, a changed first byte and a cut-short envelope, each with its own error.
 */
package mx.com.rendatro.smsgw

import android.util.Base64
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    @Test fun roundTripsWithAFreshEnvelopeEachTime() {
        val envelope = Crypto.encrypt("clave", "hola ñ")
        // Same passphrase and text still give a different envelope, so each encrypt call adds
        // something fresh.
        assertNotEquals(envelope, Crypto.encrypt("clave", "hola ñ"))
        assertEquals("hola ñ", Crypto.decrypt("clave", envelope))
    }

    @Test fun refusesWrongPassphraseBadMagicAndShortInput() {
        val envelope = Crypto.encrypt("clave", "hola")
        assertThrows(AEADBadTagException::class.java) { Crypto.decrypt("otra", envelope) }
        val buf = Base64.decode(envelope, Base64.NO_WRAP).also { it[0] = 'X'.code.toByte() }
        val bad = assertThrows(IllegalArgumentException::class.java) {
            Crypto.decrypt("clave", Base64.encodeToString(buf, Base64.NO_WRAP))
        }
        assertEquals("bad magic", bad.message)
        val short = assertThrows(IllegalArgumentException::class.java) {
            // The 34 bytes still carry the changed first byte, yet the error is about length, so
            // the size check comes before the magic check.
            Crypto.decrypt("clave", Base64.encodeToString(buf.copyOf(34), Base64.NO_WRAP))
        }
        assertEquals("ciphertext too short", short.message)
    }
}
