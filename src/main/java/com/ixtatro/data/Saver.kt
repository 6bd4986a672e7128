/*
 * Persists flags and numbers in the private "saver" SharedPreferences, and init must run before
 * any access.
 */
package com.ixtatro.data

import android.content.Context
import android.content.SharedPreferences

class Saver {

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("saver", Context.MODE_PRIVATE)
    }

    var googleConversionFirstOpenEventSent: Boolean
        get() = prefs.getBoolean("FIRST_OPEN_SENT", false)
        set(value) = prefs.edit().putBoolean("FIRST_OPEN_SENT", value).apply()

    /**
     * Returns null for a missing key, so callers can tell an unset value from a stored 0.
     */
    fun getInt(key: String): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null

    /**
     * apply writes in the background, but later reads in this process already see the value.
     */
    fun setInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getFloat(key: String): Float? = if (prefs.contains(key)) prefs.getFloat(key, 0f) else null

    fun setFloat(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()

}
