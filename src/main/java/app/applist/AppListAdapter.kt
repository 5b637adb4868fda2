/*
 * Shows the shared app list in a RecyclerView and manages each app's selection flag. The adapter
 * keeps a filtered copy, visibleApps, of the shared list. filter and showSelectedOnly rebuild that
 * copy, while selectAll, clearSelections and restoreSelections change isSelected on the shared
 * AppDetails objects, so those changes survive the next rebuild. Row views pass clicks to the
 * listeners given to the constructor, and those listeners can get the holder, and through it the
 * app, from the view's tag.
 */
package app.applist

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.details.AppDetails
import app.prefs.AppPreferences
import com.selmerel.shieldu.R

class AppListAdapter(
    context: Context,
    private val itemClickListener: View.OnClickListener,
    private val itemLongClickListener: View.OnLongClickListener,
) : RecyclerView.Adapter<AppListAdapter.AppListViewHolder>() {

    /**
     * This is SelectedApps.INSTANCE.appList itself, so isSelected changes here are visible through it.
     */
    private val allApps: List<AppDetails> = SelectedApps.INSTANCE.appList
    /**
     * Holds the rows actually shown. Positions in onBindViewHolder and adapterPosition index into
     * this list, not into allApps.
     */
    private val visibleApps = arrayListOf<AppDetails>()

    init {
        // Fills visibleApps at construction, so the first layout already follows the system-apps
        // preference.
        filter(context)
    }

    override fun getItemCount(): Int {
        return visibleApps.size
    }

    /**
     * Reads the preference on every call, so calling it again after the setting changes applies
     * the new value. Selections are left as they are.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun filter(context: Context) {
        visibleApps.clear()
        val showSystem = AppPreferences.isIncludeSystemApps(context)

        if (showSystem) {
            visibleApps.addAll(allApps)
        } else {
            for (app in allApps) {
                if (!app.isSystem) {
                    visibleApps.add(app)
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Ignores the system-apps preference, so a selected system app is listed even when filter
     * would hide it.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun showSelectedOnly() {
        visibleApps.clear()
        for (app in allApps) {
            if (app.isSelected) {
                visibleApps.add(app)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Only ever sets flags. With includeSystemApps false, system apps keep whatever selection they
     * already had instead of being cleared.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun selectAll(includeSystemApps: Boolean) {
        for (app in allApps) {
            if (includeSystemApps) {
                app.isSelected = true
            } else {
                if (app.isSystem) continue
                app.isSelected = true
            }
        }
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearSelections() {
        for (app in allApps) {
            app.isSelected = false
        }
        notifyDataSetChanged()
    }

    /**
     * Scans allApps, not visibleApps, so selected apps hidden by the current filter are included.
     * The result is a new list in shared-list order.
     */
    fun getSelectedApps(): List<AppDetails> {
        return ArrayList<AppDetails>().also {
            for (app in allApps) {
                if (app.isSelected) {
                    it.add(app)
                }
            }
        }
    }

    /**
     * Adds to the existing selections without clearing any others. Names that match no app are
     * ignored, and only the first app with a given name is marked. It does not notify the adapter,
     * so the caller must refresh the rows afterwards, for example through filter.
     */
    fun restoreSelections(savedSelections: Array<String>) {
        for (packageName in savedSelections) {
            for (app in allApps) {
                if (app.packageName == packageName) {
                    app.isSelected = true
                    break
                }
            }
        }
    }

    override fun onBindViewHolder(holder: AppListViewHolder, position: Int) {
        val app = visibleApps[position]
        val nameView = holder.nameView
        val iconView = holder.iconView
        val selectedView = holder.selectedView
        iconView.setImageDrawable(app.icon)
        nameView.text = app.label

        if (app.isSelected) {
            selectedView.setImageResource(R.drawable.ic_shield_check)
        } else {
            selectedView.setImageDrawable(null)
        }
        // System apps get a light grey card and a bold-italic name. Both branches set the style
        // because recycled rows keep the previous row's look.
        val card = holder.itemView as CardView
        val style = if (app.isSystem) {
            card.setCardBackgroundColor(Color.rgb(242, 242, 242))
            Typeface.BOLD_ITALIC
        } else {
            card.setCardBackgroundColor(Color.WHITE)
            Typeface.NORMAL
        }
        nameView.setTypeface(null, style)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppListViewHolder {
        val rowItemView = LayoutInflater.from(parent.context).inflate(R.layout.app_list_row, parent, false)
        return AppListViewHolder(rowItemView)
    }

    inner class AppListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameView: AppCompatTextView = itemView.findViewById(R.id.app_name)
        val iconView: AppCompatImageView = itemView.findViewById(R.id.app_icon)
        val selectedView: AppCompatImageView = itemView.findViewById(R.id.app_selected)

        init {
            // Lets the shared click listeners get this holder back from the clicked view.
            itemView.tag = this
            itemView.setOnClickListener(itemClickListener)
            itemView.setOnLongClickListener(itemLongClickListener)
        }

        /**
         * Looked up at call time from the holder's current position, so it matches the row even
         * after the list changes.
         */
        val app: AppDetails
            get() = visibleApps[adapterPosition]

    }
}
