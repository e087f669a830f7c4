/*
 * Holds display data for an upcoming auction, filled from a JSON object that has a nested "Item".
 * The constructor reads every auction and item key it knows, with 0 or null when a key is absent.
 * Only six of those values are stored: name, start time, start price, item image, item description
 * and item name. The timer text and the start time in milliseconds are set only through their
 * setters.
 */
package lpm.kz.kopilka.objects;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AuctionAnnounce {

    private String auctionAnnounceName;
    private long auctionAnnounceTime;
    private String auctionAnnounceTimer;
    private String auctionAnnouncePrice;
    private String auctionImgPath;
    private String auctionAnnounceDesc;
    private long auctionAnnounceStartsInMillis;
    private String auctionAnnounceItemName;

    /**
     * Leaves every field null or 0 for a caller to fill through the setters.
     */
    public AuctionAnnounce() {

    }

    public AuctionAnnounce(JSONObject jsonObject){

        try {
            // Stays null when there is no "Item" key. The first item.has call below then throws.
            JSONObject item = null;
            if (jsonObject.has("Item")) {
                // Throws JSONException to the outer catch if "Item" is present but not a JSON
                // object.
                item = jsonObject.getJSONObject("Item");
            }

            // Catches any exception from here on, including the null item case and values of the
            // wrong type. Because all setters run at the end, any failure leaves every field at
            // its default rather than half set.
            try {

                //for jsonObject
                int id = 0;
                if (jsonObject.has("Id")) {
                    id = jsonObject.getInt("Id");
                }

                int quantity = 0;
                if (jsonObject.has("Quantity")) {
                    quantity = jsonObject.getInt("Quantity");
                }

                String name = null;
                if(jsonObject.has("Name")){
                    name = jsonObject.getString("Name");
                }

                String startPrice = null;
                if (jsonObject.has("StartPrice")) {
                    // The start price is read as text and stored as text.
                    startPrice = jsonObject.getString("StartPrice");
                }

                String BetAmountStep = null;
                if (jsonObject.has("BetAmountStep")) {
                    BetAmountStep = jsonObject.getString("BetAmountStep");
                }

                long expires = 0;
                if (jsonObject.has("Expires")) {
                    expires = jsonObject.getLong("Expires");
                }

                long starts = 0;
                if (jsonObject.has("Starts")) {
                    starts = jsonObject.getLong("Starts");
                }

                //for item
                int itemId = 0;
                if (item.has("Id")) {
                    itemId = item.getInt("Id");
                }

                String itemName = null;
                if (item.has("Name")) {
                    itemName = item.getString("Name");
                }

                String itemImg = null;
                if (item.has("Img")) {
                    itemImg = item.getString("Img");
                }

                String itemDescr = null;
                if (item.has("Descr")) {
                    itemDescr = item.getString("Descr");
                }

                int itemMerchant = 0;
                if (item.has("Merchant")) {
                    itemMerchant = item.getInt("Merchant");
                }

                int itemRedeemType = 0;
                if (item.has("RedeemType")) {
                    itemRedeemType = item.getInt("RedeemType");
                }

                setAuctionAnnounceName(name);
                // The announce time is taken from "Starts", not "Expires".
                setAuctionAnnounceTime(starts);
                setAuctionAnnouncePrice(startPrice);
                setAuctionImgPath(itemImg);
                setAuctionAnnounceDesc(itemDescr);
                setAuctionAnnounceItemName(itemName);

            } catch (Exception e) {
                // Failures are only logged, so the caller gets an object with null or 0 fields
                // instead of an exception.
                Log.e("Announce in exception:", e.getLocalizedMessage());
            }
        } catch (JSONException e) {
            Log.e("Announce out exception:", e.getLocalizedMessage());
        }
    }

    public String getAuctionAnnounceItemName() {
        return auctionAnnounceItemName;
    }

    public void setAuctionAnnounceItemName(String auctionAnnounceItemName) {
        this.auctionAnnounceItemName = auctionAnnounceItemName;
    }

    /**
     * Not filled by the JSON constructor; it is 0 unless this setter is called.
     */
    public long getAuctionAnnounceStartsInMillis() {
        return auctionAnnounceStartsInMillis;
    }

    public void setAuctionAnnounceStartsInMillis(long auctionAnnounceStartsInMillis) {
        this.auctionAnnounceStartsInMillis = auctionAnnounceStartsInMillis;
    }

    public String getAuctionAnnounceDesc() {
        return auctionAnnounceDesc;
    }

    public void setAuctionAnnounceDesc(String aucAnnounceDesc) {
        this.auctionAnnounceDesc = aucAnnounceDesc;
    }

    public String getAuctionImgPath() {
        return auctionImgPath;
    }

    public void setAuctionImgPath(String auctionImgPath) {
        this.auctionImgPath = auctionImgPath;
    }

    public String getAuctionAnnounceName() {
        return auctionAnnounceName;
    }

    public void setAuctionAnnounceName(String auctionAnnounceName) {
        this.auctionAnnounceName = auctionAnnounceName;
    }

    public long getAuctionAnnounceTime() {
        return auctionAnnounceTime;
    }

    public void setAuctionAnnounceTime(long auctionAnnounceTime) {
        this.auctionAnnounceTime = auctionAnnounceTime;
    }

    /**
     * Not filled by the JSON constructor; it is null until setAuctionAnnounceTimer is called.
     */
    public String getAuctionAnnounceTimer() {
        return auctionAnnounceTimer;
    }

    public void setAuctionAnnounceTimer(String auctionAnnounceTimer) {
        this.auctionAnnounceTimer = auctionAnnounceTimer;
    }

    public String getAuctionAnnouncePrice() {
        return auctionAnnouncePrice;
    }

    public void setAuctionAnnouncePrice(String auctionAnnouncePrice) {
        this.auctionAnnouncePrice = auctionAnnouncePrice;
    }
}
