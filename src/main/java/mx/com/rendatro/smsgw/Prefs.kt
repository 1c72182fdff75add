/*
 * Stores connection settings as nullable strings in one private SharedPreferences file, and each
 * Context extension property reads on get and writes with apply() on set.
 */
package mx.com.rendatro.smsgw

import android.content.Context
import android.content.SharedPreferences

object Prefs {
  private const val NAME = "smsgw"
  fun get(ctx: Context): SharedPreferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

  var Context.wsUrl: String?
    get() = get(this).getString("wsUrl", null)
    set(v) = get(this).edit().putString("wsUrl", v).apply()

  var Context.token: String?
    get() = get(this).getString("token", null)
    set(v) = get(this).edit().putString("token", v).apply()

  /**
   * Persisted under the key deviceId.
   */
  var Context.pairedDeviceId: String?
    get() = get(this).getString("deviceId", null)
    set(v) = get(this).edit().putString("deviceId", v).apply()
}
