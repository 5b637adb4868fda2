/*
 * Shows installed apps in a grid where a tap toggles an app's selection and a long press asks the
 * host for that app's details. When the view is created, it sets up the grid. It then either
 * builds the adapter from the list SelectedApps already holds, or starts an InstalledAppsLoader on
 * a background thread; that loader's onAppsLoaded stores the list and builds the adapter. Each
 * selection change is saved through SelectedApps.saveSelectedApps and reported to the host
 * activity, which must implement AppListListener. The binding is valid only between onCreateView
 * and onDestroyView.
 */
package app.applist

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selmerel.shieldu.R
import app.details.AppDetails
import app.prefs.AppPreferences
import app.ui.binding.FragmentAppListBinding
import listeners.AppListListener

class AppListFragment : Fragment(), InstalledAppsLoader.Callback {
    private lateinit var adapter: AppListAdapter
    private var _binding: FragmentAppListBinding? = null
    /**
     * Set to the application context in onAttach; resources, preferences, the loader and the
     * adapter all use it instead of the host activity.
     */
    private lateinit var appContext: Context
    private var listener: AppListListener? = null
    /**
     * Kept so onDestroy can detach this fragment as the loader's callback.
     */
    private var loader: InstalledAppsLoader? = null
    /**
     * Flipped by the show-selected menu item; false means the adapter shows its normal filtered
     * list.
     */
    private var showSelectedOnly = false

    private val itemClickListener = View.OnClickListener { view ->
        val holder = view.tag as AppListAdapter.AppListViewHolder
        val app = holder.app
        app.isSelected = !app.isSelected
        adapter.notifyItemChanged(holder.adapterPosition)
        // Saves the full selected set on every tap, not only the toggled app, so stored selections
        // match the adapter after each change.
        SelectedApps.INSTANCE.saveSelectedApps(appContext, adapter.getSelectedApps())
        listener?.updateSelectedCount()
    }

    private val itemLongClickListener = View.OnLongClickListener { view ->
        val holder = view.tag as AppListAdapter.AppListViewHolder
        listener?.showAppDetails(holder.app)
        // Returning true consumes the long press, so the click listener does not also toggle the
        // selection.
        return@OnLongClickListener true
    }

    private val binding: FragmentAppListBinding
        get() = _binding!!

    private fun configureRecyclerView() {
        val resources = appContext.resources
        val orientation = resources.configuration.orientation
        // For example, portrait gives 1 column and landscape gives 2. The same count goes to both
        // the spacing decoration and the layout manager, so gaps match the grid.
        val columns = if (orientation == Configuration.ORIENTATION_PORTRAIT) 1 else 2
        val spacing =
            resources.getDimensionPixelSize(R.dimen.spacing_medium)

        binding.appsListRecyclerView.run {
            setHasFixedSize(true)
            addItemDecoration(GridSpacingDecoration(columns, spacing))
            layoutManager = GridLayoutManager(appContext, columns)
        }
    }

