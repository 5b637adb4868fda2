/*
 * Holds, in static fields shared across the process, the last loaded app list and the package
 * names the user selected. The selection is read lazily from AppPreferences and written back there
 * each time it is saved.
 */
package app.applist;

import android.content.Context;

import java.util.List;

import app.details.AppDetails;
import app.prefs.AppPreferences;
import kotlin.collections.CollectionsKt;

public final class SelectedApps {

    public static final SelectedApps INSTANCE = new SelectedApps();

    /**
     * An empty array also means "not loaded yet", so an empty stored selection is read from
     * preferences again on every call.
     */
    private static String[] selectedPackages = new String[0];
    private static List<AppDetails> appList = CollectionsKt.emptyList();

    private SelectedApps() {
        // Just a singleton to deal with app lists.
    }

    public boolean hasApps() {
        return !appList.isEmpty();
    }

    public List<AppDetails> getAppList() {
        return appList;
    }

    public void setAppList(List<AppDetails> appList) {
        // Stores the reference as given; later changes to the caller's list show through here.
        SelectedApps.appList = appList;
    }

    public String[] getSelectedPackages(Context context) {
        // Loaded lazily from the stored preferences.
        if (selectedPackages.length == 0) {
            selectedPackages = AppPreferences.INSTANCE.getSelectedPackages(context);
        }
        return selectedPackages;
    }

    public void saveSelectedApps(Context context, List<AppDetails> selectedAppList) {
        int count = selectedAppList.size();
        // Builds the names in list order and replaces the cached array before persisting it.
        selectedPackages = new String[count];
        for (int i = 0; i < count; i++) {
            selectedPackages[i] = selectedAppList.get(i).getPackageName();
        }
        AppPreferences.INSTANCE.saveSelectedPackages(context, selectedPackages);
    }

    public int getSelectedCount() {
        // Counts only the cached array, so it is 0 until getSelectedPackages or saveSelectedApps
        // has filled it.
        return selectedPackages.length;
    }
}
