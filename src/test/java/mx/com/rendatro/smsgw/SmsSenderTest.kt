/*
 * Drives SmsSender.send and sendData on SIM 1 and plays the radio with fire, which sends each
 * PendingIntent that SmsManager was handed. In most tests the send starts in an async block on
 * Dispatchers.Unconfined, so it runs until it first suspends and the shadow SmsManager already
 * holds its params when the test reads them. The Deferred result completes only after the reports
 * arrive. One test uses the main dispatcher instead and idles the main looper itself.
 */
@file:OptIn(ExperimentalCoroutinesApi::class)

package mx.com.rendatro.smsgw

import android.os.Looper
import android.telephony.SmsManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsSenderTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Re-reads the shadow of SIM 1's SmsManager on each use, so the latest sent params are seen.
     */
    private val radio get() = shadowOf(Sim.manager(ctx, 1, null))

    @Before fun sims() = twoSims(ctx)

    /**
     * 200 GSM characters exceed one 160-character SMS, so the text splits into the two parts
     * checked below.
     */
    private fun sendText(withDeliveryReport: Boolean) = CoroutineScope(Dispatchers.Unconfined).async {
        SmsSender.send(ctx, "+5215550001", "x".repeat(200), 1, null, withDeliveryReport)
    }

    @Test fun twoPartTextIsSentWhenEveryPartReportsOk() {
        val result = sendText(false)
        val params = radio.lastSentMultipartTextMessageParams
        assertEquals("mx.com.rendatro.smsgw", ctx.packageName)
        assertEquals(2, params.parts.size)
        fire(ctx, params.sentIntents)
        assertEquals(SendResult(true), result.getCompleted())
    }

    @Test fun oneFailedPartFailsTheMessage() {
        val result = sendText(true)
        fire(ctx, radio.lastSentMultipartTextMessageParams.sentIntents, -1, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        // The first part reports -1 (RESULT_OK) and the second RESULT_ERROR_GENERIC_FAILURE (1);
        // both codes appear in the reason, in part order.
        assertEquals(SendResult(false, reason = "sms failed: codes=-1,1"), result.getCompleted())
        // Even with delivery reports asked for, a failed send leaves no receiver registered.
        assertTrue(shadowOf(ctx).registeredReceivers.isEmpty())
    }

    @Test fun deliveryReportsSetDelivered() {
        val result = sendText(true)
        fire(ctx, radio.lastSentMultipartTextMessageParams.sentIntents)
        // With delivery reports on, sent reports alone don't finish the send; it waits for the
        // delivery intents.
        assertFalse(result.isCompleted)
        fire(ctx, radio.lastSentMultipartTextMessageParams.deliveryIntents)
        assertEquals(SendResult(true, deliveredOk = true), result.getCompleted())
    }

    @Test fun unreportedDeliveryStopsListeningAfterTwoMinutes() {
        // Runs on the main dispatcher so that idleFor on the main looper moves time forward for
        // the delivery wait; idle first lets the send reach SmsManager.
        val result = CoroutineScope(Dispatchers.Main).async { SmsSender.send(ctx, "+5215550001", "x", 1, null, true) }
        shadowOf(Looper.getMainLooper()).idle()
        fire(ctx, radio.lastSentMultipartTextMessageParams.sentIntents)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        // No delivery report arrived, so deliveredOk stays at its default while the send still
        // counts as sent.
        assertEquals(SendResult(true), result.getCompleted())
        assertTrue(shadowOf(ctx).registeredReceivers.isEmpty())
    }

    @Test fun dataSmsGoesToItsPort() {
        val result = CoroutineScope(Dispatchers.Unconfined).async {
            SmsSender.sendData(ctx, "+5215550001", 8901, byteArrayOf(1, 2), 1, null)
        }
        val params = radio.lastSentDataMessageParams
        // The Int port 8901 reaches SmsManager as a short destination port.
        assertEquals(8901.toShort(), params.destinationPort)
        assertArrayEquals(byteArrayOf(1, 2), params.data)
        fire(ctx, listOf(params.sentIntent))
        assertEquals(SendResult(true), result.getCompleted())
    }
}
