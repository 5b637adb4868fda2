package com.selmerel.shieldu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.StandInApps;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheAppWithTheNetworkAppsSortedByLabel() throws Exception {
        StandInApps.installAll();

        assertEquals("Shield U\nBlock selected apps: off\nSelected Apps: 0\n"
                        + "[ ] Browser\n[ ] Chat\n[ ] Weather\n",
                RunApp.screen(RunApp.launch().get()));
    }
}
