/*
 * Feeds a list of permission names into a list view, one text row per entry, and reuses row views
 * through ListRowHolder.
 */
package app.details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.selmerel.shieldu.R

class PermissionsAdapter(
    context: Context,
    private val permissionList: ArrayList<String>
) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return permissionList.size
    }

    override fun getItem(position: Int): Any {
        return permissionList[position]
    }

    override fun getItemId(position: Int): Long {
        // Rows have no identity beyond their position.
        return position.toLong()
    }

    override fun getView(row: Int, view: View?, parent: ViewGroup): View {

        val rowView: View
        val rowHolder: ListRowHolder
        val rowLabel: String = permissionList[row]

        // A new row stores its holder in the tag, and a recycled row reads it back, so
        // findViewById runs only once per row view.
        if (view == null) {
            rowView = inflater.inflate(R.layout.permission_list_row, parent, false)
            rowHolder = ListRowHolder(rowView)
            rowView.tag = rowHolder
        } else {
            rowView = view
            rowHolder = view.tag as ListRowHolder
        }
        rowHolder.label.text = rowLabel
        return rowView
    }
}
