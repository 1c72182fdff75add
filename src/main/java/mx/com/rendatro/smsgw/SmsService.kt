package mx.com.rendatro.smsgw

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The start: Android starts it with an Intent whose extras are one send request:
 * to, body (or data + port), simNumber (1-based), priority, withDeliveryReport, encrypted.
 * Logs the SendResult under the tag "smsgw" and stops for that start id.
 */
class SmsService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            val to = intent?.getStringExtra("to")
            // A request that can't be sent is logged as a failed result; the service stays up.
            val result = try {
                send(intent!!)
            } catch (e: Exception) {
                SendResult(false, reason = e.message ?: e.toString())
            }
            Log.i("smsgw", "$to: $result")
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private suspend fun send(i: Intent): SendResult {
        val s = DeviceSettings.load(this)
        var body = i.getStringExtra("body")
        if (i.getBooleanExtra("encrypted", false)) {
            val passphrase = s.encryptionPassphrase ?: return SendResult(false, reason = "no passphrase set")
            body = Crypto.decrypt(passphrase, body!!)
        }
        while (true) {
            try {
                RateLimiter.acquire(this, i.getIntExtra("priority", 0))
                break
            } catch (e: RateLimiter.WaitException) {
                delay(e.waitMs)
            }
        }
        val to = i.getStringExtra("to")!!
        val simNumber = if (i.hasExtra("simNumber")) i.getIntExtra("simNumber", 0) else null
        val data = i.getByteArrayExtra("data")
        val result = if (data != null) {
            SmsSender.sendData(this, to, i.getIntExtra("port", 0), data, simNumber, s.simSelectionMode)
        } else {
            SmsSender.send(
                this, to, body!!, simNumber, s.simSelectionMode,
                i.getBooleanExtra("withDeliveryReport", false),
            )
        }
        RateLimiter.record()
        return result
    }
}
