package tw.org.taltalix.beaconcontentsdk.linc;

/** The callbacks of a LincBeaconManager. */
public interface LincBeaconCallback {
    /** The scan cannot start: 201 no Bluetooth adapter, 202 Bluetooth off. */
    void onScanFailed(int errorCode);

    /** The scan stopped. */
    void onScanStopped(LincBeaconManager manager);

    /** A Linc beacon was discovered; what the scan does not measure is null. */
    void onDiscoveryBeacon(LincBeaconManager manager, String major, String minor, String distance, String mac,
                           String uuid, boolean battery, String batteryLevel, String temperture);
}
