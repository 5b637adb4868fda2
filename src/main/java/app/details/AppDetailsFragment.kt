/*
 * A full-screen dialog that shows one app's name, package, version, update date, icon and
 * requested permissions. newInstance copies these from an AppDetails into the arguments Bundle,
 * with the icon encoded as PNG bytes. onCreate reads them back into fields, and onViewCreated puts
 * them into the layout. Passing plain values through the arguments lets the system recreate the
 * fragment without the AppDetails object.
 */
package app.details

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.DialogFragment
import app.ui.binding.FragmentAppDetailsBinding
import java.io.ByteArrayOutputStream

class AppDetailsFragment : DialogFragment() {

    private var _binding: FragmentAppDetailsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, which clears it. Using it outside that
     * span throws.
     */
    private val binding get() = _binding!!
    private var name: String? = null
    private var packageName: String? = null
    private var updated: String? = null
    private var version: String? = null
    private var permissions: ArrayList<String>? = null
    private var icon: BitmapDrawable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = FragmentAppDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart because the dialog window exists by then. This makes the dialog fill the
        // screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // Needs the permissions argument, so the fragment must be created through newInstance.
        val permissionList = permissions!!
        binding.apply {
            appIcon.setImageDrawable(icon)
            appLabel.text = name
            appPackage.text = packageName
            appVersion.text = version
            appUpdated.text = updated
            appPermissions.adapter = PermissionsAdapter(requireContext(), permissionList)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            name = it.getString("name")
            packageName = it.getString("package")
            version = it.getString("version")
            updated = it.getString("updated")
            permissions = it.getStringArrayList("permissions")
            // The icon bytes are required. decodeByteArray turns them back into the bitmap that
            // newInstance compressed.
            val byteArray = it.getByteArray("icon")!!
            val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            icon = BitmapDrawable(resources, bitmap)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding because the fragment can outlive its view.
        _binding = null
    }

    companion object {
        fun newInstance(appDetails: AppDetails) = AppDetailsFragment().apply {

            arguments = Bundle().apply {
                putString("name", appDetails.label)
                putString("package", appDetails.packageName)
                putString("version", appDetails.versionName)
                putString("updated", appDetails.lastUpdated)
                putStringArrayList("permissions", appDetails.permissions)
                val bitmap = appDetails.icon.toBitmap()
                val output = ByteArrayOutputStream()
                // PNG is lossless, so the quality value has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                putByteArray("icon", output.toByteArray())
            }
        }
    }
}
