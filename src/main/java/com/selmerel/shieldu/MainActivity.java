/*
 * Shows the app list, a switch that turns app blocking on and off, and the number of selected
 * apps, and talks to VPNService only through local broadcasts. While resumed it listens for the
 * service's state-change broadcasts and asks the service to report its state; each report updates
 * vpnEnabled and redraws the switch. Switching on checks that apps are selected, gets VPN consent
 * from the system when it is still needed, then starts the service. Switching off sends a shutdown
 * broadcast. Fragments call back through AppListListener to open dialogs and refresh the count.
 */
package com.selmerel.shieldu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.applist.AppListFragment;
import app.applist.SelectedApps;
import app.details.AppDetailsFragment;
import app.details.AppDetails;
import app.ui.binding.MainActivityBinding;

import com.selmerel.shieldu.vpn.VPNService;

import java.util.Locale;

import listeners.AppListListener;
import help.HelpFragment;
import settings.InfoDialogFragment;
import settings.SettingsFragment;

public final class MainActivity extends AppCompatActivity implements AppListListener {

    private MainActivityBinding binding;
    private boolean vpnEnabled;
    private final VpnStateReceiver stateReceiver = new VpnStateReceiver();

    /**
     * Registered as a field so that it exists before the activity starts, which the Activity
     * Result API requires. A cancelled consent redraws the switch back to the unchanged vpnEnabled
     * and offers a retry. Other result codes are ignored.
     */
    private final ActivityResultLauncher<Intent> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            startVpnService();
                        } else if (result.getResultCode() == RESULT_CANCELED) {
                            refreshToggle();
                            showPermissionDeniedDialog();
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = MainActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.toolBar.setLogo(R.drawable.ic_logo_small);
        setSupportActionBar(binding.toolBar);

        // After recreation the fragment manager restores the existing list fragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, new AppListFragment())
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver lives only between onResume and onPause, so state changes while paused are
        // missed; onResume asks for the state again to make up for this.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(stateReceiver,
                new IntentFilter(VPNService.ACTION_VPN_STATE_CHANGE));
        manager.sendBroadcast(new Intent(VPNService.ACTION_VPN_STATUS_REQUEST));

        // The switch shows off until the service replies to the status request, which is delivered
        // later. If no service is running, nothing replies and the switch stays off.
        vpnEnabled = false;
        refreshToggle();
    }

    @Override
    public void showSettings() {
        SettingsFragment.Companion.newInstance()
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public void showHelp() {
        HelpFragment.Companion.newInstance()
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public void updateSelectedCount() {
        binding.selectedAppCount.setText(
                String.format(
                        Locale.getDefault(),
                        "Selected Apps: %d",
                        SelectedApps.INSTANCE.getSelectedCount()));
    }

    @Override
    public void onVpnDisabled() {
        updateSelectedCount();
        sendVpnShutdown();
    }

    @Override
    public void showAppDetails(AppDetails appDetails) {
        AppDetailsFragment.Companion.newInstance(appDetails)
                .show(getSupportFragmentManager(), null);
    }

    private void refreshToggle() {
        // Removing the listener first stops the programmatic setChecked from reaching
        // onToggleChanged, which would otherwise send a shutdown or request permission again.
        binding.activateSwitch.setOnCheckedChangeListener(null);
        binding.activateSwitch.setChecked(vpnEnabled);
        binding.activateSwitch.setOnCheckedChangeListener(this::onToggleChanged);
        updateSelectedCount();
    }

    private void onToggleChanged(CompoundButton compoundButton, boolean isChecked) {
        // A shutdown is sent only when the switch is turned off while the service last reported
        // that it is running. Any other change goes through requestVpnPermission.
        if (!isChecked && vpnEnabled) {
            sendVpnShutdown();
        } else {
            requestVpnPermission();
        }
    }

    private void requestVpnPermission() {
        // The service limits the tunnel to the selected packages, and with none listed every app
        // would be routed in, so an empty selection is refused and the switch is reset.
        if (SelectedApps.INSTANCE.getSelectedCount() == 0) {
            refreshToggle();
            showInfoDialog(
                    "No Apps Selected",
                    "Please select at least one app to enable network blocking."
            );
            return;
        }

        // prepare returns null once consent has been given. Otherwise the intent it returns opens
        // the system consent screen.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            permissionLauncher.launch(intent);
        } else {
            startVpnService();
        }
    }

    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.usage_dialog_title)
                .setMessage(R.string.permission_rationale_message)
                .setPositiveButton(getString(R.string.try_again), (dialog, which) -> requestVpnPermission())
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void startVpnService() {
        Intent startIntent = new Intent(this, VPNService.class);
        // From Oreo on, the service must call startForeground soon after this start, which it does
        // in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }
    }

    private void sendVpnShutdown() {
        // The service closes the tunnel, stops its thread and broadcasts the new state, which
        // turns the switch off through VpnStateReceiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(VPNService.ACTION_VPN_SHUTDOWN)
        );
    }

    private void showInfoDialog(String title, String message) {
        InfoDialogFragment.Companion.newInstance(title, message)
                .show(getSupportFragmentManager(), null);
    }

    private final class VpnStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (VPNService.ACTION_VPN_STATE_CHANGE.equals(action)) {
                // A broadcast without the extra counts as off.
                vpnEnabled = intent.getBooleanExtra(VPNService.EXTRA_VPN_ENABLED, false);
                refreshToggle();
            }
        }
    }
}
