/*
 * Checks DeviceSettings kept in the Robolectric app's preferences. Loading with nothing stored
 * gives the defaults. Merge applies a JSON payload and saves the result. A blank passphrase clears
 * the stored one, and unreadable stored JSON loads as defaults.
 */
package mx.com.rendatro.smsgw

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun mergeAppliesPayloadButKeepsPassphraseAndMistypedValues() {
        assertEquals(DeviceSettings(), DeviceSettings.load(ctx))
        DeviceSettings.setPassphrase(ctx, "clave")
        val payload = """{"limitPeriod":"PerHour","limitValue":"many","encryptionPassphrase":"x"}"""
        val merged = DeviceSettings.merge(ctx, JSONObject(payload))
        // limitPeriod is taken from the payload. limitValue "many" is not a number, so the default
        // stays, and the payload's encryptionPassphrase "x" is ignored in favour of "clave".
        assertEquals(DeviceSettings(limitPeriod = "PerHour", encryptionPassphrase = "clave"), merged)
        assertEquals(merged, DeviceSettings.load(ctx))
    }

    @Test fun blankPassphraseClearsAndUnreadableJsonGivesDefaults() {
        DeviceSettings.setPassphrase(ctx, "clave")
        assertTrue(DeviceSettings.hasPassphrase(ctx))
        DeviceSettings.setPassphrase(ctx, " ")
        assertFalse(DeviceSettings.hasPassphrase(ctx))
        // Writes broken JSON straight into the settings_json preference, past save.
        Prefs.get(ctx).edit().putString("settings_json", "{roto").commit()
        assertEquals(DeviceSettings(), DeviceSettings.load(ctx))
    }
}
