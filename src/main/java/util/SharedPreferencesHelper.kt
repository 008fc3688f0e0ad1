package util

import android.content.SharedPreferences

/** Reads of preferences that tolerate a value of another type. */
object SharedPreferencesHelper {
    /** The text under [key], or null when there is none or it is not text. */
    @JvmStatic
    fun getString(prefs: SharedPreferences, key: String): String? = prefs.all[key] as? String
}
