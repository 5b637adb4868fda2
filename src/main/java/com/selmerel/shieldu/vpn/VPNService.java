package com.selmerel.shieldu.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmerel.shieldu.MainActivity;
import com.selmerel.shieldu.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

import app.applist.SelectedApps;

/**
 * The service is also the packet thread's Runnable. Only the selected apps are routed into the
 * tunnel, and every packet read from it is discarded, so those apps lose network access.
 */
public final class VPNService extends VpnService implements Runnable {

    public static final String ACTION_VPN_STATUS_REQUEST =
            "com.tucanandesigns.shieldu.request.VPN_STATUS";
    public static final String ACTION_VPN_STATE_CHANGE =
            "com.tucanandesigns.shieldu.action.VPN_STATE_CHANGE";
    public static final String EXTRA_VPN_ENABLED = "status";
    public static final String ACTION_VPN_SHUTDOWN =
            "com.tucanandesigns.shieldu.request.VPN_SHUTDOWN";

    private static final String VPN_ADDRESS = "10.33.33.33";
    private static final String VPN_ROUTE = "0.0.0.0"; // Intercept everything
    private static final String VPN_ADDRESS_IPV6 = "fd33:3333:3333:3333:3333:3333:3333:3333";
    private static final String VPN_ROUTE_IPV6 = "::";

    private static final String LOG_TAG = "LOG_VpnService";

    // Notifications
    private static final String NOTIFICATION_CHANNEL_ID = "VPN";
    /**
     * startForeground() rejects an id of 0.
     */
    private static final int NOTIFICATION_ID = 3333;

    // True while the packet loop is running; shared between the main and VPN threads.
    private volatile boolean running;

