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
import java.util.Iterator;
import java.util.List;

import app.details.AppDetails;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.ArrayIteratorKt;

public final class InstalledAppsLoader implements Runnable {
    private final Context context;
    private final Handler mainHandler;
    private InstalledAppsLoader.Callback callback;

    public InstalledAppsLoader(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * After this, a load still in progress finishes but its result is dropped.
     */
    public void clearCallback() {
        this.callback = null;
    }

    // Runs on the main thread; the callback may have been cleared meanwhile.
    private static final void deliverResult(InstalledAppsLoader loader, List sortedList) {
        InstalledAppsLoader.Callback cb = loader.callback;
        if (cb != null) {
            cb.onAppsLoaded(sortedList);
        }
    }

    @Override
    @SuppressLint("QueryPermissionsNeeded")
    public void run() {
        // Meant to run off the main thread, because querying every installed package can be slow.
        ArrayList appList = new ArrayList();
        PackageManager pm = this.context.getPackageManager();
        List<PackageInfo> installed = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        for (PackageInfo packageInfo : installed) {
            // Null when the package requests no permissions; hasInternetPermission treats that as
            // false.
            String[] permissions = packageInfo.requestedPermissions;
            // Only apps that request network access are listed.
            if (hasInternetPermission(permissions)) {
                appList.add(new AppDetails(pm, packageInfo));
            }
        }

        final List sortedList = CollectionsKt.sortedWith(appList, new InstalledAppsLoader.LabelComparator());
        // Delivers the result on the main thread, so the callback may update views directly.
        mainHandler.post(() -> deliverResult(InstalledAppsLoader.this, sortedList));
    }

    private boolean hasInternetPermission(String[] permissions) {
        if (permissions != null) {
            Iterator iterator = ArrayIteratorKt.iterator(permissions);

            while (iterator.hasNext()) {
                String permission = (String) iterator.next();
                if (Manifest.permission.INTERNET.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Orders apps by their labels; passing anything other than AppDetails throws ClassCastException.
     */
    public static final class LabelComparator<T> implements Comparator {
        @Override
        public final int compare(Object a, Object b) {
            AppDetails first = (AppDetails) a;
            AppDetails second = (AppDetails) b;
            return ComparisonsKt.compareValues(first.getLabel(), second.getLabel());
        }
    }

    public interface Callback {
        void onAppsLoaded(List<AppDetails> appList);
    }
}
