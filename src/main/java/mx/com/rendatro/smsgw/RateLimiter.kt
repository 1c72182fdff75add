/*
 * Spaces out sends below priority 100. acquire first sleeps so that a random gap of min to max
 * seconds separates it from the previous acquire, then counts sends in a sliding window and throws
 * WaitException when the limit is full. Only record adds window timestamps, so it must be called
 * after each send.
 */
package mx.com.rendatro.smsgw

import android.content.Context
import kotlinx.coroutines.delay
import kotlin.collections.ArrayDeque
import kotlin.random.Random

object RateLimiter {
  private val sends = ArrayDeque<Long>() // timestamps
  private var lastSentAt = 0L

  class WaitException(val waitMs: Long) : Exception("rate limit wait ${waitMs}ms")

  suspend fun acquire(ctx: Context, priority: Int) {
    if (priority >= 100) return // high priority skips both the interval and the limit

    val s = DeviceSettings.load(ctx)

    val now = System.currentTimeMillis()
    if (s.sendIntervalMax > 0) {
      val min = s.sendIntervalMin.coerceAtLeast(0) * 1000L
      val max = s.sendIntervalMax.coerceAtLeast(s.sendIntervalMin) * 1000L
      // E.g. min 2, max 5, drawn 3000 ms, 1000 ms since last: sleeps 2000 ms.
      val need = Random.nextLong(min, max + 1) - (now - lastSentAt)
      if (need > 0) delay(need)
    }

    val windowMs =
            when (s.limitPeriod) {
              "PerMinute" -> 60_000L
              "PerHour" -> 3_600_000L
              "PerDay" -> 86_400_000L
              else -> 0L
            }
    if (windowMs > 0 && s.limitValue > 0) {
      synchronized(sends) {
        val cutoff = System.currentTimeMillis() - windowMs
        while (sends.isNotEmpty() && sends.first() < cutoff) sends.removeFirst()
        if (sends.size >= s.limitValue) {
          // Wait until the oldest send leaves the window.
          val waitMs = (sends.first() + windowMs) - System.currentTimeMillis()
          if (waitMs > 0) throw WaitException(waitMs)
        }
      }
    }

    lastSentAt = System.currentTimeMillis()
  }

  fun record() {
    synchronized(sends) { sends.add(System.currentTimeMillis()) }
  }
}
