/*
 * Builds one notification from a DOM element with a required header: id, created, title and
 * messageData/message. An optional msgCustomFields/value carries a second XML document as text.
 * That inner document's params element supplies type, merchant, campaign, description, image and
 * buttons, plus transaction and card fields that fall back to defaults, and the locations subtree
 * kept as serialized XML. Failures in the header propagate out of the constructor, but failures
 * inside params are caught, so the object can come back with only some fields filled. Only title,
 * message and descr are XML-unescaped again after DOM decoding.
 */
package lpm.kz.kopilka.objects;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lpm.kz.kopilka.utilities.Utilities;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Notification {
	private int id;
	private int merchantId;
	private int campaignId;
	private String transactionId;
	private String image;
	private String title;
	private String btnPositive;
	private String btnNegative;
	/**
	 * Holds serialized XML text, not parsed values. It is null, "" or an XML string depending on
	 * how far parsing got.
	 */
	private String locations;
	private int type;
	private String message;
	private String date;
	private String descr, transactionSum, bonusesCharged, bonusesWithdrawn, resultAmount, cardNum;
	private String androidUrl;
	private int cardId;
	
	public final static String xmlId = "id", xmlCreated = "created", xmlTitle = "title", xmlMessageData = "messageData", xmlMessage = "message";
	public final static String xmlMsgCustomFields = "msgCustomFields", xmlParams = "params", xmlType = "type", xmlMerchantId = "merchantId";
	public final static String xmlCampaignId = "campaignId", xmlTransactionId = "transactionId", xmlImage = "img", xmlBtn = "btn", xmlBtnNegative = "btnNegative";
	public final static String xmlLocations = "locations", xmlValue = "value", xmlDescr = "descr", xmlTransactionSum = "transactionSum";
	public final static String xmlBonusesCharged = "bonusesCharged", xmlBonusesWithdrawn = "bonusesWithdrawn", xmlResultAmount = "resultAmount", xmlCardNum = "cardNum";
	public static final String xmlAndroidURL = "androidUrl", xmlCardId = "cardId";
	
	/**
	 * No try wraps the header reads. A missing id, created, title, messageData or message tag, or
	 * a non-numeric id, throws out of the constructor.
	 */
	public Notification(Element elem) {
		setId(Integer.parseInt(elem.getElementsByTagName(xmlId).item(0).getTextContent()));
		setDate(elem.getElementsByTagName(xmlCreated).item(0).getTextContent());
		setTitle(elem.getElementsByTagName(xmlTitle).item(0).getTextContent());
		
		Element messageData = (Element)elem.getElementsByTagName(xmlMessageData).item(0);
		setMessage(messageData.getElementsByTagName(xmlMessage).item(0).getTextContent());
		
		NodeList msgCustomFields = messageData.getElementsByTagName(xmlMsgCustomFields);
		
		// Without msgCustomFields, or without a value inside it, type, merchantId, campaignId and
		// cardId stay 0 and every other params-derived field stays null.
		if (msgCustomFields.getLength() > 0) {
			Element customFields = (Element)msgCustomFields.item(0);
			NodeList values = customFields.getElementsByTagName(xmlValue);
			
			if (values.getLength() > 0) {
				try {
					// The value's text is itself XML and becomes a separate Document. Any failure
					// here, or in the required params reads below, jumps to the outer catch and
					// leaves every later field unset.
					Document document = Utilities.getXMLDocumentFromResponse(values.item(0).getTextContent());
					
					Element params = (Element)document.getElementsByTagName(xmlParams).item(0);
					
					setType(Integer.parseInt(params.getElementsByTagName(xmlType).item(0).getTextContent()));
					// Relies on title already having been set from the header. Only when that
					// title is the literal ANDROID_PUSH does the params title replace it;
					// otherwise the params title is ignored.
					if (title.equals("ANDROID_PUSH")) {
						setTitle(params.getElementsByTagName(xmlTitle).item(0).getTextContent());
					}
					setMerchantId(Integer.parseInt(params.getElementsByTagName(xmlMerchantId).item(0).getTextContent()));
					setCampaignId(Integer.parseInt(params.getElementsByTagName(xmlCampaignId).item(0).getTextContent()));
					setDescr(params.getElementsByTagName(xmlDescr).item(0).getTextContent());
					setImage(params.getElementsByTagName(xmlImage).item(0).getTextContent());
					
					
					// The six transaction fields fall back together: if any tag is missing, even
					// the last one, the values already stored are overwritten too. For example, a
					// present transactionId "77" with no cardNum tag ends as "0", and cardNum ends
					// as "".
					try {
						setTransactionId(params.getElementsByTagName(xmlTransactionId).item(0).getTextContent());
						setTransactionSum(params.getElementsByTagName(xmlTransactionSum).item(0).getTextContent());
						setBonusesCharged(params.getElementsByTagName(xmlBonusesCharged).item(0).getTextContent());
						setBonusesWithdrawn(params.getElementsByTagName(xmlBonusesWithdrawn).item(0).getTextContent());
						setResultAmount(params.getElementsByTagName(xmlResultAmount).item(0).getTextContent());
						setCardNum(params.getElementsByTagName(xmlCardNum).item(0).getTextContent());
					} catch (Exception e) {
						setTransactionId("0");
						setTransactionSum("0");
						setBonusesCharged("0");
						setBonusesWithdrawn("0");
						setResultAmount("0");
						setCardNum("");
					}
					
					// androidUrl is optional and becomes "" when its tag is absent.
					try {
						setAndroidUrl(params.getElementsByTagName(xmlAndroidURL).item(0).getTextContent());
					} catch (Exception e) {
						setAndroidUrl("");
					}
					
					
					// cardId is optional; a missing tag and non-numeric text both give 0.
					try {
						setCardId(Integer.parseInt(params.getElementsByTagName(xmlCardId).item(0).getTextContent()));
					} catch (Exception e) {
						setCardId(0);
					}
					
					// Both button tags are required. If either is missing, the outer catch is
					// reached before serialization and locations stays null rather than "".
					setBtnPositive(params.getElementsByTagName(xmlBtn).item(0).getTextContent());
					setBtnNegative(params.getElementsByTagName(xmlBtnNegative).item(0).getTextContent());
				
					// Serializes the locations element, tags included, into a string with an
					// identity Transformer. Because OMIT_XML_DECLARATION is left unset, the text
					// begins with an XML declaration. Any transform error stores "" instead.
					try {
						TransformerFactory tf = TransformerFactory.newInstance();
						Transformer transformer = tf.newTransformer();
						transformer.setOutputProperty(OutputKeys.INDENT, "no");
						StreamResult result = new StreamResult(new StringWriter());
						DOMSource source = new DOMSource(params.getElementsByTagName(xmlLocations).item(0));
						transformer.transform(source, result);
						setLocations(result.getWriter().toString());						
					} catch (Exception e) {
						setLocations("");
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	public int getId() {
		return id;
	}
	
	public int getMerchantId() {
		return merchantId;
	}

	public int getCampaignId() {
		return campaignId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}
	
	public String getBtnPositive() {
		return btnPositive;
	}
	
	public String getBtnNegative() {
		return btnNegative;
	}

	public String getLocations() {
		return locations;
	}

	public int getType() {
		return type;
	}

	public String getDate(){
		return date;
	}

	public String getMessage() {
		return message;
	}
	
	public String getDescr() {
		return descr;
	}
	
	public String getTransactionSum() {
		return transactionSum;
	}
	
	public String getBonusesCharged() {
		return bonusesCharged;
	}
	
	public String getBonusesWithdrawn() {
		return bonusesWithdrawn;
	}
	
	public String getResultAmount() {
		return resultAmount;
	}
	
	public String getCardNum() {
		return cardNum;
	}
	
	public int getCardId() {
		return cardId;
	}
	
	public String getAndroidUrl() {
		return androidUrl;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}
	
	public void setCampaignId(int campaignId) {
		this.campaignId = campaignId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Decodes entities a second time; the ANDROID_PUSH comparison in the constructor sees this
	 * decoded text.
	 */
	public void setTitle(String title) {
		this.title = StringEscapeUtils.unescapeXml(title);
	}
	
	public void setBtnPositive(String btnPositive) {
		this.btnPositive = btnPositive;
	}
	
	public void setBtnNegative(String btnNegative) {
		this.btnNegative = btnNegative;
	}

	public void setLocations(String locations) {
		this.locations = locations;
	}

	public void setDate(String date){
		this.date = date;
	}
	
	public void setMessage(String message){
		this.message = StringEscapeUtils.unescapeXml(message);
	}
	
	public void setDescr(String descr) {
		this.descr = StringEscapeUtils.unescapeXml(descr);
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setTransactionSum(String transactionSum) {
		this.transactionSum = transactionSum;
	}
	
	public void setBonusesCharged(String bonusesCharged) {
		this.bonusesCharged = bonusesCharged;
	}
	
	public void setBonusesWithdrawn(String bonusesWithdrawn) {
		this.bonusesWithdrawn = bonusesWithdrawn;
	}
	
	public void setResultAmount(String resultAmount) {
		this.resultAmount = resultAmount;
	}
	
	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}
	
	public void setCardId(int cardId) {
		this.cardId = cardId;
	}
	
	public void setAndroidUrl(String androidUrl) {
		this.androidUrl = androidUrl;
	}
}
