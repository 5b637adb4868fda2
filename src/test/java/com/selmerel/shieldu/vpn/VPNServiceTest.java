/*
 * Tests VPNService directly. Setup installs the apps, stores two selected packages, clears memory
 * as a new process would, and registers a receiver. That receiver appends each EXTRA_VPN_ENABLED
 * value from ACTION_VPN_STATE_CHANGE broadcasts to states, so tests assert the exact sequence of
 * on and off reports. start() creates and starts the service and waits for its first "on". Tunnel
 * settings and pipe ends come from ShadowVpnServiceBuilder.lastEstablished.
 */
package com.selmerel.shieldu.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmerel.shieldu.RunApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.prefs.AppPreferences;
import host.ShadowVpnServiceBuilder;
import host.StandInApps;

/** The service's side: the tunnel, its packets and the service's receiver. */
@RunWith(RobolectricTestRunner.class)
public class VPNServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Order matters: each broadcast adds one entry, and a missing extra counts as false.
     */
    private final List<Boolean> states = new ArrayList<>();
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getBooleanExtra(VPNService.EXTRA_VPN_ENABLED, false));
        }
    };
    /**
     * Set by start(); the destroy tests use it to end the service's lifecycle.
     */
    private ServiceController<VPNService> controller;

    @Before
    public void selectTwoApps() {
        StandInApps.installAll();
        AppPreferences.INSTANCE.saveSelectedPackages(context, new String[] {"org.example.chat", "org.example.weather"});
        RunApp.newProcess();
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver,
                new IntentFilter(VPNService.ACTION_VPN_STATE_CHANGE));
    }

    @After
    public void stopTheVpn() {
        stopVpn();
    }

    /** Broadcasts in the process outlive a test here: a service left running would answer the next. */
    public static void stopVpn() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(VPNService.ACTION_VPN_SHUTDOWN));
        // After the shutdown broadcast, the main looper runs until no live thread is named
        // VpnServiceThread, for up to ten seconds.
        RunApp.await(() -> !packetThreadAlive());
    }

    /** Plays the system's part: creates and starts the service, then waits for its "on". */
    private VPNService start() {
        controller = Robolectric.buildService(VPNService.class, new Intent(context, VPNService.class))
                .create().startCommand(0, 1);
        RunApp.await(() -> states.contains(true));
        // Exactly one "on" must have arrived, with no earlier "off".
        assertEquals(Arrays.asList(true), states);
        return controller.get();
    }

    private void send(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        // Idling lets the service's receiver and any reply it broadcasts run before the
        // assertions.
        RunApp.idle();
    }

    private static long position(FileChannel channel) {
        try {
            return channel.position();
        } catch (IOException e) {
            // The IOException is wrapped so that position() can be used inside an await lambda.
            throw new AssertionError(e);
        }
    }

    private static boolean packetThreadAlive() {
        // The service's packet thread is found only by its name, "VpnServiceThread".
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("VpnServiceThread") && thread.isAlive()) return true;
        }
        return false;
    }

    @Test
    public void blocksTheSelectedAppsByDroppingTheirPackets() throws Exception {
        VPNService service = start();

        ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.lastEstablished();
        // One IPv4 /32 and one IPv6 /128 address, with default routes for both families so all
        // traffic is routed.
        assertEquals(Arrays.asList("10.33.33.33/32", "fd33:3333:3333:3333:3333:3333:3333:3333/128"), tunnel.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), tunnel.routes);
        // Only the selected packages are allowed, so only their traffic enters the tunnel.
        assertEquals(Arrays.asList("org.example.chat", "org.example.weather"), tunnel.allowedApplications);
        assertEquals("Shield U", tunnel.session);
        assertEquals("Blocking 2 apps", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence("android.text").toString());

        // The tunnel is a file here: the read position tells how much the service took in.
        new FileOutputStream(tunnel.packetSource.getFileDescriptor()).write(new byte[3000]);
        FileChannel tunnelEnd = new FileInputStream(tunnel.tunnel.getFileDescriptor()).getChannel();
        // After 3000 bytes are written into the packet source, the tunnel end's read position
        // reaching 3000 shows the service read them all.
        RunApp.await(() -> position(tunnelEnd) == 3000);
        assertEquals(3000, position(tunnelEnd));

        send(VPNService.ACTION_VPN_STATUS_REQUEST);
        // A status request is answered with a second true.
        assertEquals(Arrays.asList(true, true), states);
    }

    @Test
    public void anUninstalledSelectedAppLeavesTheOthersBlocked() {
        // Not installed, org.example.old comes first out of the stored set.
        AppPreferences.INSTANCE.saveSelectedPackages(context, new String[] {"org.example.old", "org.example.chat", "org.example.weather"});
        RunApp.newProcess();
        // The shadow's addAllowedApplication throws NameNotFoundException for the uninstalled
        // package. The service must skip that package and still add the other two.
        start();
        assertEquals(Arrays.asList("org.example.chat", "org.example.weather"),
                ShadowVpnServiceBuilder.lastEstablished().allowedApplications);
    }

    @Test
    public void aSecondStartReplacesThePacketThread() throws Exception {
        VPNService service = start();
        ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.lastEstablished();
        // onStartCommand runs on another thread with a five second limit, so a restart that blocks
        // fails the test instead of hanging it; 2 is the new start id.
        Future<Integer> restart = CompletableFuture.supplyAsync(
                () -> service.onStartCommand(new Intent(context, VPNService.class), 0, 2));
        // A restart still returns START_STICKY.
        assertEquals(Service.START_STICKY, (int) restart.get(5, TimeUnit.SECONDS));

        RunApp.await(() -> states.size() == 2);
        assertEquals(Arrays.asList(true, true), states);
        // The restart reports "on" again and establishes a new tunnel through a new builder.
        assertNotSame(first, ShadowVpnServiceBuilder.lastEstablished());
    }

    @Test
    public void shutdownClosesTheTunnelEndsTheThreadAndStopsOnce() {
        VPNService service = start();
        send(VPNService.ACTION_VPN_SHUTDOWN);

        assertFalse(packetThreadAlive());
        assertFalse(ShadowVpnServiceBuilder.lastEstablished().tunnel.getFileDescriptor().valid());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After shutdown, the thread has ended, the tunnel descriptor is closed, stopSelf was
        // called, and exactly one "off" follows the "on".
        assertEquals(Arrays.asList(true, false), states);

        controller.destroy();
        RunApp.idle();
        send(VPNService.ACTION_VPN_STATUS_REQUEST);
        // Once the service is destroyed, a status request gets no reply, so states stays at two
        // entries.
        assertEquals(Arrays.asList(true, false), states);
    }

    @Test
    public void revokingTheVpnStopsItToo() {
        VPNService service = start();
        // Revoking the VPN must end the thread and stop the service, just as shutdown does.
        service.onRevoke();
        RunApp.idle();

        assertFalse(packetThreadAlive());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Arrays.asList(true, false), states);
    }

    @Test
    public void destroyedWhileRunningItBroadcastsOffAndAnswersNoMore() {
        start();
        controller.destroy();
        RunApp.idle();
        // Destroying the service without a shutdown still reports "off".
        assertEquals(Arrays.asList(true, false), states);

        send(VPNService.ACTION_VPN_STATUS_REQUEST);
        // After destroy, status requests go unanswered.
        assertEquals(Arrays.asList(true, false), states);
    }
}
