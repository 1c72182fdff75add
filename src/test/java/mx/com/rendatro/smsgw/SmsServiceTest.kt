/*
 * Starts SmsService through Robolectric with request intents and reads what it logs under "smsgw".
 * A 200-character body for SIM 2 goes out on that SIM and logs sent=true once the radio reports.
 * An encrypted body logs a failure while no passphrase is stored; after setPassphrase, the
 * decrypted text is what gets sent.
 */
package mx.com.rendatro.smsgw

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SmsServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val to = "+5215550002"

    @Before fun sims() = twoSims(ctx)

    private fun request(body: String, simNumber: Int) =
        Intent(ctx, SmsService::class.java).putExtra("to", to).putExtra("body", body).putExtra("simNumber", simNumber)

    private fun start(request: Intent): SmsService {
        // Flags 0 and start id 1. Idling the main looper runs the coroutine the service launched
        // on Dispatchers.Main until it waits for the radio.
        val service = Robolectric.buildService(SmsService::class.java, request).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    /**
     * Matches the start of the "to: result" line the service logs; the part in brackets comes from
     * SendResult's text form.
     */
    private fun logged(result: String) = ShadowLog.getLogsForTag("smsgw").any { it.msg.startsWith("$to: SendResult($result") }

    @Test fun sendsOnTheChosenSimAndLogsTheResult() {
        val service = start(request("x".repeat(200), 2))
        fire(ctx, shadowOf(Sim.manager(service, 2, null)).lastSentMultipartTextMessageParams.sentIntents)
        assertTrue(logged("sent=true"))
    }

    @Test fun encryptedBodyIsDecryptedWithTheStoredPassphrase() {
        val encrypted = request(Crypto.encrypt("clave", "hola"), 1).putExtra("encrypted", true)
        start(encrypted)
        // The refusal happens before any sending, so deliveredOk is null and the reason names the
        // missing passphrase.
        assertTrue(logged("sent=false, deliveredOk=null, reason=no passphrase set"))
        DeviceSettings.setPassphrase(ctx, "clave")
        val service = start(encrypted)
        // The decrypted "hola" fits in one part, so a single part is sent.
        assertEquals(listOf("hola"), shadowOf(Sim.manager(service, 1, null)).lastSentMultipartTextMessageParams.parts)
    }
}
