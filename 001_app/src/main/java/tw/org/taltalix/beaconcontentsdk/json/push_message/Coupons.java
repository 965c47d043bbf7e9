/*
 * Holds one coupon of a push content: its ID, seller and coupon descriptions, extra text, counts,
 * photo URL and validity period. Every field has a setter and none has a getter, so the class only
 * collects values.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

/** A coupon of a push content. */
public class Coupons {
    private String cid;
    private String sellerName;
    private String sellerDescription;
    private String couponBriefDescription;
    private String couponDetailDescription;
    private String others;
    /**
     * Typed as Number, so whatever numeric subtype a caller passes is kept as given, and readers
     * must not assume Integer.
     */
    private Number quantity;
    private Number surplus;
    private String photoUrl;
    /**
     * The validity dates stay plain strings: nothing here parses them or checks that the start
     * comes before the end.
     */
    private String validStartDate;
    private String validEndDate;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public void setSellerDescription(String sellerDescription) {
        this.sellerDescription = sellerDescription;
    }

    public void setCouponBriefDescription(String couponBriefDescription) {
        this.couponBriefDescription = couponBriefDescription;
    }

    public void setCouponDetailDescription(String couponDetailDescription) {
        this.couponDetailDescription = couponDetailDescription;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public void setQuantity(Number quantity) {
        this.quantity = quantity;
    }

    public void setSurplus(Number surplus) {
        this.surplus = surplus;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setValidStartDate(String validStartDate) {
        this.validStartDate = validStartDate;
    }

    public void setValidEndDate(String validEndDate) {
        this.validEndDate = validEndDate;
    }
}
