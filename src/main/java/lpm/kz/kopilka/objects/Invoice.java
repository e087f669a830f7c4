/*
 * Holds one invoice read from a DOM element: numeric ids, merchant name, reference, creation date
 * text and four amount strings. The public constants hold the tag names the constructor reads.
 * Three of the amount setters shorten their input by two characters, so those getters return the
 * trimmed text, not the value as received.
 */
package lpm.kz.kopilka.objects;

import org.w3c.dom.Element;

public class Invoice {
	public static final String xmlId = "id";
	public static final String xmlMerchantId = "merchantId";
	public static final String xmlMerchantName = "merchantName";
	public static final String xmlRef = "ref";
	public static final String xmlRequestDate = "dtCreated";
	public static final String xmlTransactionAmountChange = "srcTrnAmountChange";
	public static final String xmlDiscountPercent = "discountPercent";
	public static final String xmlPaidBonusAmount = "paidBonusAmount";
	public static final String xmlBonusAmount = "bonusAmount";
	
	private int id;
	private int merchantId;
	private String merchantName;
	private String ref;
	private String requestDate;
	private String transactionAmountChange;
	private String discountPercent;
	private String paidBonusAmount;
	private String bonusAmount;
	
	/**
	 * Tags are read in the listed order, and any exception is printed and swallowed. A missing tag
	 * or non-numeric id leaves that field and all later ones at their defaults: 0 for ints and
	 * null for strings. For example, a missing ref leaves ref, requestDate and every amount null.
	 */
	public Invoice(Element requestElement) {
		try {
			setId( Integer.parseInt( requestElement.getElementsByTagName( xmlId ).item(0).getTextContent() ) );
			setMerchantId( Integer.parseInt( requestElement.getElementsByTagName( xmlMerchantId ).item(0).getTextContent() ) );
			setMerchantName( requestElement.getElementsByTagName( xmlMerchantName ).item(0).getTextContent() );
			setRef( requestElement.getElementsByTagName( xmlRef ).item(0).getTextContent() );
			setRequestDate( requestElement.getElementsByTagName( xmlRequestDate ).item(0).getTextContent() );
			setTransactionAmountChange( requestElement.getElementsByTagName( xmlTransactionAmountChange ).item(0).getTextContent() );
			setDiscountPercent( requestElement.getElementsByTagName( xmlDiscountPercent ).item(0).getTextContent() );
			setPaidBonusAmount( requestElement.getElementsByTagName( xmlPaidBonusAmount ).item(0).getTextContent() );
			setBonusAmount( requestElement.getElementsByTagName( xmlBonusAmount ).item(0).getTextContent() );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public int getMerchantId() {
		return merchantId;
	}
	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}
	
	public String getMerchantName() {
		return merchantName;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	
	public String getRef() {
		return ref;
	}
	public void setRef(String ref) {
		this.ref = ref;
	}
	
	public String getRequestDate() {
		return requestDate;
	}
	public void setRequestDate(String requestDate) {
		this.requestDate = requestDate;
	}
	
	public String getTransactionAmountChange() {
		return transactionAmountChange;
	}
	// Drops the last two characters of the amount; short values become "0"
	public void setTransactionAmountChange(String transactionAmountChange) {
		// For example, "12345" is stored as "123", while "45" or "7" becomes "0". Only the length
		// is checked, so any text is trimmed by two characters, digits or not.
		if(transactionAmountChange.length()>2)
		this.transactionAmountChange = transactionAmountChange.substring(0, transactionAmountChange.length()-2);
		else
			this.transactionAmountChange = "0";	
	}
	
	public String getDiscountPercent() {
		return discountPercent;
	}
	public void setDiscountPercent(String discountPercent) {
		this.discountPercent = discountPercent;
	}
	
	public String getBonusAmount() {
		return bonusAmount;
	}
	/**
	 * Trims the same way as setTransactionAmountChange: "1050" becomes "10", and a value of two or
	 * fewer characters becomes "0". A null argument throws a NullPointerException on length().
	 */
	public void setBonusAmount(String bonusAmount) {
		if(bonusAmount.length()>2)
			this.bonusAmount = bonusAmount.substring(0, bonusAmount.length()-2);
		else
			this.bonusAmount = "0";
	}
	
	public String getPaidBonusAmount() {
		return paidBonusAmount;
	}
	/**
	 * Uses the same two-character trim as the other amounts, so "200" is stored as "2".
	 */
	public void setPaidBonusAmount(String paidBonusAmount) {
		if(paidBonusAmount.length()>2)
			this.paidBonusAmount = paidBonusAmount.substring(0, paidBonusAmount.length()-2);
		else
			this.paidBonusAmount = "0";
	}
	
}
