/*
 * Holds one merchant read from a DOM element, along with helpers to look up its cities and to
 * compare lists of merchants. The element constructor fills the fields in a fixed order from child
 * tags and builds a City for each "city" descendant. Only at the end does it turn the bonus figure
 * into display text, so that step depends on isFixedBP having been read first. The order field is
 * never read from XML; it comes only from setOrder and is what sort and areTheSameMerchants rely
 * on. Equality is by id alone.
 */
package lpm.kz.kopilka.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Utilities;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Merchant {
	/**
	 * order is not parsed, so it is 0 for every parsed merchant until setOrder is called; it is
	 * the sort key.
	 */
	private int id, order;
	private String imagePath;
	private String url;
	private String bonusPercentage;
	private String name, shortInfo;
	private String workingHours, contacts, fullInfo, updateTime;
	private String visualPath, wideLogoPath, mobileInfo;
	/**
	 * Read from the isFixedBonusesPercentage tag; it decides whether the constructor writes the
	 * bonus as an exact figure or with the "до " prefix.
	 */
	private boolean isFixedBP;
	private String pinPath;
	private String comment;
	private boolean isHasItems;
	
	private ArrayList<City> cities;
	
	public static final String xmlId = "id", xmlName = "name", xmlUrl = "url", xmlShortInfo = "shortInfo", xmlBonusPercentage = "bonusesPercentage", xmlIsFixedBP = "isFixedBonusesPercentage";
	public static final String xmlWorkingHours = "workingHours", xmlContacts = "contacts", xmlFullInfo = "fullInfo", xmlUpdateTime = "lastUpdateTime";
	public static final String xmlMobileINfo = "mobileInfo", xmlComment = "comment", xmlHasItems = "hasItems";	
	public static final String xmlMobileImg = "mobileImg", xmlMobileLogoWide = "mobileLogoWide", xmlMobileLogoSquare = "mobileLogoSquare";
	
	public Merchant() {

	}
	
	
	/**
	 * Every tag except city is required, because item(0) is null when a tag is absent. The
	 * resulting exception is caught and printed, so the object is still built, keeping the fields
	 * set so far and null or defaults after that point. In that case the bonus text also lacks its
	 * percent sign. item(0) is the first match in document order at any depth below elem.
	 */
	public Merchant(Element elem) {
		try {
			setId(Integer.parseInt(elem.getElementsByTagName(xmlId).item(0).getTextContent()));
			setName(elem.getElementsByTagName(xmlName).item(0).getTextContent());
			setUrl(elem.getElementsByTagName(xmlUrl).item(0).getTextContent());
			setShortInfo(elem.getElementsByTagName(xmlShortInfo).item(0).getTextContent());
			setBonusPercentage(Utilities.getUIBonuses(Double.parseDouble(elem.getElementsByTagName(xmlBonusPercentage).item(0).getTextContent())));
			setIsFixedBP(Boolean.parseBoolean(elem.getElementsByTagName(xmlIsFixedBP).item(0).getTextContent()));
			setWorkingHours(elem.getElementsByTagName(xmlWorkingHours).item(0).getTextContent());
			setContacts(elem.getElementsByTagName(xmlContacts).item(0).getTextContent());
			setMobileInfo(elem.getElementsByTagName(xmlMobileINfo).item(0).getTextContent());
			setFullInfo(elem.getElementsByTagName(xmlFullInfo).item(0).getTextContent());
			setUpdateTime(elem.getElementsByTagName(xmlUpdateTime).item(0).getTextContent());
			setComment(elem.getElementsByTagName(xmlComment).item(0).getTextContent());
			setIsHasItems(Boolean.parseBoolean(elem.getElementsByTagName(xmlHasItems).item(0).getTextContent()));
			
			setImagePath(elem.getElementsByTagName(xmlMobileLogoSquare).item(0).getTextContent());
			setWideLogoPath(elem.getElementsByTagName(xmlMobileLogoWide).item(0).getTextContent());
			setVisualPath(elem.getElementsByTagName(xmlMobileImg).item(0).getTextContent());			
			
			// The pin address is derived from the id, not from the XML: id 42 gives
			// "/images/merchants/pins/42-pin.png", which is passed to
			// AbstractRequest.getFullUrlString.
			setPinPath(AbstractRequest.getFullUrlString("/images/merchants/pins/" + getId() + "-pin.png"));
			
				
			ArrayList<City> cities = new ArrayList<City>();
			// Collects city elements at any depth below elem; with none, cities becomes an empty
			// list rather than null.
			NodeList citiesList = elem.getElementsByTagName("city");
			for (int i = 0; i < citiesList.getLength(); i++) {
				Element e = (Element)citiesList.item(i);
				
				City city = new City(e);
				
				cities.add(city);
			}
			setCities(cities);
			
			// Runs after bonusPercentage already holds the getUIBonuses text. If that text is "5",
			// a fixed rate becomes "5%" and a variable one "до 5%".
			if (isFixedBP) {
				setBonusPercentage(bonusPercentage + "%");
			} else {
				setBonusPercentage("до " + bonusPercentage + "%");
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear scan by City id. cities is null for a merchant from the no-argument constructor, or
	 * for one whose parse failed before the list was stored, and then this throws
	 * NullPointerException.
	 */
	public boolean findCityById(int city_id) {
		for (City city : getCities()) {
			if (city.getId() == city_id) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two merchants with the same id are equal even if every other field differs.
		if (o == null || !(o instanceof Merchant))
			return false;
		else {
			Merchant tmp = (Merchant)o;
			
			return this.id == tmp.id;
		}
	}
	
	/**
	 * Sorts both caller lists in place by order, then compares them with ArrayList.equals, meaning
	 * same size and pairwise equal ids. A null m1 throws NullPointerException; a null m2 with a
	 * non-null m1 yields false. Merchants with equal order keep their incoming positions, so lists
	 * holding the same ids with ties in different sequence compare unequal.
	 */
	public static boolean areTheSameMerchants(ArrayList<Merchant> m1, ArrayList<Merchant> m2) {
		m1 = sort(m1);
		m2 = sort(m2);
		
		return m1.equals(m2);
	}
	
	/**
	 * Sorts the given list itself by ascending order and returns that same list. A null list is
	 * returned as null. Collections.sort is stable, so equal orders keep their prior sequence.
	 */
	public static ArrayList<Merchant> sort(ArrayList<Merchant> arrayList) {
		if (arrayList != null) {
			Collections.sort(arrayList, new Comparator<Merchant>() {
				@Override
				public int compare(Merchant arg0, Merchant arg1) {
					if (arg0.getOrder() > arg1.getOrder()) {
						return 1;
					} else if (arg0.getOrder() < arg1.getOrder()) {
						return -1;
					}
					return 0;
				}
			});
		}
		
		return arrayList;
	}
	
	public int getId() {
		return id;
	}
	public String getImagePath() {
		return imagePath;
	}
	public int getOrder() {
		return order;
	}
	public String getBonusPercentage() {
		return bonusPercentage;
	}
	public String getContacts() {
		return contacts;
	}
	public String getFullInfo() {
		return fullInfo;
	}
	/**
	 * Never returns null: an unset updateTime, as after the no-argument constructor, reads as an
	 * empty string.
	 */
	public String getUpdateTime() {
		if (updateTime != null) {
			return updateTime;
		} else {
			return "";
		}
		
	}
	public String getName() {
		return name;
	}
	public String getComment() {
		return comment;
	}
	public boolean isHasItems() {
		return isHasItems;
	}
	public String getShortInfo() {
		return shortInfo;
	}
	public String getVisualPath() {
		return visualPath;
	}
	public String getWideLogoPath() {
		return wideLogoPath;
	}
	public String getWorkingHours() {
		return workingHours;
	}
	public ArrayList<City> getCities() {
		return cities;
	}
	public void setId(int tid) {
		this.id = tid;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public void setBonusPercentage(String bonusPercentage) {
		this.bonusPercentage = bonusPercentage;
	}
	public void setContacts(String contacts) {
		this.contacts = contacts;
	}
	/**
	 * name, shortInfo, fullInfo, mobileInfo and comment are unescaped a second time after DOM
	 * decoding; for example, "&amp;amp;" in the XML ends up as "&". url, contacts and workingHours
	 * are stored as given.
	 */
	public void setFullInfo(String fullInfo) {
		this.fullInfo = StringEscapeUtils.unescapeXml(fullInfo);
	}
	/**
	 * Stores null as an empty string, which getUpdateTime also relies on.
	 */
	public void setUpdateTime(String updateTime) {
		if (updateTime != null) {
			this.updateTime = updateTime;			
		} else {
			this.updateTime = "";
		}
	}
	public void setImagePath(String imageUrl) {
		this.imagePath = imageUrl;
	}
	public void setName(String name) {
		this.name = StringEscapeUtils.unescapeXml(name);
	}
	public void setShortInfo(String shortInfo) {
		this.shortInfo = StringEscapeUtils.unescapeXml(shortInfo);
	}
	public void setVisualPath(String visualPath) {
		this.visualPath = visualPath;
	}
	public void setWideLogoPath(String wideLogoPath) {
		this.wideLogoPath = wideLogoPath;
	}
	public void setWorkingHours(String workingHours) {
		this.workingHours = workingHours;
	}
	public void setCities(ArrayList<City> cities) {
		this.cities = cities;
	}
	public String getMobileInfo() {
		return mobileInfo;
	}
	public String getUrl() {
		return url;
	}
	public void setMobileInfo(String mobileInfo) {
		this.mobileInfo = StringEscapeUtils.unescapeXml(mobileInfo);
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setIsFixedBP(boolean isFixedBP) {
		this.isFixedBP = isFixedBP;
	}
	
	public boolean isFixedBP() {
		return isFixedBP;
	}
	
	public String getPinPath() {
		return pinPath;
	}
	
	public void setPinPath(String pinPath) {
		this.pinPath = pinPath;
	}
	
	public void setComment(String comment) {
		this.comment = StringEscapeUtils.unescapeXml(comment);
	}
	
	public void setIsHasItems(boolean isHasItems) {
		this.isHasItems = isHasItems;
	}
}
