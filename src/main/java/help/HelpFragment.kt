/*
 * A dialog fragment with no arguments and no saved state. newInstance only creates it, and all of
 * the page loading happens when its view is made.
 */
package help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.ui.binding.FragmentQuickReferenceBinding

/**
 * Shows the quick reference page, shipped as an asset, in a WebView.
 */
class HelpFragment : DialogFragment() {

    /**
     * run makes the binding the receiver, so quickReference and root are read from it, and root,
     * the last expression, becomes the fragment's view after the asset URL is loaded.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentQuickReferenceBinding.inflate(inflater, container, false).run {
            quickReference.loadUrl(PAGE_URL)
            root
        }

    companion object {
        private const val PAGE_URL = "file:///android_asset/quick_reference.html"

        fun newInstance() = HelpFragment()
    }
}
