package com.selmerel.shieldu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.applist.SelectedApps;
import app.prefs.AppPreferences;
import host.StandInApps;

/**
 * The app's start, with Robolectric as its Android host: installs the stand-in apps, launches the
 * app through its launcher intent, lets the app list load and prints what the screen shows. Its
 * name keeps `mvn test` from running it: `mvn -q test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        StandInApps.installAll();
        System.out.println(screen(launch().get()));
    }

    /** Launches the activity that the manifest's launcher intent names and waits for the app list. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        newProcess();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        awaitList(controller.get());
        return controller;
    }

    /** A new process holds no apps and no selection in memory; what is stored stays. */
    public static void newProcess() {
        Context context = RuntimeEnvironment.getApplication();
        String[] stored = AppPreferences.INSTANCE.getSelectedPackages(context);
        SelectedApps.INSTANCE.saveSelectedApps(context, Collections.emptyList());
        AppPreferences.INSTANCE.saveSelectedPackages(context, stored);
        SelectedApps.INSTANCE.setAppList(Collections.emptyList());
    }

    /** Runs the main looper until the loader has delivered the app list there. */
    public static void awaitList(Activity activity) {
        View progress = activity.findViewById(R.id.loadingProgress);
        await(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** Runs the main looper, as the host does, until the condition holds or ten seconds pass. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Runs what waits on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toolbar's title, the switch, the count and each row: "[x]" marks a selected app. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        SwitchCompat toggle = activity.findViewById(R.id.activateSwitch);
        TextView count = activity.findViewById(R.id.selectedAppCount);
        out.append(toolbar.getTitle()).append('\n')
                .append(toggle.getText()).append(": ").append(toggle.isChecked() ? "on" : "off").append('\n')
                .append(count.getText()).append('\n');
        RecyclerView list = activity.findViewById(R.id.appsListRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.app_name);
            boolean selected = list.getChildAt(i).<ImageView>findViewById(R.id.app_selected).getDrawable() != null;
            out.append(selected ? "[x] " : "[ ] ").append(name.getText()).append('\n');
        }
        return out.toString();
    }
}