    private fun setupAdapter() {
        // A fresh adapter is built on every call, so saved selections must be reapplied below.
        adapter = AppListAdapter(appContext, itemClickListener, itemLongClickListener).apply {
            // Registered before the adapter is attached, so the notifyDataSetChanged at the end of
            // this method reaches it and sets the empty view on first display.
            registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()

                    // Empty when the adapter has no items, for example when filtering leaves no
                    // apps.
                    val isEmpty = adapter.itemCount == 0

                    binding.emptyList.visibility = if (isEmpty) View.VISIBLE else View.GONE
                }
            })

            // Marks apps as selected from the package names stored earlier.
            restoreSelections(SelectedApps.INSTANCE.getSelectedPackages(appContext))
        }

        binding.appsListRecyclerView.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun openNotificationSettings() {
        // Legacy extras for older platform versions plus the official package extra
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra("app_package", appContext.packageName)
            putExtra("app_uid", appContext.applicationInfo.uid)
            putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }.also {
            // The intent starts only if some activity resolves it; otherwise the menu item does
            // nothing.
            if (it.resolveActivity(appContext.packageManager) != null) {
                startActivity(it)
            }
        }
    }

    private fun startPackageLoad() {
        // Stays visible until onAppsLoaded hides it.
        binding.loadingProgress.visibility = View.VISIBLE

        loader =
            InstalledAppsLoader(
                appContext,
                this
            ).also {
                // Each refresh starts another thread and replaces the stored loader reference.
                Thread(it).start()
            }
    }

    /**
     * Rebuilds the adapter from the loaded list; the registered observer toggles the empty view
     * once items are set. Listeners hear updateSelectedCount only after the adapter
     * exists. Without a view, the list is only kept, and onViewCreated shows it.
     */
    override fun onAppsLoaded(packageList: MutableList<AppDetails>) {
        // Stored before the binding check, so a list that arrives without a view is still kept for
        // onViewCreated.
        SelectedApps.INSTANCE.setAppList(packageList)
        if (_binding == null) return

        binding.loadingProgress.visibility = View.INVISIBLE

        setupAdapter()

        listener?.updateSelectedCount()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        appContext = context.applicationContext

        if (context is AppListListener) {
            listener = context
        } else {
            // Fails fast when attached to a host that cannot receive selection and navigation
            // events.
            throw RuntimeException("$context must implement AppListListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.app_list_fragment_menu, menu)

        menu.findItem(R.id.action_include_system_apps).run {
            isChecked = AppPreferences.isIncludeSystemApps(appContext)
        }

        menu.findItem(R.id.action_start_on_boot).run {
            isChecked = AppPreferences.isStartOnBoot(appContext)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        _binding = FragmentAppListBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()

        listener = null
        // Detaches this fragment, so a load finishing after destruction does not call back into
        // it.
        loader?.clearCallback()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Releases the views; reading binding after this throws until the next onCreateView.
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The actions on the list do nothing until the first load of the apps has built the adapter.
        return when (item.itemId) {
            R.id.action_about -> {
                listener?.showSettings()
                true
            }
            R.id.action_clear_selected -> {
                // Returning true still consumes the item even when nothing can be done yet.
                if (!::adapter.isInitialized) return true
                adapter.clearSelections()
                SelectedApps.INSTANCE.saveSelectedApps(appContext, adapter.getSelectedApps())
                // After clearing, the host is told onVpnDisabled rather than updateSelectedCount.
                listener?.onVpnDisabled()
                true
            }
            R.id.action_include_system_apps -> {
                if (!::adapter.isInitialized) return true
                // The check mark is flipped by hand, and the new state is saved and applied.
                item.isChecked = !item.isChecked

                AppPreferences.setIncludeSystemApps(appContext, item.isChecked)
                // Refilters the list so system apps appear or disappear at once.
                adapter.filter(appContext)
                true
            }
            R.id.action_notification_settings -> {
                openNotificationSettings()
                true
            }
            R.id.action_reference -> {
                listener?.showHelp()
                true
            }
            R.id.action_refresh -> {
                startPackageLoad()
                true
            }
            R.id.action_select_all -> {
                if (!::adapter.isInitialized) return true
                // Passes the current system-apps preference to selectAll.
                adapter.selectAll(AppPreferences.isIncludeSystemApps(appContext))
                SelectedApps.INSTANCE.saveSelectedApps(appContext, adapter.getSelectedApps())
                listener?.updateSelectedCount()
                true
            }
            R.id.action_show_selected -> {
                if (!::adapter.isInitialized) return true
                // The first press shows only the selected apps, and the next press returns to the
                // normal filter.
                showSelectedOnly = !showSelectedOnly

                if (showSelectedOnly) {
                    adapter.showSelectedOnly()
                } else {
                    adapter.filter(appContext)
                }

                true
            }
            R.id.action_start_on_boot -> {
                // Needs no adapter, so this works before the first load finishes.
                item.isChecked = !item.isChecked
                AppPreferences.setStartOnBoot(appContext, item.isChecked)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureRecyclerView()

        // True when a list is already held, for example after the view is recreated, so the apps
        // are shown without loading again.
        if (SelectedApps.INSTANCE.hasApps()) {
            setupAdapter()
        } else {
            startPackageLoad()
        }
    }
}
