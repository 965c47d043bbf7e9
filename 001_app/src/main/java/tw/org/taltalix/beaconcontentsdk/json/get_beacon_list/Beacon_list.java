/*
 * Holds a beacon-list answer: a result string, an error message and the content that carries the
 * beacons, all read-only here because no setters exist.
 */
package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

/** The answer of beacons/get_beacons_withkey. */
public class Beacon_list {
    private String result;
    private String error_msg;
    private Result_content result_content;

    public String getResult() {
        return result;
    }

    public String getError_msg() {
        return error_msg;
    }

    public Result_content getResult_content() {
        return result_content;
    }
}
