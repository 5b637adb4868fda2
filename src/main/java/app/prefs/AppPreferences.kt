/*
 * Keeps two on/off settings and a set of package names in one private preferences file, opened
 * again from the given Context on every call. Each setter writes with apply, so the next getter
 * sees the new value at once while the disk write finishes in the background.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings and the selected packages, kept in one SharedPreferences file.
 */
object AppPreferences {
    private const val FILE_NAME = "app_preferences"
    private const val KEY_INCLUDE_SYSTEM_APPS = "include_system_apps"
    private const val KEY_START_ON_BOOT = "start_on_boot"
    private const val KEY_SELECTED_PACKAGES = "selected_packages"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun isIncludeSystemApps(context: Context): Boolean =
        preferences(context).getBoolean(KEY_INCLUDE_SYSTEM_APPS, false)

    fun setIncludeSystemApps(context: Context, include: Boolean) {
        preferences(context).edit().putBoolean(KEY_INCLUDE_SYSTEM_APPS, include).apply()
    }

    fun isStartOnBoot(context: Context): Boolean =
        preferences(context).getBoolean(KEY_START_ON_BOOT, false)

    fun setStartOnBoot(context: Context, start: Boolean) {
        preferences(context).edit().putBoolean(KEY_START_ON_BOOT, start).apply()
    }

    /**
     * With nothing stored yet this returns an empty array rather than null. The order follows the
     * stored set, not the order in which the names were saved.
     */
    fun getSelectedPackages(context: Context): Array<String> =
        preferences(context).getStringSet(KEY_SELECTED_PACKAGES, null)?.toTypedArray() ?: arrayOf()

    fun saveSelectedPackages(context: Context, packages: Array<String>) {
        preferences(context).edit().putStringSet(KEY_SELECTED_PACKAGES, packages.toSet()).apply()
    }
}
