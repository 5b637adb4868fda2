/*
 * Tests the pieces below the screen. InstalledAppsLoader filters and sorts the installed apps,
 * AppListAdapter selects and filters through the shared SelectedApps list, SelectedApps
 * round-trips through AppPreferences, and GridSpacingDecoration splits the spacing between
 * columns. Apps are installed per test with StandInApps.install, given a package, label, version,
 * system flag and requested permissions.
 */
package app.applist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.selmerel.shieldu.RunApp;

import app.details.AppDetails;
import app.prefs.AppPreferences;
import host.StandInApps;

/** The rules that the app list rests on. */
@RunWith(RobolectricTestRunner.class)
public class AppListRulesTest {
    private static final String INTERNET = "android.permission.INTERNET";
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();
    private List<AppDetails> loaded;

    /**
     * run does not deliver the list by itself. The second half of the loader test shows that
     * clearing the callback before idle drops the result, so idle is what lets it arrive.
     */
    private List<AppDetails> load() {
        InstalledAppsLoader loader = new InstalledAppsLoader(context, list -> loaded = list);
        loader.run();
        RunApp.idle();
        return loaded;
    }

    /**
     * A star marks a selected app, so a selection can be asserted together with the labels.
     */
    private static List<String> labels(List<AppDetails> apps) {
        List<String> labels = new ArrayList<>();
        for (AppDetails app : apps) labels.add(app.getLabel() + (app.isSelected() ? "*" : ""));
        return labels;
    }

    /**
     * The adapter works on the list held by SelectedApps, so that list is set before the adapter
     * is built. The click handler does nothing, and the long-click handler reports the event as
     * handled.
     */
    private AppListAdapter adapter(List<AppDetails> apps) {
        SelectedApps.INSTANCE.setAppList(apps);
        return new AppListAdapter(context, view -> { }, view -> true);
    }

    @Test
    public void loaderListsOnlyAppsRequestingInternetSortedByLabelOnTheMainThread() {
        // Mail's manifest names no version.
        StandInApps.install("a.mail", "Mail", null, false, "android.permission.CAMERA", INTERNET);
        StandInApps.install("a.none", "Clock", "1", false, (String[]) null);
        StandInApps.install("a.near", "Maps", "1", false, "android.permission.ACCESS_NETWORK_STATE");
        StandInApps.install("a.atlas", "Atlas", "1", true, INTERNET);
        StandInApps.install("a.zoo", "zoo", "1", false, INTERNET);

        // Clock has no permissions and Maps asks only for network state, so both are dropped.
        // Mail, with no version, and the system app Atlas stay. zoo sorts last.
        assertEquals(Arrays.asList("Atlas", "Mail", "zoo"), labels(load()));

        // loaded is reset so that a delivery after clearCallback would show as non-null.
        loaded = null;
        InstalledAppsLoader cleared = new InstalledAppsLoader(context, list -> loaded = list);
        cleared.run();
        cleared.clearCallback();
        RunApp.idle();
        assertNull(loaded);
    }

    @Test
    public void selectAllTakesSystemAppsOnlyWhenAsked() {
        StandInApps.install("a.atlas", "Atlas", "1", true, INTERNET);
        StandInApps.install("a.mail", "Mail", "1", false, INTERNET);

        AppListAdapter adapter = adapter(load());
        // With false, only the user app Mail is selected, and Atlas stays unselected in the shared
        // list.
        adapter.selectAll(false);
        assertEquals(Arrays.asList("Atlas", "Mail*"), labels(SelectedApps.INSTANCE.getAppList()));
        adapter.selectAll(true);
        assertEquals(Arrays.asList("Atlas*", "Mail*"), labels(adapter.getSelectedApps()));
        adapter.clearSelections();
        assertEquals(0, adapter.getSelectedApps().size());
    }

    @Test
    public void filterHidesSystemAppsUnlessIncludedAndShowSelectedOnlyKeepsTheSelected() {
        StandInApps.install("a.atlas", "Atlas", "1", true, INTERNET);
        StandInApps.install("a.mail", "Mail", "1", false, INTERNET);
        StandInApps.install("a.news", "News", "1", false, INTERNET);

        // The default preference hides Atlas, leaving two rows. filter has to be called again to
        // read the changed setting, which gives three.
        AppListAdapter adapter = adapter(load());
        assertEquals(2, adapter.getItemCount());
        AppPreferences.INSTANCE.setIncludeSystemApps(context, true);
        adapter.filter(context);
        assertEquals(3, adapter.getItemCount());

        // a.gone is not installed and a.news is named twice, yet exactly one app ends up selected.
        adapter.restoreSelections(new String[] {"a.news", "a.gone", "a.news"});
        adapter.showSelectedOnly();
        assertEquals(1, adapter.getItemCount());
        assertEquals(Arrays.asList("News*"), labels(adapter.getSelectedApps()));
    }

    @Test
    public void selectedAppsAreSavedAndLoadedThroughThePreferences() {
        StandInApps.install("a.mail", "Mail", "1", false, INTERNET);
        StandInApps.install("a.news", "News", "1", false, INTERNET);
        List<AppDetails> apps = load();

        // Both apps passed in are counted and stored.
        SelectedApps.INSTANCE.saveSelectedApps(context, apps);
        assertEquals(2, SelectedApps.INSTANCE.getSelectedCount());
        assertEquals(2, AppPreferences.INSTANCE.getSelectedPackages(context).length);

        // Emptied in memory, the selection is read back from what is stored.
        SelectedApps.INSTANCE.saveSelectedApps(context, Collections.emptyList());
        // The stored set is overwritten after the in-memory list has been emptied, so the count
        // stays zero until getSelectedPackages reads back the one stored name.
        AppPreferences.INSTANCE.saveSelectedPackages(context, new String[] {"a.news"});
        assertEquals(0, SelectedApps.INSTANCE.getSelectedCount());
        assertArrayEquals(new String[] {"a.news"}, SelectedApps.INSTANCE.getSelectedPackages(context));
        assertEquals(1, SelectedApps.INSTANCE.getSelectedCount());
    }

    @Test
    public void spacingDecorationSharesTheSpacingBetweenColumns() {
        // Measuring and laying out at 300 by 300 makes all four children exist, so getChildAt can
        // hand each one to the decoration.
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new GridLayoutManager(context, 3));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(context)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 300);

        GridSpacingDecoration decoration = new GridSpacingDecoration(3, 12);
        // Each column's left offset grows by 12 / 3 = 4, while left plus right is 8 in every
        // column. Position 3 wraps back to the first column, 0 and 8.
        int[][] expected = {{0, 8}, {4, 4}, {8, 0}, {0, 8}};
        for (int position = 0; position < 4; position++) {
            Rect offsets = new Rect();
            decoration.getItemOffsets(offsets, list.getChildAt(position), list, new RecyclerView.State());
            assertEquals(expected[position][0], offsets.left);
            assertEquals(expected[position][1], offsets.right);
        }
    }
}
