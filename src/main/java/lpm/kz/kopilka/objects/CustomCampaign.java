/*
 * Models a campaign read from an XML element: texts, dates, banner and social links, plus custom
 * properties holding a video link, a tickets parameter and a list of winners. The constructor
 * reads tags in a fixed order and converts the dates with Utilities.getUIDate. It builds the
 * banner image path from the parsed id, then descends into the customProperties element to build
 * Winner objects. Several text setters XML-unescape their input, both during parsing and when
 * called later. Equality and sorting use only the id, and the static list comparison relies on
 * both.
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

public class CustomCampaign {

	public static final String xmlBannerId = "bannerId";
	public static final String xmlBannerLink = "bannerLink";
	public static final String xmlBannerTitle = "bannerTitle";
	public static final String xmlComment = "comment";
	public static final String xmlConditionDescr = "conditionsDescr";
	public static final String xmlCustomProperties = "customProperties";
	public static final String xmlDateStart = "dtStart";
	public static final String xmlDateStop = "dtStop";
	public static final String xmlFbUrl = "fbUrl";
	public static final String xmlFullDescr = "fullDescr";
	public static final String xmlId = "id";
	public static final String xmlInstUrl = "instUrl";
	public static final String xmlMerchantId = "merchantId";
	
	public static final String xmlMobileConditions = "mobileConditions";
	public static final String xmlMobileDescr = "mobileDescr";
	public static final String xmlMobileImgSquare = "mobileImgSquare";
	
	public static final String xmlMobileImgWide = "mobileImgWide";
	public static final String xmlReward = "reward";
	public static final String xmlShortDescr = "shortDescr";
	public static final String xmlTicketsParameter = "ticketsParameter";
	public static final String xmlTimeLeft = "timeLeft";
	public static final String xmlTitle = "title";
	public static final String xmlVkUrl = "vkUrl";
	public static final String xmlWinner = "winner";
	public static final String xmlYotubeLink = "yotubeLink";
	
	
	private int id;
	private int merchantId;
	private String conditionsDescr;
	private String dateStart;
	private String dateStop;
	private String shortDescr;
	private String title;
	private String bannerTitle;
	private String bannerLink;
	private String fullDescr;
	private String bannerImagePath;
	private String mobileImgWide;
	private String mobileImgSquare;
	private String mobileConditions;
	private String mobileDescr;
	private String reward;
	private String vkUrl;
	private String fbUrl;
	private String comment;
	private int bannerId;
	private String instUrl;
	private int timeLeft;
	private String yotubeLink;
	private String ticketsParameter;
	/**
	 * Stays null unless the constructor reaches setWinners or a caller sets it.
	 */
	private ArrayList<Winner> winners;

	
	
	/**
	 * Leaves every field at its default: numbers 0, strings and winners null, not an empty list.
	 */
	public CustomCampaign(){
		
	}
	
	/**
	 * Any exception is caught and printed, so a partly filled object is returned; fields are set
	 * in the order below and a failure stops at that line. For instance, a non-numeric timeLeft
	 * leaves timeLeft at 0 and skips the custom properties, so yotubeLink, ticketsParameter and
	 * winners stay null.
	 */
	public CustomCampaign(Element node){

		try {
		// getElementsByTagName looks at all descendants, so each item(0) is the first match in
		// document order. That match could lie inside customProperties if a tag of the same name
		// appears there first.
		setId(Integer.parseInt(node.getElementsByTagName(xmlId).item(0).getTextContent()));
		setMerchantId(Integer.parseInt(node.getElementsByTagName(xmlMerchantId).item(0).getTextContent()));
		// The start and stop texts pass through Utilities.getUIDate before being stored.
		setDateStart(Utilities.getUIDate(node.getElementsByTagName(xmlDateStart).item(0).getTextContent()));
		setDateStop(Utilities.getUIDate(node.getElementsByTagName(xmlDateStop).item(0).getTextContent()));
		setTitle(node.getElementsByTagName(xmlTitle).item(0).getTextContent());
		setShortDescr(node.getElementsByTagName(xmlShortDescr).item(0).getTextContent());
		setFullDescr(node.getElementsByTagName(xmlFullDescr).item(0).getTextContent());
		setConditionsDescr(node.getElementsByTagName(xmlConditionDescr).item(0).getTextContent());
		setBannerId(Integer.parseInt(node.getElementsByTagName(xmlBannerId).item(0).getTextContent()));
		setBannerTitle(node.getElementsByTagName(xmlBannerTitle).item(0).getTextContent());
		setBannerLink(node.getElementsByTagName(xmlBannerLink).item(0).getTextContent());
		// Must follow setId, because the path uses getId(). With id 42 the path is
		// "/images/custom_campaign_banners/42_special_765.png" before getFullUrlString turns it
		// into the stored value; run earlier, it would use 0.
		setBannerImagePath(AbstractRequest.getFullUrlString("/images/custom_campaign_banners/" + getId() +"_special_765.png"));
		
		setMobileImgWide(node.getElementsByTagName(xmlMobileImgWide).item(0).getTextContent());
		setMobileImgSquare(node.getElementsByTagName(xmlMobileImgSquare).item(0).getTextContent());
		setMobileDescr(node.getElementsByTagName(xmlMobileDescr).item(0).getTextContent());
		setReward(node.getElementsByTagName(xmlReward).item(0).getTextContent());
		setMobileConditions(node.getElementsByTagName(xmlMobileConditions).item(0).getTextContent());
		setVkUrl(node.getElementsByTagName(xmlVkUrl).item(0).getTextContent());
		setFbUrl(node.getElementsByTagName(xmlFbUrl).item(0).getTextContent());
		setInstUrl(node.getElementsByTagName(xmlInstUrl).item(0).getTextContent());
		setComment(node.getElementsByTagName(xmlComment).item(0).getTextContent());
		setTimeLeft(Integer.parseInt(node.getElementsByTagName(xmlTimeLeft).item(0).getTextContent()));
		
		// When customProperties is absent, item(0) is null, the cast still succeeds, and the next
		// line throws, which ends parsing there.
		Element customProperties = (Element)node.getElementsByTagName(xmlCustomProperties).item(0);
		setYotubeLink(customProperties.getElementsByTagName(xmlYotubeLink).item(0).getTextContent());
		setTicketsParameter(customProperties.getElementsByTagName(xmlTicketsParameter).item(0).getTextContent());
		
		// Winners are collected in a local list and stored only after the loop finishes, so a
		// failure mid-loop leaves the field null rather than half filled.
		ArrayList<Winner> winners = new ArrayList<Winner>();
		NodeList winnerList = customProperties.getElementsByTagName(xmlWinner);
            for (int i=0; i<winnerList.getLength(); i++){
            	Winner winner = new Winner((Element) winnerList.item(i));
            	winners.add(winner);
            }	
        setWinners(winners);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	
	@Override
	public boolean equals(Object obj) {
		if(obj == null){
			return false;
		}
		else if(!(obj instanceof CustomCampaign)){
			return false;
		}
		else{
			CustomCampaign customCampaign = (CustomCampaign)obj;
			if(this.id == customCampaign.id){
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	
	/**
	 * Sorts both caller lists in place by id, then compares them position by position through
	 * equals. Example: ids [3, 1] and [1, 3] both become [1, 3], giving true. [1, 1, 2] against
	 * [1, 2, 2] differ at the second position and give false.
	 */
	public static boolean areTheSameCampaigns(ArrayList<CustomCampaign> list1, ArrayList<CustomCampaign> list2){
		list1 = CustomCampaign.sort(list1);
		list2 = CustomCampaign.sort(list2);
		
		return list1.equals(list2);
	}


	/**
	 * Orders by ascending id, returning -1, 0 or 1 from direct comparisons, and returns the same
	 * list it was given, now sorted.
	 */
	public static ArrayList<CustomCampaign> sort(ArrayList<CustomCampaign> list){

		Collections.sort(list, new Comparator<CustomCampaign>() {
	            public int compare(CustomCampaign c1, CustomCampaign c2) {
	            	if(c1.id > c2.id){
	            		return 1;
	            	}
	            	else if (c1.id < c2.id){
	            		return -1;
	            	}
	            	else{
	            		return 0;
	            	}
	            }

	    });
		
		return list;
	}
	
	
	public int getId() {
		return id;
	}

	public int getMerchantId() {
		return merchantId;
	}

	public String getConditionsDescr() {
		return conditionsDescr;
	}

	public String getDateStart() {
		return dateStart;
	}

	public String getDateStop() {
		return dateStop;
	}
	
	
	public String getShortDescr() {
		return shortDescr;
	}
	
	public String getTitle() {
		return title;
	}

	public void setId(int id) {
		this.id = id;
	}
	/**
	 * getTextContent has already decoded entities once. Unescaping again handles double-escaped
	 * text: "&amp;amp;" arrives as "&amp;" and is stored as "&". The same applies to the title,
	 * description, reward, conditions and comment setters. Link, image and banner setters store
	 * their text unchanged.
	 */
	public void setConditionsDescr(String value) {
		this.conditionsDescr = StringEscapeUtils.unescapeXml(value);
	}
	public void setDateStart(String dateStart) {
		this.dateStart = dateStart;
	}
	public void setDateStop(String dateStop) {
		this.dateStop = dateStop;
	}
	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}
	public void setShortDescr(String value) {
		this.shortDescr = StringEscapeUtils.unescapeXml(value);
	}

	public void setTitle(String value) {
		this.title = StringEscapeUtils.unescapeXml(value);
	}

	public int getBannerId() {
		return bannerId;
	}

	public String getBannerLink() {
		return bannerLink;
	}

	public String getBannerTitle() {
		return bannerTitle;
	}

	public String getFullDescr() {
		return fullDescr;
	}
	
	
	public int getTimeLeft() {
		return timeLeft;
	}

	public String getYotubeLink() {
		return yotubeLink;
	}	
	
	public String getTicketsParameter() {
		return ticketsParameter;
	}

	public ArrayList<Winner> getWinners() {
		return winners;
	}
	
	
	public void setTimeLeft(int timeLeft) {
		this.timeLeft = timeLeft;
	}

	public void setYotubeLink(String yotubeLink) {
		this.yotubeLink = yotubeLink;
	}

	public void setTicketsParameter(String ticketsParameter) {
		this.ticketsParameter = ticketsParameter;
	}

	public void setWinners(ArrayList<Winner> winners) {
		this.winners = winners;
	}

	public void setBannerId(int bannerId) {
		this.bannerId = bannerId;
	}

	public void setBannerLink(String bannerLink) {
		this.bannerLink = bannerLink;
	}

	public void setBannerTitle(String bannerTitle) {
		this.bannerTitle = bannerTitle;
	}

	public void setFullDescr(String value) {
		this.fullDescr = StringEscapeUtils.unescapeXml(value);
	}

	public String getBannerImagePath() {
		return bannerImagePath;
	}

	public void setBannerImagePath(String bannerImagePath) {
		this.bannerImagePath = bannerImagePath;
	}

	public String getMobileImgWide() {
		return mobileImgWide;
	}

	public String getMobileImgSquare() {
		return mobileImgSquare;
	}

	public String getMobileDescr() {
		return mobileDescr;
	}

	public String getReward() {
		return reward;
	}

	public String getMobileConditions() {
		return mobileConditions;
	}

	public String getVkUrl() {
		return vkUrl;
	}

	public String getFbUrl() {
		return fbUrl;
	}

	public String getInstUrl() {
		return instUrl;
	}

	public String getComment() {
		return comment;
	}
	
	

	public void setMobileImgWide(String mobileImgWide) {
		this.mobileImgWide = mobileImgWide;
	}

	public void setMobileImgSquare(String mobileImgSquare) {
		this.mobileImgSquare = mobileImgSquare;
	}

	public void setMobileDescr(String value) {
		this.mobileDescr = StringEscapeUtils.unescapeXml(value);
	}

	public void setReward(String value) {
		this.reward = StringEscapeUtils.unescapeXml(value);
	}

	public void setMobileConditions(String value) {
		this.mobileConditions = StringEscapeUtils.unescapeXml(value);
	}

	public void setVkUrl(String vkUrl) {
		this.vkUrl = vkUrl;
	}

	public void setFbUrl(String fbUrl) {
		this.fbUrl = fbUrl;
	}

	public void setInstUrl(String instUrl) {
		this.instUrl = instUrl;
	}

	public void setComment(String value) {
		this.comment = StringEscapeUtils.unescapeXml(value);
	}
	
	
	
	
	
	
}
