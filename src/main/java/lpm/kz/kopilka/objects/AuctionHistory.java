/*
 * Models one entry of a bet history parsed from a JSON object that holds a "Bet" object and an
 * "Auction" object, with a client under "Bet"/"Cli" and an item under "Auction"/"Item". The JSON
 * constructor reads these nested values and keeps six of them: client name, item name, bet time,
 * bet amount as text, auction expiry and item image. The empty constructor and the setters let
 * callers fill the same fields by hand. Parse failures are logged rather than thrown, so a built
 * object may hold only default values.
 */
package lpm.kz.kopilka.objects;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AuctionHistory {
    /**
     * Client name from Bet.Cli.Name; null when that key is absent.
     */
    private String auctionHistoryName;
    private String auctionHistoryProductName;
    /**
     * Bet amount turned into decimal text, so a missing "Amount" gives "0" rather than null.
     */
    private String auctionHistoryProductPrice;
    /**
     * Taken from Auction.Expires, not from the bet; 0 when absent.
     */
    private long auctionHistoryTime;

    /**
     * Image of the item (Auction.Item.Img), not the auction's own Img value.
     */
    private String auctionImageUrl;

    private long auctionWhen;

    public long getAuctionWhen() {
        return auctionWhen;
    }

    public void setAuctionWhen(long auctionWhen) {
        this.auctionWhen = auctionWhen;
    }

    public String getAuctionImageUrl() {
        return auctionImageUrl;
    }

    public void setAuctionImageUrl(String auctionImageUrl) {
        this.auctionImageUrl = auctionImageUrl;
    }

    public String getAuctionHistoryName() {
        return auctionHistoryName;
    }

    public void setAuctionHistoryName(String auctionHistoryName) {
        this.auctionHistoryName = auctionHistoryName;
    }

    public long getAuctionHistoryTime() {
        return auctionHistoryTime;
    }

    public void setAuctionHistoryTime(long auctionHistoryTime) {
        this.auctionHistoryTime = auctionHistoryTime;
    }

    public String getAuctionHistoryProductName() {
        return auctionHistoryProductName;
    }

    public void setAuctionHistoryProductName(String auctionHistoryProductName) {
        this.auctionHistoryProductName = auctionHistoryProductName;
    }

    public String getAuctionHistoryProductPrice() {
        return auctionHistoryProductPrice;
    }

    public void setAuctionHistoryProductPrice(String auctionHistoryProductPrice) {
        this.auctionHistoryProductPrice = auctionHistoryProductPrice;
    }

    public AuctionHistory() {
    }


    /**
     * A null argument throws a NullPointerException from the first has call, which neither catch
     * block handles.
     */
    public AuctionHistory(JSONObject oJSON) {
        try {
            // A missing "Bet", "Auction", "Item" or "Cli" key is read as an empty object, so the
            // lookups below fall back to their defaults.
            JSONObject mBet = oJSON.has("Bet") ? oJSON.getJSONObject("Bet") : new JSONObject();
            JSONObject mAuction = oJSON.has("Auction") ? oJSON.getJSONObject("Auction") : new JSONObject();
            JSONObject mItem = mAuction.has("Item") ? mAuction.getJSONObject("Item") : new JSONObject();
            JSONObject mClient = mBet.has("Cli") ? mBet.getJSONObject("Cli") : new JSONObject();

            // A key present with the wrong type, such as "Amount":"ten", makes getInt throw here.
            // Control then jumps to the inner catch before any setter runs, so every field keeps
            // its default.
            try {

                Integer Id = mBet.has("Id") ? mBet.getInt("Id") : null;
                Integer auctionId = mBet.has("AuctionId") ? mBet.getInt("AuctionId") : null;
                int amount = mBet.has("Amount") ? mBet.getInt("Amount") : 0;
                long when = mBet.has("When") ? mBet.getLong("When") : 0;

                Integer CId = mClient.has("Id") ? mClient.getInt("Id") : null;
                String CName = mClient.has("Name") ? mClient.getString("Name") : null;
                Integer AId = mAuction.has("Id") ? mAuction.getInt("Id") : null;
                String AName = mAuction.has("Name") ? mAuction.getString("Name") : null;
                Integer StartSum = mAuction.has("StartPrice") ? mAuction.getInt("StartPrice") : null;
                Integer Bet = mAuction.has("BetAmountStep") ? mAuction.getInt("BetAmountStep") : null;
                long Expire = mAuction.has("Expires") ? mAuction.getLong("Expires") : 0;
                long Starts = mAuction.has("Starts") ? mAuction.getLong("Starts") : 0;
                String Img = mAuction.has("Img") ? mAuction.getString("Img") : null;
                Integer IId = mItem.has("Id") ? mItem.getInt("Id") : null;
                String IName = mItem.has("Name") ? mItem.getString("Name") : null;
                String IImg = mItem.has("Img") ? mItem.getString("Img") : null;
                String IDescr = mItem.has("Descr") ? mItem.getString("Descr") : null;
                Integer IMercnant = mItem.has("Merchant") ? mItem.getInt("Merchant") : null;
                Integer IRedeem = mItem.has("RedeemType") ? mItem.getInt("RedeemType") : null;

                // Setters run only after all lookups above succeed, so the fields are filled all
                // together or not at all.
                setAuctionHistoryName(CName);
                setAuctionHistoryProductName(IName);
                setAuctionWhen(when);
                setAuctionHistoryProductPrice(String.valueOf(amount));
                setAuctionHistoryTime(Expire);
                setAuctionImageUrl(IImg);
            } catch (JSONException e) {
                Log.e("History in exception:", e.getLocalizedMessage());
            }


        } catch (JSONException e) {

            // Reached when a top-level or nested key exists but is not an object, e.g. "Bet":5;
            // all fields then keep their defaults.
            Log.e("History json exception:", e.getLocalizedMessage());

        }

    }

}
