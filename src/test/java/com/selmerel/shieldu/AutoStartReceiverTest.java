/*
 * Checks that a BOOT_COMPLETED broadcast starts VPNService only when all three conditions hold:
 * start on boot is on, at least one package is stored as selected, and VPN consent is already
 * granted. boot() writes both preferences, clears memory as a new process would, sends the
 * broadcast, and drains the main looper. It then returns the next service intent the application
 * started, or null.
 */
package com.selmerel.shieldu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selmerel.shieldu.vpn.VPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import app.prefs.AppPreferences;

/** Start on boot: the receiver the manifest routes BOOT_COMPLETED to. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the system's part: a new process gets the boot broadcast. */
    private Intent boot(boolean startOnBoot, String... selected) {
        AppPreferences.INSTANCE.setStartOnBoot(app, startOnBoot);
        AppPreferences.INSTANCE.saveSelectedPackages(app, selected);
        RunApp.newProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        RunApp.idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheVpnWhenSetSelectedAndConsented() {
        // A null prepare result makes VpnService.prepare report that consent has already been
        // given.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(VPNService.class.getName(), boot(true, "org.example.chat").getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWithoutTheSettingASelectionOrConsent() {
        // This runs before setPrepareResult(null), so consent is still needed and nothing starts,
        // even with the setting on and an app selected.
        assertNull(boot(true, "org.example.chat"));
        ShadowVpnService.setPrepareResult(null);
        assertNull(boot(false, "org.example.chat"));
        // No varargs stores an empty selection.
        assertNull(boot(true));
    }
}
