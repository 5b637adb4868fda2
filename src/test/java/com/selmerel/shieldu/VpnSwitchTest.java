/*
 * Drives the activate switch through the VPN flow under Robolectric. Each test stores a selection,
 * launches through RunApp and clicks the switch. It then acts as the system: it answers the
 * consent activity and builds VPNService from the intent the app sent. The switch is expected to
 * follow the state the service reports, not just the click. After each test,
 * VPNServiceTest.stopVpn shuts down any running VPN so its thread and broadcasts do not reach the
 * next test.
 */
package com.selmerel.shieldu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

import com.selmerel.shieldu.vpn.VPNService;
import com.selmerel.shieldu.vpn.VPNServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import app.prefs.AppPreferences;
import host.StandInApps;

/** The switch: consent, starting the service, mirroring it and turning it off. */
@RunWith(RobolectricTestRunner.class)
public class VpnSwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * controller, activity and toggle are set only by launch(), so every test calls launch before
     * touching them.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private CompoundButton toggle;

    @Before
    public void installApps() {
        // Installing before launch lets the app list load the network apps.
        StandInApps.installAll();
    }

    @After
    public void stopTheVpn() {
        VPNServiceTest.stopVpn();
    }

    private void launch(String... selected) throws Exception {
        // The selection is stored before RunApp.launch because launch clears in-memory state and
        // keeps only what is stored.
        AppPreferences.INSTANCE.saveSelectedPackages(app, selected);
        controller = RunApp.launch();
        activity = controller.get();
        toggle = activity.findViewById(R.id.activateSwitch);
    }

    /** Plays the system's part: consent asked through an activity, answered with resultCode. */
    private void answerConsent(int resultCode) {
        // Takes the consent request the activity started for a result. If none was started this
        // throws NullPointerException, so call it only after a click that asks for consent.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, resultCode, null);
        RunApp.idle();
    }

    /** Plays the system's part: creates and starts the service from the intent the app sent. */
    private ServiceController<VPNService> startStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VPNService.class.getName(), started.getComponent().getClassName());
        ServiceController<VPNService> service =
                Robolectric.buildService(VPNService.class, started).create().startCommand(0, 1);
        // The activity learns the service's state asynchronously, so the main looper runs until
        // the switch shows checked.
        RunApp.await(toggle::isChecked);
        return service;
    }

    @Test
    public void switchingOnWithNothingSelectedExplainsAndStaysOff() throws Exception {
        launch();
        toggle.performClick();
        RunApp.idle();

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Apps Selected", shadowOf(info).getTitle().toString());
        // With nothing selected, the click is refused: a dialog explains, the switch stays off,
        // and neither consent nor the service is requested.
        assertFalse(toggle.isChecked());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchingOnAsksForConsentAndStartsTheVpn() throws Exception {
        launch("org.example.chat");
        toggle.performClick();
        answerConsent(Activity.RESULT_OK);

        VPNService service = startStartedService().get();
        assertTrue(toggle.isChecked());
        // The notification counts the selected packages: one package gives "Blocking 1 apps".
        assertEquals("Blocking 1 apps", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence("android.text").toString());
    }

    @Test
    public void refusedConsentOffersToTryAgain() throws Exception {
        launch("org.example.chat");
        toggle.performClick();
        answerConsent(Activity.RESULT_CANCELED);
        // Refused consent must put the switch back off.
        assertFalse(toggle.isChecked());

        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VPN permission needed", shadowOf(denied).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedService());
        // The dialog's positive button asks for consent again, and answering OK this time sends
        // the service intent.
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RunApp.idle();
        answerConsent(Activity.RESULT_OK);
        assertEquals(VPNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theSwitchMirrorsTheVpnAndTurnsItOff() throws Exception {
        // Consent is granted in advance, so the click starts the service without a consent
        // activity.
        ShadowVpnService.setPrepareResult(null);
        launch("org.example.chat", "org.example.weather");
        toggle.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        VPNService service = startStartedService().get();

        // Pausing and resuming makes the activity read the state again; the switch must still be
        // on.
        controller.pause().resume();
        RunApp.idle();
        assertTrue(toggle.isChecked());

        // A second click turns the VPN off, and the service stops itself.
        toggle.performClick();
        RunApp.await(() -> !toggle.isChecked());
        assertFalse(toggle.isChecked());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aVpnThatStopsWhileAwayShowsOffOnReturn() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        launch("org.example.chat");
        toggle.performClick();
        startStartedService();

        controller.pause();
        // The VPN is stopped while the activity is paused, so the activity misses the live off
        // report and must learn it on resume.
        VPNServiceTest.stopVpn();
        controller.resume();
        RunApp.idle();
        assertFalse(toggle.isChecked());
    }

    @Test
    public void clearSelectedShutsARunningVpnDown() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        launch("org.example.chat");
        toggle.performClick();
        VPNService service = startStartedService().get();

        // Running the clear-selected menu item while the VPN runs must shut the service down and
        // turn the switch off.
        activity.<Toolbar>findViewById(R.id.toolBar).getMenu().performIdentifierAction(R.id.action_clear_selected, 0);
        RunApp.await(() -> !toggle.isChecked());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(toggle.isChecked());
    }
}
