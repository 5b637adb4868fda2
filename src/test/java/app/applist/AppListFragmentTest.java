/*
 * Drives MainActivity with AppListFragment under Robolectric, through its toolbar menu, row clicks
 * and dialogs. It checks the rendered text from RunApp.screen, the views and the values stored in
 * AppPreferences. Each test launches a fresh activity over the apps that StandInApps.installAll
 * provides, and some relaunch it to show what survives a restart. The rendered screen is the
 * title, the blocking state, the selected count, then one line per listed app in label order,
 * marked [x] when selected.
 */
package app.applist;

import static com.selmerel.shieldu.RunApp.awaitList;
import static com.selmerel.shieldu.RunApp.launch;
import static com.selmerel.shieldu.RunApp.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selmerel.shieldu.R;
import com.selmerel.shieldu.RunApp;
import com.selmerel.shieldu.vpn.VPNService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.details.AppDetailsFragment;
import app.prefs.AppPreferences;
import help.HelpFragment;
import host.StandInApps;

/** The app list and its menu, as MainActivity and AppListFragment join them. */
@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {
    /**
     * This is the application context, so its preferences and package manager are the ones the
     * launched activity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each launch finds the same installed apps.
     */
    @Before
    public void installApps() {
        StandInApps.installAll();
    }

    /**
     * The menu belongs to the toolbar view, so items are found and triggered there rather than
     * through an options menu callback.
     */
    private static Menu menu(Activity activity) {
        return activity.<Toolbar>findViewById(R.id.toolBar).getMenu();
    }

    /**
     * Calls RunApp.idle after the action. The refresh test skips this helper on purpose, so that
     * it can see the loading indicator while the scan is still running.
     */
    private static void clickMenu(Activity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        RunApp.idle();
    }

    /**
     * Only rows attached to the RecyclerView are searched, so the label must be laid out on
     * screen. contentEquals compares the CharSequence that getText returns without converting it
     * to a String.
     */
    private static View row(Activity activity, String label) {
        RecyclerView list = activity.findViewById(R.id.appsListRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.contentEquals(row.<TextView>findViewById(R.id.app_name).getText())) return row;
        }
        throw new AssertionError(label + " is not listed");
    }

    /**
     * Returns the first support fragment of the given type. Dialog fragments are found this way
     * because they are added to the activity's fragment manager.
     */
    private static <T extends Fragment> T dialog(Activity activity, Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /**
     * Reads the selection from the preferences rather than from the list, so assertions check what
     * was saved.
     */
    private String[] stored() {
        return AppPreferences.INSTANCE.getSelectedPackages(context);
    }

    /**
     * After launch, the empty view is gone and the progress bar is invisible.
     */
    @Test
    public void emptyViewShowsOnlyWhenNoAppIsListed() throws Exception {
        Activity activity = launch().get();
        assertEquals(View.GONE, activity.findViewById(R.id.emptyList).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingProgress).getVisibility());

        // Only the three user apps are removed. System Sync stays installed, but system apps are
        // hidden while the include setting keeps its false default, so the next launch lists
        // nothing.
        shadowOf(context.getPackageManager()).deletePackage("org.example.weather");
        shadowOf(context.getPackageManager()).deletePackage("org.example.browser");
        shadowOf(context.getPackageManager()).deletePackage("org.example.chat");
        activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyList).getVisibility());
    }

    /**
     * Portrait gives one span. The +land qualifier applies to the following launch only, which
     * then has two spans with GridSpacingDecoration as its first decoration.
     */
    @Test
    public void gridHasOneColumnInPortraitAndTwoSpacedColumnsInLandscape() throws Exception {
        RecyclerView list = launch().get().findViewById(R.id.appsListRecyclerView);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        RuntimeEnvironment.setQualifiers("+land");
        list = launch().get().findViewById(R.id.appsListRecyclerView);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertTrue(list.getItemDecorationAt(0) instanceof GridSpacingDecoration);
    }

    /**
     * One click selects Chat and saves it right away. The relaunch shows the selection read back
     * from the preferences, and a second click deselects it and leaves an empty stored array.
     */
    @Test
    public void tappingARowFlipsItsSelectionWhichIsSavedAndSurvivesARestart() throws Exception {
        Activity activity = launch().get();
        row(activity, "Chat").performClick();
        RunApp.idle();
        assertEquals("Shield U\nBlock selected apps: off\nSelected Apps: 1\n"
                + "[ ] Browser\n[x] Chat\n[ ] Weather\n", screen(activity));
        assertArrayEquals(new String[] {"org.example.chat"}, stored());

        activity = launch().get();
        assertEquals("Shield U\nBlock selected apps: off\nSelected Apps: 1\n"
                + "[ ] Browser\n[x] Chat\n[ ] Weather\n", screen(activity));

        row(activity, "Chat").performClick();
        RunApp.idle();
        assertEquals(0, stored().length);
        assertTrue(screen(activity).contains("Selected Apps: 0\n[ ] Browser\n[ ] Chat\n"));
    }

    /**
     * A long press opens AppDetailsFragment. Its label, package, version, update date, icon and
     * permissions list are read from the fragment's view.
     */
    @Test
    public void longPressShowsTheAppsDetails() throws Exception {
        Activity activity = launch().get();
        row(activity, "Weather").performLongClick();
        RunApp.idle();

        View details = dialog(activity, AppDetailsFragment.class).requireView();
        assertEquals("Weather", text(details, R.id.appLabel));
        assertEquals("org.example.weather", text(details, R.id.appPackage));
        assertEquals("3.1", text(details, R.id.appVersion));
        assertEquals("Nov 14, 2023", text(details, R.id.appUpdated));
        assertTrue(details.<ImageView>findViewById(R.id.appIcon).getDrawable() != null);
        ListView permissions = details.findViewById(R.id.appPermissions);
        assertEquals(2, permissions.getAdapter().getCount());
        // getView builds row 1 of the permissions adapter directly, so the check does not depend
        // on the ListView's layout.
        assertEquals("android.permission.ACCESS_COARSE_LOCATION",
                text(permissions.getAdapter().getView(1, null, permissions), R.id.permissionsRowLabel));
    }

    private static String text(View view, int id) {
        return view.<TextView>findViewById(id).getText().toString();
    }

    /**
     * With system apps excluded, select all picks the three user apps.
     */
    @Test
    public void selectAllSelectsTheUserAppsAndClearSelectedShutsTheVpnDown() throws Exception {
        Activity activity = launch().get();
        clickMenu(activity, R.id.action_select_all);
        assertEquals("Shield U\nBlock selected apps: off\nSelected Apps: 3\n"
                + "[x] Browser\n[x] Chat\n[x] Weather\n", screen(activity));
        assertEquals(3, stored().length);

        // The receiver is registered only after select all, so the list records what clearing
        // sends. The equality check then demands exactly one shutdown request.
        List<String> requests = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(intent.getAction());
            }
        }, new IntentFilter(VPNService.ACTION_VPN_SHUTDOWN));
        clickMenu(activity, R.id.action_clear_selected);
        assertEquals("Shield U\nBlock selected apps: off\nSelected Apps: 0\n"
                + "[ ] Browser\n[ ] Chat\n[ ] Weather\n", screen(activity));
        assertEquals(0, stored().length);
        assertEquals(List.of(VPNService.ACTION_VPN_SHUTDOWN), requests);
    }

    /**
     * The first show-selected click narrows the list to Weather. The second click restores every
     * app and keeps Weather selected.
     */
    @Test
    public void showSelectedTogglesBetweenTheSelectedAppsAndAll() throws Exception {
        Activity activity = launch().get();
        row(activity, "Weather").performClick();
        clickMenu(activity, R.id.action_show_selected);
        assertTrue(screen(activity).endsWith("Selected Apps: 1\n[x] Weather\n"));
        clickMenu(activity, R.id.action_show_selected);
        assertTrue(screen(activity).endsWith("[ ] Browser\n[ ] Chat\n[x] Weather\n"));
    }

    /**
     * Turning the option on stores true, checks the menu item and adds System Sync in its label
     * place. Its name is drawn bold italic on an rgb(242, 242, 242) card.
     */
    @Test
    public void includeSystemAppsIsStoredAndListsThemBoldItalicOnGrey() throws Exception {
        Activity activity = launch().get();
        clickMenu(activity, R.id.action_include_system_apps);
        assertTrue(AppPreferences.INSTANCE.isIncludeSystemApps(context));
        assertTrue(menu(activity).findItem(R.id.action_include_system_apps).isChecked());
        assertTrue(screen(activity).endsWith("[ ] Browser\n[ ] Chat\n[ ] System Sync\n[ ] Weather\n"));

        View system = row(activity, "System Sync");
        Typeface typeface = system.<TextView>findViewById(R.id.app_name).getTypeface();
        assertEquals(Typeface.BOLD_ITALIC, typeface.getStyle());
        assertEquals(Color.rgb(242, 242, 242),
                ((CardView) system).getCardBackgroundColor().getDefaultColor());

        // With system apps included, select all now stores four packages, not three.
        clickMenu(activity, R.id.action_select_all);
        assertEquals(4, stored().length);
    }

    /**
     * The checked state is read from a new launch, so it comes from the stored value rather than
     * from the menu that was clicked.
     */
    @Test
    public void startOnBootIsStored() throws Exception {
        Activity activity = launch().get();
        clickMenu(activity, R.id.action_start_on_boot);
        assertTrue(AppPreferences.INSTANCE.isStartOnBoot(context));
        assertTrue(menu(launch().get()).findItem(R.id.action_start_on_boot).isChecked());
    }

    /**
     * Atlas is installed after the first scan, so it can only appear through refresh. Browser
     * stays selected across the rescan.
     */
    @Test
    public void refreshScansTheAppsAgainAndKeepsTheSelection() throws Exception {
        Activity activity = launch().get();
        row(activity, "Browser").performClick();
        StandInApps.install("org.example.atlas", "Atlas", "1.0", false, "android.permission.INTERNET");

        // The refresh is triggered without idle, so the progress bar is still visible until
        // awaitList returns.
        menu(activity).performIdentifierAction(R.id.action_refresh, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingProgress).getVisibility());
        awaitList(activity);
        assertTrue(screen(activity).endsWith("Selected Apps: 1\n[ ] Atlas\n[x] Browser\n[ ] Chat\n[ ] Weather\n"));
    }

    /**
     * The list fragment is detached while the scan runs.
     */
    @Test
    public void aRefreshEndingWhileTheListIsDetachedShowsWhenItIsBack() throws Exception {
        FragmentActivity activity = (FragmentActivity) launch().get();
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StandInApps.install("org.example.atlas", "Atlas", "1.0", false, "android.permission.INTERNET");

        menu(activity).performIdentifierAction(R.id.action_refresh, 0);
        activity.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        // The wait is on the shared SelectedApps list rather than the screen, because the detached
        // fragment draws nothing. Reattaching it must then show the new list with Atlas.
        RunApp.await(() -> SelectedApps.INSTANCE.getAppList().size() == 4);
        activity.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        RunApp.idle();
        assertTrue(screen(activity).endsWith("[ ] Atlas\n[ ] Browser\n[ ] Chat\n[ ] Weather\n"));
    }

    /**
     * At first no activity resolves the action, so the click starts nothing.
     */
    @Test
    public void notificationSettingsOpenOnlyWhenSomethingResolvesThem() throws Exception {
        Activity activity = launch().get();
        clickMenu(activity, R.id.action_notification_settings);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registering a resolver for the notification settings intent makes the second click start
        // it, with this app's package as the extra.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "NotificationSettings";
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS), settings);
        clickMenu(activity, R.id.action_notification_settings);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(context.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * The test checks the URL that was loaded and also opens that asset, stripping the asset
     * prefix, so a missing or renamed page fails here.
     */
    @Test
    public void quickReferenceShowsThePageInItsWebView() throws Exception {
        Activity activity = launch().get();
        clickMenu(activity, R.id.action_reference);

        WebView page = dialog(activity, HelpFragment.class).requireView().findViewById(R.id.quick_reference);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/quick_reference.html", url);
        try (InputStream asset = context.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(asset.readAllBytes()).contains("Quick reference"));
        }
    }

    /**
     * SettingsFragment builds an android.app.AlertDialog, which is why ShadowAlertDialog can
     * return it as the latest dialog.
     */
    @Test
    public void aboutShowsTheAppsNameAndVersion() throws Exception {
        Activity activity = launch().get();
        clickMenu(activity, R.id.action_about);

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shield U", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0", shadowOf(about).getMessage().toString());
    }
}
