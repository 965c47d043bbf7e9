package tw.org.taltalix.beaconcontentsdk.linc;

import android.bluetooth.BluetoothAdapter;

import app.beacon.BeaconDevice;
import app.beacon.BeaconListener;
import app.beacon.BeaconScanner;

/** A Linc beacon manager: scans with BeaconScanner and reports each discovered beacon to its callback. */
public final class LincBeaconManager {
    private final BluetoothAdapter adapter;
    private final BeaconScanner scanner;
    private LincBeaconCallback callback;

    public LincBeaconManager(BluetoothAdapter adapter) {
        this.adapter = adapter;
        this.scanner = new BeaconScanner(adapter);
    }

    /** Starts the scan. */
    public void startScan(final LincBeaconCallback callback) {
        if (adapter == null || !adapter.isEnabled()) {
            callback.onScanFailed(adapter == null ? 201 : 202);
            return;
        }
        this.callback = callback;
        scanner.startScanLinBeacon(null, new BeaconListener() {
            @Override
            public void onDiscoveryBeacon(BeaconDevice beacon) {
                // the callback reads millivolts: the percentage as 2175 + level * 95 / 100, rounded up
                int millivolts = 2175 + (beacon.getBatteryLevel() * 95 + 99) / 100;
                // BeaconScanner measures neither distance, battery state nor temperature
                callback.onDiscoveryBeacon(LincBeaconManager.this, String.valueOf(beacon.getMajor()),
                        String.valueOf(beacon.getMinor()), null, beacon.getAddress(), beacon.getUuid(), false,
                        String.valueOf(millivolts), null);
            }
        });
    }

    /** Stops the scan. */
    public void stopScan() {
        if (callback != null) {
            scanner.stopScanLinBeacon();
            LincBeaconCallback stopped = callback;
            callback = null;
            stopped.onScanStopped(this);
        }
    }
}
