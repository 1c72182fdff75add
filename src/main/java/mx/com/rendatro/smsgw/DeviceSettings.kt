/*
 * Holds the device's gateway settings as one JSON string under a single preference key. load
 * parses that string and falls back to defaults when it is absent or unparseable, and save writes
 * it with toJson. merge and setPassphrase both load, copy and save, so each change rewrites the
 * whole object. merge applies remote payloads to every field except the passphrase, which only
 * setPassphrase changes.
 */
package mx.com.rendatro.smsgw

import android.content.Context
import org.json.JSONObject

/** Device settings, persisted as JSON in the app preferences. */
data class DeviceSettings(
    val simSelectionMode: String = "OSDefault",
    val limitPeriod: String = "Disabled",
    val limitValue: Int = 0,
    val sendIntervalMin: Int = 0,
    val sendIntervalMax: Int = 0,
    val logLifetimeDays: Int = 14,
    val pingIntervalSec: Int = 60,
    val encryptionPassphrase: String? = null,
) {
    fun toJson(): String = JSONObject().apply {
        put("simSelectionMode", simSelectionMode)
        put("limitPeriod", limitPeriod)
        put("limitValue", limitValue)
        put("sendIntervalMin", sendIntervalMin)
        put("sendIntervalMax", sendIntervalMax)
        put("logLifetimeDays", logLifetimeDays)
        put("pingIntervalSec", pingIntervalSec)
        // A null passphrase is left out rather than written as JSON null, and fromJson reads the
        // missing key back as null.
        if (encryptionPassphrase != null) put("encryptionPassphrase", encryptionPassphrase)
    }.toString()

    companion object {
        private const val KEY = "settings_json"

        fun load(ctx: Context): DeviceSettings {
            // With no stored value, the constructor defaults are returned.
            val raw = Prefs.get(ctx).getString(KEY, null) ?: return DeviceSettings()
            return try {
                fromJson(JSONObject(raw))
            } catch (e: Exception) {
                DeviceSettings()
            }
        }

        fun save(ctx: Context, s: DeviceSettings) {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a following load sees the new value.
            Prefs.get(ctx).edit().putString(KEY, s.toJson()).apply()
        }

        /** Applies a payload over the current settings (fields absent in the
         *  payload, and the passphrase, are left unchanged) and persists. */
        fun merge(ctx: Context, j: JSONObject): DeviceSettings {
            val cur = load(ctx)
            val next = cur.copy(
                simSelectionMode = j.optString("simSelectionMode", cur.simSelectionMode),
                limitPeriod = j.optString("limitPeriod", cur.limitPeriod),
                limitValue = j.optInt("limitValue", cur.limitValue),
                sendIntervalMin = j.optInt("sendIntervalMin", cur.sendIntervalMin),
                sendIntervalMax = j.optInt("sendIntervalMax", cur.sendIntervalMax),
                logLifetimeDays = j.optInt("logLifetimeDays", cur.logLifetimeDays),
                pingIntervalSec = j.optInt("pingIntervalSec", cur.pingIntervalSec),
            )
            save(ctx, next)
            return next
        }

        fun setPassphrase(ctx: Context, passphrase: String?) {
            val cur = load(ctx)
            // Blank input, like null, clears the passphrase; for example "  " is stored as null.
            save(ctx, cur.copy(encryptionPassphrase = passphrase?.ifBlank { null }))
        }

        fun hasPassphrase(ctx: Context): Boolean =
            load(ctx).encryptionPassphrase != null

        // These fallbacks repeat the constructor defaults and must stay equal to them, or a partly
        // stored JSON would load differently from a fresh DeviceSettings().
        private fun fromJson(j: JSONObject) = DeviceSettings(
            simSelectionMode = j.optString("simSelectionMode", "OSDefault"),
            limitPeriod = j.optString("limitPeriod", "Disabled"),
            limitValue = j.optInt("limitValue", 0),
            sendIntervalMin = j.optInt("sendIntervalMin", 0),
            sendIntervalMax = j.optInt("sendIntervalMax", 0),
            logLifetimeDays = j.optInt("logLifetimeDays", 14),
            pingIntervalSec = j.optInt("pingIntervalSec", 60),
            encryptionPassphrase = j.optString("encryptionPassphrase", null)?.ifBlank { null },
        )
    }
}
