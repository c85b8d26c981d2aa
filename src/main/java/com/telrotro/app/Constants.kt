package com.telrotro.app

import android.content.Context

/**
 * The session store. What is set with a Context persists in SharedPreferences.
 */
object Constants {
    private const val PREFS = "session"
    private var userId: String? = null

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun getUserId(context: Context?): String? {
        if (userId == null && context != null) userId = prefs(context).getString("userId", null)
        return userId
    }

    @JvmStatic
    fun setUserId(context: Context, id: String?) {
        userId = id
        prefs(context).edit().putString("userId", id).apply()
    }
}
