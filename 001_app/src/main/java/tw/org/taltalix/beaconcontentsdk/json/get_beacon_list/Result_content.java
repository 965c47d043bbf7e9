package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

import java.util.List;

/** The beacons of an app key. */
public class Result_content {
    private List<AppBeacon> listBeacons;

    public List<AppBeacon> getListBeacons() {
        return listBeacons;
    }
}
