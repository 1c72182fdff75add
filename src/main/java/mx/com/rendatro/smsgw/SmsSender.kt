/*
 * Sends text and binary SMS through the manager returned by Sim.manager and turns the platform's
 * asynchronous sent and delivered broadcasts into a suspending SendResult. Each call builds
 * broadcast actions unique to that call, registers receivers for them, then attaches matching
 * PendingIntents to the send call. For text, each receiver collects one result code per message
 * part and completes a CompletableDeferred once the count reaches the part total. The caller
 * awaits the sent result first, then delivery, with a two-minute limit.
 */
package mx.com.rendatro.smsgw

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Envía SMS con callbacks sent/delivered por parte.
 * Devuelve cuando TODAS las partes reportan el estado (o timeout).
 */
object SmsSender {

    suspend fun send(
        ctx: Context,
        to: String,
        body: String,
        simNumber: Int?,
        simSelectionMode: String?,
        withDeliveryReport: Boolean,
    ): SendResult {
        // The random UUID suffix makes both actions unique to this call, so concurrent sends never
        // receive each other's broadcasts.
        val txId = UUID.randomUUID().toString()
        val sentAction = "mx.com.rendatro.smsgw.SMS_SENT.$txId"
        val deliveredAction = "mx.com.rendatro.smsgw.SMS_DELIVERED.$txId"
        val sm = Sim.manager(ctx, simNumber, simSelectionMode)

        // divideMessage splits the body to fit SMS size limits, and totalParts is how many
        // broadcasts each receiver waits for.
        val parts = sm.divideMessage(body)
        val totalParts = parts.size
        val sentResults = mutableListOf<Int>()
        val deliveredResults = mutableListOf<Int>()
        val sentDone = CompletableDeferred<SendResult>()
        val deliveredDone = CompletableDeferred<Boolean?>()

        val sentReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Results are checked only by count and content, so the order in which parts
                // report does not matter.
                sentResults.add(resultCode)
                if (sentResults.size == totalParts) {
                    try { c.unregisterReceiver(this) } catch (_: Exception) {}
                    // Every part must report RESULT_OK; any other code fails the whole send, and
                    // the reason lists all codes, for example "codes=-1,1" for two parts.
                    val allOk = sentResults.all { it == Activity.RESULT_OK }
                    if (allOk) sentDone.complete(SendResult(true))
                    else sentDone.complete(
                        SendResult(false, reason = "sms failed: codes=${sentResults.joinToString(",")}")
                    )
                }
            }
        }
        val deliveredReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                deliveredResults.add(resultCode)
                if (deliveredResults.size == totalParts) {
                    try { c.unregisterReceiver(this) } catch (_: Exception) {}
                    // Completes true only if every part was delivered OK, otherwise false.
                    deliveredDone.complete(deliveredResults.all { it == Activity.RESULT_OK })
                }
            }
        }

        ctx.registerReceiver(sentReceiver, IntentFilter(sentAction), Context.RECEIVER_NOT_EXPORTED)
        if (withDeliveryReport) {
            ctx.registerReceiver(deliveredReceiver, IntentFilter(deliveredAction), Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Completing with null up front marks delivery as not requested.
            deliveredDone.complete(null)
        }

        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val sentPIs = ArrayList<PendingIntent>(totalParts)
        val deliveredPIs = ArrayList<PendingIntent>(totalParts)
        for (i in 0 until totalParts) {
            // Intent extras do not make PendingIntents distinct, so each part gets its own request
            // code: part 0 falls in 10000–19999, part 1 in 20000–29999.
            sentPIs.add(
                PendingIntent.getBroadcast(
                    ctx, (i + 1) * 10000 + (0..9999).random(),
                    Intent(sentAction).setPackage(ctx.packageName).putExtra("idx", i),
                    flags,
                )
            )
            // Uses a step of 10001, so part 0 falls in 10001–20000 and part 1 in 20002–30001.
            deliveredPIs.add(
                PendingIntent.getBroadcast(
                    ctx, (i + 1) * 10001 + (0..9999).random(),
                    Intent(deliveredAction).setPackage(ctx.packageName).putExtra("idx", i),
                    flags,
                )
            )
        }

        try {
            sm.sendMultipartTextMessage(
                to, null, parts, sentPIs,
                if (withDeliveryReport) deliveredPIs else null,
            )
        } catch (e: Exception) {
            // If the send call throws, no broadcasts will arrive, so both receivers are removed;
            // the catch also covers a delivered receiver that was never registered.
            try { ctx.unregisterReceiver(sentReceiver) } catch (_: Exception) {}
            try { ctx.unregisterReceiver(deliveredReceiver) } catch (_: Exception) {}
            return SendResult(false, reason = e.message ?: "send throw")
        }

        // Suspends until every part's sent broadcast has arrived; this step has no timeout.
        val sent = sentDone.await()
        if (!sent.sent) {
            // A failed send means delivery is not awaited, so its receiver is removed here.
            try { ctx.unregisterReceiver(deliveredReceiver) } catch (_: Exception) {}
            return sent
        }

        if (!withDeliveryReport) return sent.copy(deliveredOk = null)

        // timeout generoso de 2 min para reportes de entrega
        val delivered = withTimeoutOrNull(120_000) { deliveredDone.await() }
        // Null here means not every part reported delivery within two minutes; stop listening then.
        if (delivered == null) try { ctx.unregisterReceiver(deliveredReceiver) } catch (_: Exception) {}
        // deliveredOk is true or false, or null when the two-minute wait ran out.
        return sent.copy(deliveredOk = delivered)
    }

    /** Envía un binary SMS (DATA_SMS). */
    suspend fun sendData(
        ctx: Context,
        to: String,
        port: Int,
        data: ByteArray,
        simNumber: Int?,
        simSelectionMode: String?,
    ): SendResult {
        val txId = UUID.randomUUID().toString()
        val sentAction = "mx.com.rendatro.smsgw.DSMS_SENT.$txId"
        val sent = CompletableDeferred<SendResult>()
        // Only one PendingIntent is sent, so the receiver unregisters and completes on the first
        // broadcast it gets.
        val rcv = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                try { c.unregisterReceiver(this) } catch (_: Exception) {}
                if (resultCode == Activity.RESULT_OK) sent.complete(SendResult(true))
                else sent.complete(SendResult(false, reason = "data sms failed code=$resultCode"))
            }
        }
        ctx.registerReceiver(rcv, IntentFilter(sentAction), Context.RECEIVER_NOT_EXPORTED)
        val sm = Sim.manager(ctx, simNumber, simSelectionMode)
        val pi = PendingIntent.getBroadcast(
            ctx, (0..Int.MAX_VALUE).random(),
            Intent(sentAction).setPackage(ctx.packageName),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            // toShort keeps only the low 16 bits of port. No delivery intent is passed, so the
            // result reflects only the sent status.
            sm.sendDataMessage(to, null, port.toShort(), data, pi, null)
        } catch (e: Exception) {
            try { ctx.unregisterReceiver(rcv) } catch (_: Exception) {}
            return SendResult(false, reason = e.message ?: "send throw")
        }
        // Suspends until the sent broadcast arrives, with no timeout.
        return sent.await()
    }
}
