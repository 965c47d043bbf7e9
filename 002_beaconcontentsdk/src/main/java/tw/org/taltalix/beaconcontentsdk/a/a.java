package tw.org.taltalix.beaconcontentsdk.a;

/** The callbacks of a Linc beacon manager c. */
public interface a {
    /** The scan cannot start: 201 no Bluetooth adapter, 202 Bluetooth off. */
    void a(int errorCode);

    /** The scan stopped. */
    void a(c manager);

    /** A Linc beacon was discovered; what the scan does not measure is null. */
    void a(c manager, String major, String minor, String distance, String mac, String uuid,
           boolean battery, String batteryLevel, String temperture);
}
