/*
 * Plain holder for one auction trade: id and bid step as ints, and names, count, timer, price,
 * image path and description as strings. It is filled either by the nine-argument constructor or
 * by the empty constructor followed by setters. Values are stored as given, with no checks or
 * conversion.
 */
package lpm.kz.kopilka.objects;

public class AuctionTrade {

	private int  Id;
	private String auctionName;
	private String productName;
	private String auctionCount;
	private String timer;
	private String tradePrice;
	private String imgPath;
	private String textDesc;
	private int bidStep;

	/**
	 * The name parameter goes to auctionName. Most parameters are Strings, so two swapped
	 * arguments still compile and land in the wrong fields.
	 */
	public AuctionTrade(int id, String name, String productName, String auctionCount, String timer, String tradePrice,
	                    String imgPath, String textDesc, int bidStep) {

		Id = id;
		this.auctionName = name;
		this.productName = productName;
		this.auctionCount = auctionCount;
		this.timer = timer;
		this.tradePrice = tradePrice;
		this.imgPath = imgPath;
		this.textDesc = textDesc;
		this.bidStep = bidStep;
	}

	/**
	 * Leaves every string null and id and bidStep 0 until setters are called.
	 */
	public AuctionTrade() {
		
	}

	public String getProductName() {
		return productName;
	}


	public void setProductName(String productName) {
		this.productName = productName;
	}


	public int getId() {
		return Id;
	}


	public void setId(int id) {
		Id = id;
	}


	public int getBidStep() {
		return bidStep;
	}


	public void setBidStep(int bidStep) {
		this.bidStep = bidStep;
	}


	public String getTextDesc() {
		return textDesc;
	}


	public void setTextDesc(String textDesc) {
		this.textDesc = textDesc;
	}


	public String getImgPath() {
		return imgPath;
	}


	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}


	public String getTradePrice() {
		return tradePrice;
	}


	public void setTradePrice(String tradePrice) {
		this.tradePrice = tradePrice;
	}


	public String getAuctionName() {
		return auctionName;
	}

	public void setAuctionName(String name) {
		this.auctionName = name;
	}

	public String getAuctionCount() {
		return auctionCount;
	}

	public void setAuctionCount(String auctionCount) {
		this.auctionCount = auctionCount;
	}

	public String getTimer() {
		return timer;
	}

	public void setTimer(String timer) {
		this.timer = timer;
	}

}
