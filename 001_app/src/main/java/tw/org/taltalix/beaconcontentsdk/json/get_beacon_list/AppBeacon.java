/*
 * Holds one beacon entry of an app key's beacon list in boxed fields, so an unset value stays null
 * rather than zero. Major and uuid can be read and written here, minor can only be written, and
 * beacon ID and coordinates can only be read.
 */
package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

/** One beacon of an app key: uuid is "major-minor". */
public class AppBeacon {
    private String uuid;
    private Integer major;
    private Integer minor;
    private String beaconID;
    private Double longitude;
    private Double latitude;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public String getBeaconID() {
        return beaconID;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }
}
