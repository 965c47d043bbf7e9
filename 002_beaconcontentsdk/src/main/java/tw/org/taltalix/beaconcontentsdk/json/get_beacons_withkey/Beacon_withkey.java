package tw.org.taltalix.beaconcontentsdk.json.get_beacons_withkey;

import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;

/** The answer of beacons/get_beacons_withkey. */
public class Beacon_withkey extends Beacon_list {
}
