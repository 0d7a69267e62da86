/*
 * Stores the chosen clinic as two strings, the slug and the Env name, in a private preferences
 * file, and builds the config again from them.
 */
package io.dorrotec.qtv

import android.content.Context

/** The saved clinic, in SharedPreferences. */
class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("qtv", Context.MODE_PRIVATE)

    /** Null until a clinic was saved. */
    fun load(): QtvConfig? {
        val slug = prefs.getString(KEY_SLUG, null) ?: return null
        // A missing or unknown env name falls back to PROD, so a saved slug still loads.
        val env = Env.entries.find { it.name == prefs.getString(KEY_ENV, null) } ?: Env.PROD
        return QtvConfig(slug, env)
    }

    fun save(config: QtvConfig) {
        prefs.edit().putString(KEY_SLUG, config.slug).putString(KEY_ENV, config.env.name).apply()
    }

    private companion object {
        const val KEY_SLUG = "slug"
        const val KEY_ENV = "env"
    }
}
