package com.selmerel.shieldu;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import com.selmerel.shieldu.vpn.VPNService;

import app.applist.SelectedApps;

import app.prefs.AppPreferences;

/**
 * Starts the VPN service if auto-start is enabled in settings, at least one app is selected,
 * and VPN permission has already been granted.
 */
public final class AutoStartReceiver extends BroadcastReceiver {

    /**
     * Runs for whatever broadcast the manifest routes here. The intent's action is never checked,
     * so every delivery is treated as a chance to start.
     */
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        // Only proceed if the user enabled auto-start in settings
        if (AppPreferences.INSTANCE.isStartOnBoot(context)) {
            // Only proceed if at least one app is selected
            if (SelectedApps.INSTANCE.getSelectedPackages(context).length == 0) return;

            // Check VPN permission. If not granted, do not auto start (but keep setting enabled).
            Intent vpnPrepareIntent = VpnService.prepare(context);
            // prepare() returns null only when this app already holds VPN consent. A receiver
            // cannot show the consent screen, so without consent nothing starts and the setting
            // stays on.
            if (vpnPrepareIntent == null) {
                // Null means permission already granted
                Intent startIntent = new Intent(context, VPNService.class);
                // From API 26 a service started this way must call startForeground() soon after.
                // VPNService does that in onStartCommand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(startIntent);
                } else {
                    context.startService(startIntent);
                }
            }
        }
    }
}
