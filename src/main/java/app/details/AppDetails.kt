/*
 * Wraps a PackageInfo as the app record used by the list and detail screens, loading the label and
 * icon once when it is built.
 */
package app.details

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * As a data class, its equality and hashing use only the packageManager and packageInfo
 * constructor values, not isSelected.
 */
data class AppDetails(private val packageManager: PackageManager, private val packageInfo: PackageInfo) {

    private val applicationInfo: ApplicationInfo = packageInfo.applicationInfo
    val packageName: String = packageInfo.packageName
    val versionName: String? = packageInfo.versionName
    val label: String = applicationInfo.loadLabel(packageManager).toString()
    val icon: Drawable = applicationInfo.loadIcon(packageManager)
    val isSystem: Boolean = ApplicationInfo.FLAG_SYSTEM and applicationInfo.flags != 0
    var isSelected: Boolean = false
    /**
     * Builds a new list on every read, so callers can change it freely.
     */
    val permissions: ArrayList<String>
        get() = arrayListOf(*packageInfo.requestedPermissions)
    val lastUpdated: String
        get() = formatDate(packageInfo.lastUpdateTime)

    private fun formatDate(time: Long): String {
        val date = Date(time)
        return SimpleDateFormat("MMM d, yyyy", Locale.US).format(date)
    }

}
