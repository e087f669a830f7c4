/*
 * Turns one transaction element into display-ready values. Dates and amounts are formatted through
 * Utilities, while the two revoked amounts are kept as doubles and decide whether the charged and
 * withdrawn texts are replaced. Any missing tag or parse error is caught and printed, leaving the
 * remaining fields null or zero. The image path is set last, so it is null after any earlier
 * failure.
 */
package lpm.kz.kopilka.objects;

import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Element;

public class Operation {
	private String requestDate, cardNumber;
	private String imagePath;
	private int merchantId, id;	
	private String merchantName;	
	private String transactionAmountChange;
	private String bonusesCharged, bonusesWithdrawn;
	/**
	 * Raw numeric values kept alongside the formatted strings; either one being nonzero triggers
	 * the replacement of the charged and withdrawn texts.
	 */
	private double bonusesChargedRevoked, bonusesWithdrawnRevoked;
	
	public static final String xmlId = "trnId", xmlRequestDate = "trnReqDate", xmlCardNumber = "cardNum", xmlMerchantId = "merchantId", xmlMerchantName = "merchantName";
	public static final String xmlTransactionAmountChange = "srcTrnAmountChange", xmlBonusesCharged = "bonusesCharged", xmlBonusesWithdrawn = "bonusesWithdrawn";
	public static final String xmlBonusesChargedRevoked = "bonusesChargedRev", xmlBonusesWithdrawnRevoked = "bonusesWithdrawnRev";
	
	public Operation(Element elem) {
		try {
			setId(Integer.parseInt(elem.getElementsByTagName(xmlId).item(0).getTextContent()));
			// requestDate and the three amount fields store the strings produced by Utilities, not
			// the raw XML text.
			setRequestDate(Utilities.getUIDate(elem.getElementsByTagName(xmlRequestDate).item(0).getTextContent()));
			setCardNumber(elem.getElementsByTagName(xmlCardNumber).item(0).getTextContent());
			setMerchantId(Integer.parseInt(elem.getElementsByTagName(xmlMerchantId).item(0).getTextContent()));
			setMerchantName(elem.getElementsByTagName(xmlMerchantName).item(0).getTextContent());
			setTransactionAmountChange(Utilities.getUIBonuses(elem.getElementsByTagName(xmlTransactionAmountChange).item(0).getTextContent()));
			setBonusesCharged(Utilities.getUIBonuses(elem.getElementsByTagName(xmlBonusesCharged).item(0).getTextContent()));
			setBonusesWithdrawn(Utilities.getUIBonuses(elem.getElementsByTagName(xmlBonusesWithdrawn).item(0).getTextContent()));
			
			setBonusesChargedRevoked(Utilities.getDouble(elem.getElementsByTagName(xmlBonusesChargedRevoked).item(0).getTextContent()));
			setBonusesWithdrawnRevoked(Utilities.getDouble(elem.getElementsByTagName(xmlBonusesWithdrawnRevoked).item(0).getTextContent()));

			// When either revoked amount is nonzero, the display texts take crossed sources:
			// charged shows the withdrawn-revoked amount, and withdrawn shows the charged-revoked
			// amount. With chargedRev 10 and withdrawnRev 0, bonusesCharged becomes
			// getUIBonuses(0.0) and bonusesWithdrawn becomes getUIBonuses(10.0), replacing the
			// texts formatted just above.
			if (getBonusesChargedRevoked() != 0 || getBonusesWithdrawnRevoked() != 0) {
				setBonusesCharged(Utilities.getUIBonuses(getBonusesWithdrawnRevoked()));
				setBonusesWithdrawn(Utilities.getUIBonuses(getBonusesChargedRevoked()));
			}
			
			// The image address comes from merchantId, not from the XML: merchantId 7 gives
			// "/images/merchants/7_200x200.png", which is passed to
			// AbstractRequest.getFullUrlString.
			setImagePath(AbstractRequest.getFullUrlString("/images/merchants/" + getMerchantId() + "_200x200.png"));			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	public String getImagePath() {
		return imagePath;
	}
	
	public int getId() {
		return id;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public double getBonusesChargedRevoked() {
		return bonusesChargedRevoked;
	}

	public double getBonusesWithdrawnRevoked() {
		return bonusesWithdrawnRevoked;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public int getMerchantId() {
		return merchantId;
	}

	public String getBonusesCharged() {
		return bonusesCharged;
	}

	public String getBonusesWithdrawn() {
		return bonusesWithdrawn;
	}

	public String getRequestDate() {
		return requestDate;
	}

	public String getTransactionAmountChange() {
		return transactionAmountChange;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setBonusesCharged(String bonusesCharged) {
		this.bonusesCharged = bonusesCharged;
	}

	public void setBonusesChargedRevoked(double bonusesChargedRevoked) {
		this.bonusesChargedRevoked = bonusesChargedRevoked;
	}

	public void setBonusesWithdrawn(String bonusesWithdrawn) {
		this.bonusesWithdrawn = bonusesWithdrawn;
	}

	public void setBonusesWithdrawnRevoked(double bonusesWithdrawnRevoked) {
		this.bonusesWithdrawnRevoked = bonusesWithdrawnRevoked;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}

	public void setRequestDate(String requestDate) {
		this.requestDate = requestDate;
	}

	public void setTransactionAmountChange(String transactionAmountChange) {
		this.transactionAmountChange = transactionAmountChange;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}	
}
