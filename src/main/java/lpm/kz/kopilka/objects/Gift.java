/*
 * Builds one gift record from a DOM element and keeps its values in plain fields with getters and
 * setters. The constructor reads each value from the first descendant tag of a fixed name, parses
 * the numbers and flags, and trims the date text before storing it. The static sort orders a list
 * of these records by redeem status.
 */
package lpm.kz.kopilka.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Gift {

	/**
	 * Tag names looked up by the constructor. getElementsByTagName searches all descendants, so
	 * the first match in document order is used, even if it is nested deeper.
	 */
	private String idXml = "itemId";

	private String imagePathXml = "img";
	private String titleXml = "sdescr";
	private String activationXml = "activation";
	private String expDateXml = "expiration";
	private String redeemStatisXml = "redeemStatus";
	private String redeemTypeXml = "redeemType";
	private String shareTypeXml = "shareType";
	private String deliveryDaysXml = "deliveryDays";
	private String minQuantityXml = "minQuantity";
	private String countXml = "posessionCount";
	private String deliveryMinDateXml = "deliveryMinDate";
	private String isGiftXml = "isGift";
	private String detailsXml = "fullDescription";
	private String deliveryInfoXml = "deliveryInfo";
	private String commentXml = "comment";

	private String activateAnimation;
	private String disabledAnimation;
	private String enabledAnimation;

	private String imagePath;
	private String title;
	private String activation;
	private String expDate;
	private String description;
	private String deliveryInfo;
	private int redeemStatus;
	private int redeemType;
	private int shareType;
	private String deliveryDays;
	private int minQuantity;
	private int count;
	private int itemId;
	private String deliveryMinDate;
	private boolean isGift;
	private String comment;
	/**
	 * Text of each element child of the idsInGroup tag, in document order. setIds stores the list
	 * it is given and getIds returns that same list.
	 */
	private ArrayList<String> ids;

	/**
	 * No exception is caught here. A missing tag makes item(0) return null, and the next call on
	 * it throws a NullPointerException. A non-numeric status, type, quantity, count or id throws
	 * NumberFormatException. In both cases no object is produced.
	 */
	public Gift(Element element) {
		ArrayList<String> ids = new ArrayList<String>();

		// If idsInGroup has no element children, ids is an empty list rather than null.
		Node idsinGroup = element.getElementsByTagName("idsInGroup").item(0);
		NodeList idsInGroup = idsinGroup.getChildNodes();

		for (int idIndex = 0; idIndex < idsInGroup.getLength(); idIndex++) {
			// Only element children of idsInGroup are read; whitespace text nodes between the id
			// tags are skipped.
			if (idsInGroup.item(idIndex).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element el = (Element) idsInGroup.item(idIndex);
			ids.add(el.getTextContent());
		}
		setIds(ids);

		setImagePath(element.getElementsByTagName(imagePathXml).item(0).getTextContent());
		setTitle(element.getElementsByTagName(titleXml).item(0).getTextContent());
		setDescription(element.getElementsByTagName(detailsXml).item(0).getTextContent());
		setDeliveryInfo(element.getElementsByTagName(deliveryInfoXml).item(0).getTextContent());

		// Only the text before the first space is passed on. The setter then splits again and
		// swaps dashes for dots, so "YYYY-MM-DD hh:mm" is stored as "YYYY.MM.DD".
		String activ = element.getElementsByTagName(activationXml).item(0).getTextContent();
		String[] arr = activ.split(" ");
		setActivationDate(arr[0]);

		String expdate = element.getElementsByTagName(expDateXml).item(0).getTextContent();
		String[] arr2 = expdate.split(" ");
		setExpDate(arr2[0]);

		setRedeemStatus(Integer.parseInt(element.getElementsByTagName(redeemStatisXml).item(0).getTextContent()));
		setRedeemType(Integer.parseInt(element.getElementsByTagName(redeemTypeXml).item(0).getTextContent()));
		setShareType(Integer.parseInt(element.getElementsByTagName(shareTypeXml).item(0).getTextContent()));
		setDeliveryDays(element.getElementsByTagName(deliveryDaysXml).item(0).getTextContent());
		setMinQuantity(Integer.parseInt(element.getElementsByTagName(minQuantityXml).item(0).getTextContent()));
		setCount(Integer.parseInt(element.getElementsByTagName(countXml).item(0).getTextContent()));
		// The time is dropped here, but setDeliveryMinDate keeps the dashes, so the stored value
		// still reads "YYYY-MM-DD".
		String delDate = element.getElementsByTagName(deliveryMinDateXml).item(0).getTextContent();
		String[] delDateArr = delDate.split(" ");
		setDeliveryMinDate(delDateArr[0]);
		// Boolean.parseBoolean gives true only for "true" in any letter case. Any other text gives
		// false.
		setIsGift(Boolean.parseBoolean(element.getElementsByTagName(isGiftXml).item(0).getTextContent()));
		setComment(element.getElementsByTagName(commentXml).item(0).getTextContent());
		setItemId(Integer.parseInt(element.getElementsByTagName(idXml).item(0).getTextContent()));
	}

	/**
	 * Sorts the given list in place by ascending redeem status and returns that same list. A null
	 * list is returned as null. Collections.sort is stable, so gifts with equal status keep their
	 * input order. For example, statuses 2, 0a, 1, 0b become 0a, 0b, 1, 2.
	 */
	public static ArrayList<Gift> sort(ArrayList<Gift> gifts) {

		if (gifts != null) {
			Collections.sort(gifts, new Comparator<Gift>() {
				@Override
				public int compare(Gift o1, Gift o2) {

					// Compares with explicit branches rather than by subtracting, so statuses far
					// apart in sign cannot overflow into a wrong result.
					if (o1.getRedeemStatus() > o2.getRedeemStatus()) {
						return 1;
					} else if (o1.getRedeemStatus() < o2.getRedeemStatus()) {
						return -1;
					} else {
						return 0;
					}

				}
			});
		}

		return gifts;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public ArrayList<String> getIds() {
		return ids;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getTitle() {
		return title;
	}

	public String getActivationDate() {
		return activation;
	}

	public String getExpDate() {
		return expDate;
	}

	public String getDescription() {
		return description;
	}

	public String getDeliveryInfo() {
		return deliveryInfo;
	}

	public int getRedeemStatus() {
		return redeemStatus;
	}

	public int getRedeemType() {
		return redeemType;
	}

	public int getShareType() {
		return shareType;
	}

	public String getDeliveryDays() {
		return deliveryDays;
	}

	public int getMinQuantity() {
		return minQuantity;
	}

	public int getCount() {
		return count;
	}

	public boolean getIsGift() {
		return isGift;
	}

	public String getDeliveryMinDate() {
		return deliveryMinDate;
	}

	public void setIds(ArrayList<String> ids) {
		this.ids = ids;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	// Keeps only the date part and uses dots as separators
	public void setActivationDate(String activation) {
		String[] arr = activation.split(" ");
		this.activation = arr[0].replace("-", ".");
	}

	/**
	 * Works like setActivationDate: the text after the first space is dropped and dashes become
	 * dots. A value with no space is kept whole.
	 */
	public void setExpDate(String expDate) {
		String[] arr = expDate.split(" ");
		this.expDate = arr[0].replace("-", ".");
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDeliveryInfo(String deliveryInfo) {
		this.deliveryInfo = deliveryInfo;
	}

	public void setRedeemStatus(int redeemStatus) {
		this.redeemStatus = redeemStatus;
	}

	public void setRedeemType(int redeemType) {
		this.redeemType = redeemType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	public void setDeliveryDays(String deliveryDays) {
		this.deliveryDays = deliveryDays;
	}

	public void setMinQuantity(int minQuantity) {
		this.minQuantity = minQuantity;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDeliveryMinDate(String deliveryMinDate) {
		this.deliveryMinDate = deliveryMinDate;
	}

	public void setIsGift(boolean gift) {
		this.isGift = gift;
	}

}
