// Stand-in (stubs/): the other apps installed on a device, which the host gives.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the other apps installed on a device, which the host gives: installs them into
 * Robolectric's package manager.
 */
public final class StandInApps {
    private static final String INTERNET = "android.permission.INTERNET";

    private StandInApps() {
    }

    /** A few apps as a phone might have them; Notes asks for no network, so it is not listed. */
    public static void installAll() {
        install("org.example.weather", "Weather", "3.1", false, INTERNET, "android.permission.ACCESS_COARSE_LOCATION");
        install("org.example.browser", "Browser", "120.0", false, INTERNET);
        install("org.example.notes", "Notes", "2.0", false);
        install("com.android.example.sync", "System Sync", "15", true, INTERNET, "android.permission.READ_SYNC_SETTINGS");
        install("org.example.chat", "Chat", "5.4", false, "android.permission.CAMERA", INTERNET);
    }

    public static void install(String packageName, String label, String version, boolean system,
            String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.requestedPermissions = permissions;
        info.lastUpdateTime = 1700000000000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
