/*
 * Exercises RateLimiter.acquire against saved DeviceSettings. With one send per minute and one
 * send recorded, priority 0 is refused with a wait and priority 100 passes. A one-second interval
 * makes the next acquire suspend rather than throw.
 */
package mx.com.rendatro.smsgw

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RateLimiterTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun fullWindowThrowsTheWaitUnlessHighPriority() = runBlocking {
        DeviceSettings.save(ctx, DeviceSettings(limitPeriod = "PerMinute", limitValue = 1))
        RateLimiter.record()
        val e = assertThrows(RateLimiter.WaitException::class.java) { runBlocking { RateLimiter.acquire(ctx, 0) } }
        // The wait is positive and never longer than the one-minute window.
        assertTrue(e.waitMs in 1..60_000)
        RateLimiter.acquire(ctx, 100)
    }

    @Test fun intervalSpacesSends() = runBlocking {
        DeviceSettings.save(ctx, DeviceSettings(sendIntervalMin = 1, sendIntervalMax = 1))
        RateLimiter.acquire(ctx, 0)
        val start = System.currentTimeMillis()
        RateLimiter.acquire(ctx, 0)
        // An interval of 1 takes about a second here; the check asks for at least 900 ms.
        assertTrue(System.currentTimeMillis() - start >= 900)
    }
}