    private Thread vpnThread; // Main VPN thread
    private ParcelFileDescriptor tunnelDescriptor; // VPN tunnel
    private FileChannel tunnelChannel;
    private String[] selectedAppList;
    /**
     * stopVpn sets this to null after unregistering, so onDestroy does not unregister a second
     * time.
     */
    private BroadcastReceiver commandReceiver = new VpnCommandReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        registerCommandReceiver();
    }

    @Override
    public void onDestroy() {
        // This broadcasts "off" only if the loop was still running. After stopVpn, running is
        // already false and the state was already sent.
        if (running) {
            running = false;
            broadcastState();
        }

        // Unregister the command receiver if stopVpn() has not already done so.
        if (commandReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        }
    }

    @Override
    public void onRevoke() {
        // If VPN access is revoked (via system settings), stop the service
        stopVpn();
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Load the selected app list.
        selectedAppList = SelectedApps.INSTANCE.getSelectedPackages(this);

        // If already running, stop existing thread before starting a new one
        stopVpnThread();

        // Start the Thread
        vpnThread = new Thread(this, "VpnServiceThread");
        // stopVpnThread blocks this main-thread call until any previous packet thread has ended,
        // polling once a second with no time limit.
        vpnThread.start();

        // Show a notification while the VPN is running (required on Oreo+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }

        // After being killed, the service may be restarted with a null intent. That intent is
        // never read, because the selection is reloaded from storage on each start.
        return START_STICKY;
    }

    @Override
    public void run() {
        // readPackets runs only once the tunnel exists. The IOException that ends run(), such as
        // from a closed channel, is swallowed.
        if (establishTunnel()) {
            try {
                readPackets();
            } catch (IOException ignored) {
            }
        }
    }

    private void stopVpnThread() {
        if (vpnThread != null) {
            vpnThread.interrupt();
            int attempt = 0;
            while (vpnThread.isAlive()) {
                Log.i(LOG_TAG, "Waiting for VPN main thread to exit " + attempt++);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Configures and establishes the VPN tunnel.
     * Configures IPv4 and IPv6 tunnels, adds a route to funnel all traffic through the VPN,
     * allows selected apps to have their traffic blackholed (blocked from using the internet),
     * sets name of VPN interface to show in Settings - > Connections - > VPN,
     * and finally establishes the tunnel to route VPN traffic.
     *
     * @return True if tunnel was established
     */
    private boolean establishTunnel() {
        // The /32 and /128 addresses are single-host addresses. The /0 routes send every IPv4 and
        // IPv6 destination into the tunnel.
        Builder vpnBuilder = new Builder()
                // Set IPv4
                .allowFamily(OsConstants.AF_INET)
                .addAddress(VPN_ADDRESS, 32)
                .addRoute(VPN_ROUTE, 0)
                // Set IPv6
                .allowFamily(OsConstants.AF_INET6)
                .addAddress(VPN_ADDRESS_IPV6, 128)
                .addRoute(VPN_ROUTE_IPV6, 0)
                .setConfigureIntent(createContentIntent()) // Allows app to be opened from VPN in Settings
                .setSession(getString(R.string.app_name));

        // Adds selected base packages to the vpnBuilder instance
        // "Blocking" apps = removing network connectivity = no internet
        // addAllowedApplication limits the tunnel to the listed packages. With none added,
        // every app would be routed in, so callers must refuse an empty selection.
        for (String packageName : selectedAppList) {
            // Null entries are skipped, and so is an unknown package, such as one uninstalled
            // since it was selected; the packages after it are still added.
            if (packageName == null) continue;
            try {
                vpnBuilder.addAllowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        // Attempt to establish the tunnel
        tunnelDescriptor = vpnBuilder.establish();

        // Get input channel from tunnel descriptor
        if (tunnelDescriptor != null) {
            // Only an input channel is opened. Nothing is ever written back, so captured packets
            // never leave the device.
            FileDescriptor fileDescriptor = tunnelDescriptor.getFileDescriptor();
            FileInputStream in = new FileInputStream(fileDescriptor);
            tunnelChannel = in.getChannel();
            return true;
        }
        return false;
    }

    // Uses NotificationManager to create the VPN notification channel, required on Oreo+
    private String createNotificationChannel() {
        // Creating a channel whose id already exists does not replace it. The id is returned on
        // older versions too, where the builder ignores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.notification_channel_name);
            String desc = getString(R.string.notification_channel_description);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(desc);
            NotificationManager notificationManager = ContextCompat.getSystemService(this, NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    // Returns pending intent (set to open the MainActivity) that is assigned to the VPNService to make
    // the app able to be opened from Settings -> Connections -> VPN -> Shield U.
    private PendingIntent createContentIntent() {
        Intent homeIntent = new Intent(getBaseContext(), MainActivity.class);
        homeIntent.setAction(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_IMMUTABLE is required from API 31. Both activity PendingIntents use request code 0
        // but differ in action and category, so they stay distinct.
        return PendingIntent.getActivity(this, 0, homeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void startForegroundNotification() {
        Intent shutdownIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity in a fresh task, clearing any existing back
        // stack.
        shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                shutdownIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, createNotificationChannel())
                .setSmallIcon(R.drawable.ic_shield_status)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(String.format(Locale.getDefault(), getString(R.string.notification_content), selectedAppList.length))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // This must run soon after startForegroundService(), or the system stops the app.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void registerCommandReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_VPN_STATUS_REQUEST);
        filter.addAction(ACTION_VPN_SHUTDOWN);
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, filter);
    }

    /**
     * Clear running first so the loop exits on its next pass. Close the tunnel before waiting on
     * the thread, and broadcast only after the thread is gone, so the reported state is final.
     */
    private void stopVpn() {
        running = false;

        try {
            if (tunnelDescriptor != null) {
                tunnelDescriptor.close();
            }
        } catch (IOException ignored) {
        }
        stopVpnThread();

        broadcastState();
        if (commandReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }

        // Leads to onDestroy, which then finds running false and commandReceiver null and does
        // nothing more.
        stopSelf();
    }

    private void readPackets() throws IOException {
        // Set only after establish() succeeds, so the UI reports "on" only with a live tunnel.
        running = true; // start VPN
        broadcastState();

        // 65535 is the largest IPv4 packet, so one read never truncates a packet.
        ByteBuffer buffer = ByteBuffer.allocate(65535); // Create a byte buffer for packet loop

        // Main VPN loop to read packets. Packets are effectively blackholed as they are read, not routed or written
        while (running) {
            // A result of 0 or -1 falls through to the 100 ms sleep, so the loop does not spin.
            if (tunnelChannel.read(buffer) > 0) {
                // Flipping and then clearing discards what was read and resets the buffer for the
                // next read.
                buffer.flip(); // Flip position to store everything read since last clear
                // DO NOT ROUTE PACKETS
                buffer.clear(); // Clear position so buffer can be reused to read more packets
            } else { // If no packets present at the moment in channel
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    // stopVpnThread interrupts the loop to end it, as before a second start.
                    running = false;
                }
            }
        }
    }

    /**
     * running is volatile, so the value sent is current whether this is called from the packet
     * thread or the main thread.
     */
    private void broadcastState() {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(ACTION_VPN_STATE_CHANGE)
                        .putExtra(EXTRA_VPN_ENABLED, running));
    }

    private final class VpnCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case ACTION_VPN_STATUS_REQUEST:
                    broadcastState();
                    break;
                case ACTION_VPN_SHUTDOWN:
                    stopVpn();
                    break;
            }
        }
    }
}
