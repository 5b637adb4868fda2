/*
 * Holds a permission row's label view so getView does not have to look it up again.
 */
package app.details

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.selmerel.shieldu.R

internal class ListRowHolder(view: View?) {
    val label: AppCompatTextView = view!!.findViewById(R.id.permissionsRowLabel)
}
