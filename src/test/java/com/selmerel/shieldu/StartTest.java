/*
 * Launches the app through its launcher intent with the StandInApps packages installed, then reads
 * the screen. It expects the title, an off switch, a count of zero, and the apps asking for
 * INTERNET in label order. Notes has no INTERNET permission and System Sync carries the system
 * flag, and neither appears.
 */
package com.selmerel.shieldu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.StandInApps;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheAppWithTheNetworkAppsSortedByLabel() throws Exception {
        StandInApps.installAll();

        ActivityController<? extends Activity> controller = RunApp.launch();
        assertEquals("Shield U\nBlock selected apps: off\nSelected Apps: 0\n"
                        + "[ ] Browser\n[ ] Chat\n[ ] Weather\n",
                RunApp.screen(controller.get()));
        assertNotNull(controller.get().<Toolbar>findViewById(R.id.toolBar).getLogo());

        controller.recreate();
        // After recreate, the fragment manager must hold exactly one fragment, so the restored one
        // is not joined by a second copy.
        assertEquals(1, ((FragmentActivity) controller.get()).getSupportFragmentManager().getFragments().size());
    }
}
