package lpm.kz.kopilka.objects;

/**
 * One row of an auction's bid list. Type 1 is a leader's bid, type 2 the user's own; bidPrice is the
 * text shown and amount the raw sum.
 */
public class AuctionTraderBid {

	private String name;
	private String time;
	private String bidPrice;
	private int type;
	private String itemIndex;
	private String amount;

	public AuctionTraderBid(String name, String time, String bidPrice, int type, String itemIndex, String amount) {
		this.name = name;
		this.time = time;
		this.bidPrice = bidPrice;
		this.type = type;
		this.itemIndex = itemIndex;
		this.amount = amount;
	}

	public String getName() {
		return name;
	}

	public String getTime() {
		return time;
	}

	public String getBidPrice() {
		return bidPrice;
	}

	public int getType() {
		return type;
	}

	public String getItemIndex() {
		return itemIndex;
	}

	public String getAmount() {
		return amount;
	}
}
