package mx.com.rendatro.smsgw

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.os.Looper
import android.telephony.SubscriptionManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Test helpers playing the phone's part: two active SIMs (subscriptions 21 and 22). */
fun twoSims(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
    shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(21).buildSubscriptionInfo(),
        SubscriptionInfoBuilder.newBuilder().setId(22).buildSubscriptionInfo(),
    )
}

/** The radio's part: reports each part with its code (RESULT_OK where none is given). */
fun fire(app: Application, intents: List<PendingIntent>, vararg codes: Int) {
    intents.forEachIndexed { n, pi -> pi.send(app, codes.getOrElse(n) { Activity.RESULT_OK }, null) }
    shadowOf(Looper.getMainLooper()).idle()
}
