/*
 * Holds one product of a push content: its ID, seller and product descriptions, extra text,
 * prices, discount, counts, photo URL and validity period. Every field has a setter and none has a
 * getter.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

/** A product of a push content. */
public class Products {
    private String pid;
    private String sellerName;
    private String sellerDescription;
    private String productBriefDescription;
    private String productDetailDescription;
    private String others;
    /**
     * Both prices are Number, so any numeric subtype a caller sets is kept as given; nothing here
     * converts or compares the two.
     */
    private Number originPrice;
    private Number sellPrice;
    /**
     * The discount is a separate string that is neither derived from the prices nor checked
     * against them.
     */
    private String discount;
    /**
     * Quantity and surplus are independent, and no rule here keeps surplus at or below quantity.
     */
    private Number quantity;
    private Number surplus;
    private String photoUrl;
    /**
     * Both dates are unparsed strings, with no check on their order.
     */
    private String validStartDate;
    private String validEndDate;

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public void setSellerDescription(String sellerDescription) {
        this.sellerDescription = sellerDescription;
    }

    public void setProductBriefDescription(String productBriefDescription) {
        this.productBriefDescription = productBriefDescription;
    }

    public void setProductDetailDescription(String productDetailDescription) {
        this.productDetailDescription = productDetailDescription;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public void setOriginPrice(Number originPrice) {
        this.originPrice = originPrice;
    }

    public void setSellPrice(Number sellPrice) {
        this.sellPrice = sellPrice;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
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
