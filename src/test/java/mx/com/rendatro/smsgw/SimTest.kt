/*
 * Checks Sim against two fake SIMs with subscriptions 21 and 22. list gives the active
 * subscription ids, and manager maps 1-based SIM numbers to them. An out-of-range number falls to
 * the selection mode. Without READ_PHONE_STATE, the default SmsManager is used.
 */
package mx.com.rendatro.smsgw

import android.Manifest
import android.content.ContextWrapper
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SimTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun simNumbersAreOneBasedAndOutOfRangeFallsToTheMode() {
        twoSims(ctx)
        assertEquals(listOf(21, 22), Sim.list(ctx))
        assertEquals(22, Sim.manager(ctx, 2, null).subscriptionId)
        // SIM 3 is out of range for two SIMs, so "RoundRobin" picks: the first and second picks
        // differ, and the third repeats the first.
        val picks = List(3) { Sim.manager(ctx, 3, "RoundRobin").subscriptionId }
        assertNotEquals(picks[0], picks[1])
        assertEquals(picks[0], picks[2])
    }

    @Test fun withoutPermissionTheDefaultManagerIsUsed() {
        twoSims(ctx)
        shadowOf(ctx).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(emptyList<Int>(), Sim.list(ctx))
        // Without the permission, manager hands back the very SmsManager the system service gives.
        assertSame(ctx.getSystemService(SmsManager::class.java), Sim.manager(ctx, 1, "RoundRobin"))
        // Below API 31 SmsManager is no system service.
        val oldPhone = object : ContextWrapper(ctx) {
            // Returns null only for the SmsManager service name; manager must still produce a
            // non-null SmsManager.
            override fun getSystemService(name: String) =
                if (name == getSystemServiceName(SmsManager::class.java)) null else super.getSystemService(name)
        }
        assertNotNull(Sim.manager(oldPhone, 1, null))
    }
}
