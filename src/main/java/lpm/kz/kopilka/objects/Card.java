/*
 * Holds one card's data read from an XML element, together with the account entries nested under
 * it. The constructor takes each value from the first matching descendant tag and converts it. It
 * then builds one CardAccount per cardAccount element and appends it to a list created when the
 * field is initialised. After construction the object is plain state: getters return fields and
 * setters overwrite them without checks.
 */
package lpm.kz.kopilka.objects;

import java.util.ArrayList;

import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Card {

	public static final String xmlBlocked = "blocked";
	public static final String xmlBlockedBonuses = "blockedBonuses";
	public static final String xmlBonuses = "bonuses";
	public static final String xmlCardAccountListNode = "cardAccount";
	public static final String xmlCardNumber = "cardNum";
	public static final String xmlClientId = "clientId";
	public static final String xmlClientRegTypeId = "clientRegTypeId";
	public static final String xmlDateBound = "dtBound";
	public static final String xmlHidden = "hidden";
	public static final String xmlId = "id";
	public static final String xmlTemporary = "temporary";
	public static final String xmlTest = "test";
	public static final String xmlVirtual = "virtual";
	
	private int id;
	private String cardNumber;
	private int clientId;
	private boolean blocked;
	private double bonuses;
	private double blockedBonuses;
	private boolean temporary;
	private boolean test;
	private boolean virtual;
	private boolean hidden;
	private int clientRegTypeId;
	/**
	 * Starts empty so the constructor can append to it. getCardAccountList returns this same
	 * object, so a caller's changes show here, and setCardAccountList can replace it with any
	 * list, null included.
	 */
	private ArrayList<CardAccount> cardAccountList = new ArrayList<CardAccount>();
	private String dateBound;
		
	/**
	 * Any failure is caught and printed, so the object is still returned. A missing tag makes
	 * item(0) null and the next call throws; bad number text throws NumberFormatException. Fields
	 * set before the failing line keep their values, and later ones stay 0, false, null or an
	 * empty account list.
	 */
	public Card(Element node){
		
		try {
			
			// getElementsByTagName searches all descendants in document order. item(0) is
			// therefore the first matching tag anywhere under node, which can sit inside a nested
			// cardAccount if that comes first.
			setId(Integer.parseInt(node.getElementsByTagName(        xmlId).item(0).getTextContent()));
			setClientId(Integer.parseInt(node.getElementsByTagName(        xmlClientId).item(0).getTextContent()));
			setCardNumber(Utilities.parseCardNumber(node.getElementsByTagName( xmlCardNumber).item(0).getTextContent()));
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
			// such as "1" or "yes", gives false rather than an error.
			setBlocked(Boolean.parseBoolean(node.getElementsByTagName(     xmlBlocked).item(0).getTextContent()));
						
			// Commas become dots before parsing, so "12,5" becomes 12.5. Text such as "1,234.5"
			// becomes "1.234.5" and throws.
			setBonuses(Double.parseDouble(node.getElementsByTagName(       xmlBonuses).item(0).getTextContent().replace(",", ".")));
			setBlockedBonuses(Double.parseDouble(node.getElementsByTagName(xmlBlockedBonuses).item(0).getTextContent().replace(",", ".")));
			setTemporary(Boolean.parseBoolean(node.getElementsByTagName(   xmlTemporary).item(0).getTextContent()));			
			setTest(Boolean.parseBoolean(node.getElementsByTagName(        xmlTest).item(0).getTextContent()));		
			setVirtual(Boolean.parseBoolean(node.getElementsByTagName(     xmlVirtual).item(0).getTextContent()));
			setHidden(Boolean.parseBoolean(node.getElementsByTagName(      xmlHidden).item(0).getTextContent()));
			setClientRegTypeId(Integer.parseInt(node.getElementsByTagName( xmlClientRegTypeId).item(0).getTextContent()));
			// Stored as received, with no date parsing.
			setDateBound(node.getElementsByTagName(                        xmlDateBound).item(0).getTextContent());
			
			// Accounts are parsed last, so a failure above leaves the list empty. Each CardAccount
			// catches its own parse errors, so a malformed account still yields a partly filled
			// entry and the loop goes on.
			NodeList list = node.getElementsByTagName(xmlCardAccountListNode);
			for(int i=0;i<list.getLength();i++){
				CardAccount cardAccount =  new CardAccount((Element)list.item(i));
				getCardAccountList().add(cardAccount);
			}

		
		} catch (Exception e) {
			e.printStackTrace();
		}		 
 			
	}
	
	
	public int getId() {
		return id;
	}

	public ArrayList<CardAccount> getCardAccountList() {
		return cardAccountList;
	}

	public double getBlockedBonuses() {
		return blockedBonuses;
	}

	public double getBonuses() {
		return bonuses;
	}

	public int getClientId() {
		return clientId;
	}

	public int getClientRegTypeId() {
		return clientRegTypeId;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getDateBound() {
		return dateBound;
	}

	public void setId(int id) {
		this.id = id;
	}
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public void setBlockedBonuses(double blockedBonuses) {
		this.blockedBonuses = blockedBonuses;
	}

	public void setBonuses(double bonuses) {
		this.bonuses = bonuses;
	}

	public void setCardAccountList(ArrayList<CardAccount> cardAccountList) {
		this.cardAccountList = cardAccountList;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public void setClientRegTypeId(int clientRegTypeId) {
		this.clientRegTypeId = clientRegTypeId;
	}

	public void setDateBound(String dateBound) {
		this.dateBound = dateBound;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isTest() {
		return test;
	}

	public boolean isVirtual() {
		return virtual;
	}
	
	
}
