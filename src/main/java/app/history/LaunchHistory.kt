/*
 * Remembers, in private preferences, the package names of launched games: record adds one name to
 * the stored set, and configuredPackages reads the whole set back.
 */
package app.history

import android.content.Context

/** The games that the app has launched. */
class LaunchHistory(context: Context) {
    private val preferences = context.getSharedPreferences("launch_history", Context.MODE_PRIVATE)

    fun record(packageName: String) {
        preferences.edit().putStringSet("packages", configuredPackages() + packageName).apply()
    }

    fun configuredPackages(): Set<String> = preferences.getStringSet("packages", null).orEmpty()
}
