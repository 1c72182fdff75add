/*
 * Checks that the wsUrl, token and pairedDeviceId extension properties on Context read back what
 * was written. pairedDeviceId lands under the "deviceId" key of Prefs.get.
 */
package mx.com.rendatro.smsgw

import mx.com.rendatro.smsgw.Prefs.pairedDeviceId
import mx.com.rendatro.smsgw.Prefs.token
import mx.com.rendatro.smsgw.Prefs.wsUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    @Test fun pairingValuesPersist() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.wsUrl = "ws://localhost:8080/ws"
        ctx.token = "t0k"
        ctx.pairedDeviceId = "dev-1"
        assertEquals(listOf("ws://localhost:8080/ws", "t0k", "dev-1"), listOf(ctx.wsUrl, ctx.token, ctx.pairedDeviceId))
        assertEquals("dev-1", Prefs.get(ctx).getString("deviceId", null))
    }
}
