/*
 * Builds an About dialog whose title is the app name resource and whose message is the word
 * Version followed by the version name of this app's own installed package; the single button
 * closes the dialog without a listener.
 */
package settings

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.selmerel.shieldu.R

/**
 * The About dialog: the app's name and version.
 */
class SettingsFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // If versionName is null, the Kotlin template prints the message as Version null.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage("Version $version")
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        fun newInstance() = SettingsFragment()
    }
}
