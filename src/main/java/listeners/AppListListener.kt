package listeners

import app.details.AppDetails

/**
 * Implemented by the activity that hosts AppListFragment; the fragment reports through it.
 */
interface AppListListener {
    fun showSettings()
    fun showHelp()
    fun updateSelectedCount()
    fun onVpnDisabled()
    fun showAppDetails(appDetails: AppDetails)
}
