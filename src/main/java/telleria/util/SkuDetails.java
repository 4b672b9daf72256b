/*
 * Parses an in-app product listing from JSON into its product ID, type, price, title and
 * description, keeping the raw text for toString.
 */
package telleria.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details, parsed from its JSON description.
 */
public class SkuDetails {
    String itemType;
    String json;
    String sku;
    String type;
    String price;
    String title;
    String description;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Defaults the item type to "inapp".
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        // Malformed JSON throws JSONException, and optString gives an empty string for any missing
        // key.
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getSku() { return sku; }
    /**
     * Returns the JSON "type" value, not the itemType passed to the constructor.
     */
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
