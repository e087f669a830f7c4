/*
 * Holds one token operation parsed from an XML element: its date, type codes, merchant id, token
 * count and a merchant image URL. The date and count text are converted by Utilities before they
 * are stored, and the image URL is built from the merchant id.
 */
package lpm.kz.kopilka.objects;

import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Element;

public class Token {

    public static final String xmlRequestDate = "operationDate";
    public static final String xmlOperationType = "operationType";
    public static final String xmlMerchantId = "merchantId";
    public static final String xmlTokenType = "tokenType";
    public static final String xmlTokenCount = "tokenCount";

    private int operationType, merchantId, tokenType;
    /**
     * tokenCount holds the converted count text and is exposed through getTokensCharged and
     * setTokensCharged.
     */
    private String tokenCount, requestDate, imagePath;

    public Token() {

    }

    /**
     * Any failure is printed, not thrown, and leaves later fields at their defaults. The image
     * path is built last, so any earlier failure leaves it null.
     */
    public Token(Element token) {
        try {
            this.setRequestDate(Utilities.getUIDate(token.getElementsByTagName(xmlRequestDate).item(0).getTextContent()));
            this.setTokenType(Integer.parseInt(token.getElementsByTagName(xmlTokenType).item(0).getTextContent()));
            this.setMerchantId(Integer.parseInt(token.getElementsByTagName(xmlMerchantId).item(0).getTextContent()));
            this.setOperationType(Integer.parseInt(token.getElementsByTagName(xmlOperationType).item(0).getTextContent()));
            this.setTokensCharged(Utilities.getUIBonuses(token.getElementsByTagName(xmlTokenCount).item(0).getTextContent()));
            // This line must come after setMerchantId, since the path uses getMerchantId(). With
            // merchantId 17 the relative path is "/images/merchants/17_200x200.png", which
            // AbstractRequest.getFullUrlString turns into a full URL.
            this.setImagePath(AbstractRequest.getFullUrlString("/images/merchants/" + this.getMerchantId() + "_200x200.png"));
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public String getImagePath() {
        return imagePath;
    }
    public int getTokenType() {
        return tokenType;
    }
    public int getOperationType() {
        return operationType;
    }
    public int getMerchantId() {
        return merchantId;
    }
    public String getTokensCharged() {
        return tokenCount;
    }
    public String getRequestDate() {
        return requestDate;
    }

    public void setTokensCharged(String tokensCount) {
        this.tokenCount = tokensCount;
    }
    public void setTokenType(int tokenType) {
        this.tokenType = tokenType;
    }
    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }
    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
