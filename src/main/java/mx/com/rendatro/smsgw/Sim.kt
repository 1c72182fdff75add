/*
 * Picks the SmsManager for a send. list gathers active subscription IDs, or none without
 * READ_PHONE_STATE. resolveSubId chooses one by 1-based SIM number, round-robin or random mode,
 * and manager binds to it or falls back to the default when none is chosen. The round-robin
 * counter is shared across calls.
 */
package mx.com.rendatro.smsgw

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.app.ActivityCompat
import kotlin.random.Random

object Sim {
  private var rrIndex = 0

  fun list(ctx: Context): List<Int> {
    if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED
    )
            return emptyList()
    return SubscriptionManager.from(ctx).activeSubscriptionInfoList?.map { it.subscriptionId } ?: emptyList()
  }

  /** SIMs 1-based. Sin selección válida se usa el SmsManager por defecto. */
  fun manager(ctx: Context, simNumber: Int?, mode: String?): SmsManager {
    val subs = list(ctx)
    val target = resolveSubId(subs, simNumber, mode)
    return if (target != null) {
      // From API 31 the per-subscription manager is derived from the system service; earlier, the
      // deprecated static factory is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ctx.getSystemService(SmsManager::class.java).createForSubscriptionId(target)
      } else {
        @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(target)
      }
    } else {
      // Below API 31 SmsManager is no system service.
      ctx.getSystemService(SmsManager::class.java) ?: @Suppress("DEPRECATION") SmsManager.getDefault()
    }
  }

  private fun resolveSubId(subs: List<Int>, simNumber: Int?, mode: String?): Int? {
    if (subs.isEmpty()) return null
    return when {
      // An out-of-range simNumber falls through to the mode, e.g. 3 with two SIMs.
      simNumber != null && simNumber in 1..subs.size -> subs[simNumber - 1]
      mode == "RoundRobin" -> subs[(rrIndex++) % subs.size]
      mode == "Random" -> subs[Random.nextInt(subs.size)]
      else -> null
    }
  }
}
