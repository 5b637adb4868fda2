/*
 * Finds installed packages that request the INTERNET permission, wraps each in AppDetails, sorts
 * them by label and hands the list to a callback on the main thread. The work in run happens on
 * whatever thread executes it, while the result is posted through a main-looper Handler.
 * clearCallback lets the owner drop a result that is still in flight, because delivery reads the
 * callback only when the posted task runs.
 */
package app.applist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.details.AppDetails;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

public final class InstalledAppsLoader implements Runnable {
    private final Context context;
    private final Handler mainHandler;
    /**
     * Not final, so clearCallback can null it while a load is still running.
     */
    private Callback callback;

    public InstalledAppsLoader(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        // Bound to the main looper whichever thread builds the loader, so results always arrive on
        // the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A delivery already posted but not yet run will then find no callback and be dropped.
     */
    public void clearCallback() {
        this.callback = null;
    }

    // Runs on the main thread; the callback may have been cleared meanwhile.
    private void deliverResult(List<AppDetails> sortedList) {
        Callback callback = this.callback;
        if (callback != null) {
            callback.onAppsLoaded(sortedList);
        }
    }

    @Override
    @SuppressLint("QueryPermissionsNeeded")
    public void run() {
        List<AppDetails> appList = new ArrayList<>();
        PackageManager pm = this.context.getPackageManager();
        // GET_PERMISSIONS is needed for requestedPermissions to be filled in on each PackageInfo.
        List<PackageInfo> installed = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        for (PackageInfo packageInfo : installed) {
            // Null for a package that requests no permissions; hasInternetPermission treats that
            // as false.
            String[] permissions = packageInfo.requestedPermissions;
            if (hasInternetPermission(permissions)) {
                appList.add(new AppDetails(pm, packageInfo));
            }
        }

        // sortedWith returns a new sorted list and leaves appList unchanged.
        List<AppDetails> sortedList = CollectionsKt.sortedWith(appList, new LabelComparator());
        mainHandler.post(() -> deliverResult(sortedList));
    }

    private boolean hasInternetPermission(String[] permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (Manifest.permission.INTERNET.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Orders apps by their labels.
     */
    public static final class LabelComparator implements Comparator<AppDetails> {
        @Override
        public int compare(AppDetails first, AppDetails second) {
            // Kotlin's compareValues puts a null label before any non-null one and otherwise uses
            // String natural ordering, which is case-sensitive.
            return ComparisonsKt.compareValues(first.getLabel(), second.getLabel());
        }
    }

    public interface Callback {
        void onAppsLoaded(List<AppDetails> appList);
    }
}
