/*
 * Holds one account entry of a card, read from a cardAccount XML element by Card's constructor.
 * The constructor fills all nine fields from the first matching descendant tags in a fixed order.
 * After that, getters and setters only read or overwrite fields.
 */
package lpm.kz.kopilka.objects;

import org.w3c.dom.Element;

public class CardAccount {
	
	public static final String xmlBlocked           = "blocked";
	public static final String xmlBlockedBonuses    = "blockedBonuses";
	public static final String xmlBonuses           = "bonuses";
	public static final String xmlBurnDate          = "burnDate";
	/**
	 * XML tag names match case-sensitively, so only the all-lowercase tag cardaccounttypeid is
	 * found here, unlike the camel-case names of the other tags.
	 */
	public static final String xmlCardAccountTypeId = "cardaccounttypeid";
	public static final String xmlId                = "id";
	public static final String xmlIsPaymentAllowed  = "isPaymentAllowed";
	public static final String xmlMerchantName      = "merchantName";
	public static final String xmlTest              = "test";
	

	public static int DEFAULT_CARD_ACCOUNT_TYPE = 1;
	
	private int id;                 
	private double bonuses;
	private double blockedBonuses;	
	private int cardAccountTypeId;
	private String burnDate;
	private boolean blocked;
	private boolean test;
	private boolean isPaymentAllowed;
	private String merchantName;
	
	/**
	 * Errors are caught and printed rather than thrown. A missing tag or unparseable number stops
	 * filling at that line and leaves later fields at 0, false or null; for example, bad id text
	 * leaves every field at its default.
	 */
	public CardAccount(Element node){

		try {
			setId(Integer.parseInt(node.getElementsByTagName(xmlId).item(0).getTextContent()));
			// Commas are swapped for dots first, so a balance of "7,25" parses as 7.25.
			setBonuses(Double.parseDouble(node.getElementsByTagName(xmlBonuses).item(0).getTextContent().replace(",", ".")));
			setBlockedBonuses(Double.parseDouble(node.getElementsByTagName(xmlBlockedBonuses).item(0).getTextContent().replace(",", ".")));
			setBlocked(Boolean.parseBoolean(node.getElementsByTagName(xmlBlocked).item(0).getTextContent())); 
			setTest(Boolean.parseBoolean(node.getElementsByTagName(xmlTest).item(0).getTextContent()));
			// Burn date and merchant name are kept as raw text.
			setBurnDate(node.getElementsByTagName(xmlBurnDate).item(0).getTextContent());
			setIsPaymentAllowed(Boolean.parseBoolean(node.getElementsByTagName(xmlIsPaymentAllowed).item(0).getTextContent())); 
			setCardAccountTypeId(Integer.parseInt(node.getElementsByTagName(xmlCardAccountTypeId).item(0).getTextContent()));
			setMerchantName(node.getElementsByTagName(xmlMerchantName).item(0).getTextContent());
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	public int getId() {
		return id;
	}

	public double getBonuses() {
		return bonuses;
	}

	public double getBlockedBonuses() {
		return blockedBonuses;
	}

	public int getCardAccountTypeId() {
		return cardAccountTypeId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getBurnDate() {
		return burnDate;
		
	}


	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTest(boolean test) {
		this.test = test;
	}
	
	public void setBlockedBonuses(double blockedBonuses) {
		this.blockedBonuses = blockedBonuses;
	}

	public void setBonuses(double bonuses) {
		this.bonuses = bonuses;
	}

	public void setCardAccountTypeId(int cardAccountTypeId) {
		this.cardAccountTypeId = cardAccountTypeId;
	}

	public void setBurnDate(String burnDate) {
		this.burnDate = burnDate;
	}

	public void setIsPaymentAllowed(boolean isPaymentAllowed) {
		this.isPaymentAllowed = isPaymentAllowed;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public boolean isTest() {
		return test;
	}


	public boolean isBlocked() {
		return blocked;
	}

	/**
	 * Gives false when the tag text is anything but "true" in any letter case, and also when
	 * parsing stopped before that line.
	 */
	public boolean isPaymentAllowed() {
		return isPaymentAllowed;
	}
	
	
	
	
	
	
}
