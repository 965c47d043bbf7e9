package tw.org.taltalix.beaconcontentsdk.json.push_message;

import java.util.List;

/** The push content of a beacon. */
public class Result_content {
    public String contentType;
    public List<Products> products;
    public List<Coupons> coupons;
}
