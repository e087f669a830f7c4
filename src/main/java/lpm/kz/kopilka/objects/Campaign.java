/*
 * Represents a campaign parsed from a DOM element. One attribute and many child tags, named by the
 * public xml constants, fill the fields; dates are converted by Utilities.getUIDate, and a banner
 * image URL is built from the banner title through AbstractRequest.getFullUrlString. The whole
 * parse sits in one try, so the first failing tag stops it, leaves later fields at their defaults
 * and only prints the stack trace; the object is still built. Equality uses only id, and the
 * static sort orders by id. areTheSameCampaigns combines them to compare two lists of ids
 * regardless of their incoming order.
 */
package lpm.kz.kopilka.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Utilities;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;

public class Campaign {

    /**
     * Tag names looked up among all descendants of the element, except xmlCustomCampaignClass,
     * which is read as an attribute of the element itself.
     */
    public static final String xmlId = "id";
    public static final String xmlMerchantId = "merchantId";
    public static final String xmlConditionDescr = "conditionsDescr";
    public static final String xmlDateStart = "dtStart";
    public static final String xmlDateStop = "dtStop";
    public static final String xmlShortDescr = "shortDescr";
    public static final String xmlTitle = "title";
    public static final String xmlBannerId = "bannerId";
    public static final String xmlBannerTitle = "bannerTitle";
    public static final String xmlBannerLink = "bannerLink";
    public static final String xmlFullDescr = "fullDescr";
    public static final String xmlCustomCampaignClass = "customCampaignClass";

    /**
     * These tags are read after the banner tags, so they are set only if every earlier tag parsed.
     */
    public static final String xmlMobileImgWide = "mobileImgWide";
    public static final String xmlMobileImgSquare = "mobileImgSquare";
    public static final String xmlMobileDescr = "mobileDescr";
    public static final String xmlReward = "reward";
    public static final String xmlMobileConditions = "mobileConditions";
    public static final String xmlVkUrl = "vkUrl";
    public static final String xmlFbUrl = "fbUrl";
    public static final String xmlInstUrl = "instUrl";
    public static final String xmlComment = "comment";

    private int id;
    private int merchantId;
    private String conditionsDescr;
    /**
     * Holds the text returned by Utilities.getUIDate, not the raw dtStart value; dateStop
     * likewise.
     */
    private String dateStart;
    private String dateStop;
    private String shortDescr;
    private String title;
    private String fullDescr;
    private int bannerId;
    private String bannerTitle;
    private String bannerLink;
    /**
     * Not read from XML; it is derived from bannerTitle in the constructor, or set directly.
     */
    private String bannerImagePath;
    private String customCampaignClass;

    private String mobileImgWide;
    private String mobileImgSquare;
    private String mobileDescr;
    private String reward;
    private String mobileConditions;
    private String vkUrl;
    private String fbUrl;
    private String instUrl;
    private String comment;

    /**
     * Leaves every string null and every int 0. Fields are then set only through the setters, with
     * the same decoding wherever a setter applies it.
     */
    public Campaign() {

    }

    public Campaign(Element campaignElement) {
        try {
            // Read before any tag, so it is kept even when the id tag is missing.
            setCustomCampaignClass(campaignElement.getAttribute(xmlCustomCampaignClass));
            // A missing id tag makes item(0) null and throws a NullPointerException, and text like
            // "12a" throws NumberFormatException. Either way the catch below ends parsing, and
            // every later field stays null or 0.
            setId(Integer.parseInt(campaignElement.getElementsByTagName(xmlId).item(0)
                    .getTextContent()));
            setMerchantId(Integer.parseInt(campaignElement.getElementsByTagName(xmlMerchantId)
                    .item(0).getTextContent()));
            setDateStart(Utilities.getUIDate(campaignElement.getElementsByTagName(
                    xmlDateStart).item(0).getTextContent()));
            setDateStop(Utilities.getUIDate(campaignElement.getElementsByTagName(xmlDateStop).item(
                    0).getTextContent()));
            setTitle(campaignElement.getElementsByTagName(xmlTitle).item(0).getTextContent());
            setShortDescr(campaignElement.getElementsByTagName(xmlShortDescr).item(0)
                    .getTextContent());
            setFullDescr(campaignElement.getElementsByTagName(xmlFullDescr).item(0)
                    .getTextContent());
            setConditionsDescr(campaignElement.getElementsByTagName(xmlConditionDescr).item(0)
                    .getTextContent());
            setBannerId(Integer.parseInt(campaignElement.getElementsByTagName(xmlBannerId).item(0)
                    .getTextContent()));
            setBannerTitle(campaignElement.getElementsByTagName(xmlBannerTitle).item(0)
                    .getTextContent());
            setBannerLink(campaignElement.getElementsByTagName(xmlBannerLink).item(0)
                    .getTextContent());
            // Must follow setBannerTitle because it reads getBannerTitle(); e.g. a bannerTitle of
            // "spring" passes "/media/banners/spring.jpg" to getFullUrlString. The title is used
            // as read, with no escaping.
            setBannerImagePath(AbstractRequest.getFullUrlString("/media/banners/"
                    + getBannerTitle() + ".jpg"));

            // An element without mobileImgWide keeps every field set above but none from here on.
            setMobileImgWide(campaignElement.getElementsByTagName(xmlMobileImgWide).item(0)
                    .getTextContent());
            setMobileImgSquare(campaignElement.getElementsByTagName(xmlMobileImgSquare).item(0)
                    .getTextContent());
            setMobileDescr(campaignElement.getElementsByTagName(xmlMobileDescr).item(0)
                    .getTextContent());
            setReward(campaignElement.getElementsByTagName(xmlReward).item(0).getTextContent());
            setMobileConditions(campaignElement.getElementsByTagName(xmlMobileConditions).item(0)
                    .getTextContent());
            setVkUrl(campaignElement.getElementsByTagName(xmlVkUrl).item(0).getTextContent());
            setFbUrl(campaignElement.getElementsByTagName(xmlFbUrl).item(0).getTextContent());
            setInstUrl(campaignElement.getElementsByTagName(xmlInstUrl).item(0).getTextContent());
            setComment(campaignElement.getElementsByTagName(xmlComment).item(0).getTextContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared, so two campaigns parsed from different content with the same id are
        // equal.
        return (o != null && o instanceof Campaign && this.id == ((Campaign) o).id);
    }

    /**
     * Both lists are sorted in place, so callers see them reordered. ArrayList.equals then
     * requires equal size and equal ids at each index: [3, 1] and [1, 3] give true, while [1, 2]
     * and [1, 2, 2] give false.
     */
    public static boolean areTheSameCampaigns(ArrayList<Campaign> baseCampaignList, ArrayList<Campaign> newCampaignList) {
        ArrayList<Campaign> oldCampaigns = sort(baseCampaignList);
        ArrayList<Campaign> newCampaigns = sort(newCampaignList);
        return oldCampaigns.equals(newCampaigns);
    }

    /**
     * Ascending by id; returns the list it was given, not a copy.
     */
    public static ArrayList<Campaign> sort(ArrayList<Campaign> campaignList) {
        Collections.sort(campaignList, new Comparator<Campaign>() {
            @Override
            public int compare(Campaign lhs, Campaign rhs) {
                if (lhs.id > rhs.id) {
                    return 1;
                } else if (lhs.id < rhs.id) {
                    return -1;
                }
                return 0;
            }
        });
        return campaignList;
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

    public void setConditionsDescr(String conditionsDescr) {
        // Entities are decoded on set, e.g. "&lt;b&gt;" becomes "<b>". Short description, title,
        // full description, mobile description, reward, mobile conditions and comment are decoded
        // the same way.
        this.conditionsDescr = StringEscapeUtils.unescapeXml(conditionsDescr);
    }

    /**
     * Stores whatever it receives; only the constructor passes the value through
     * Utilities.getUIDate.
     */
    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public void setDateStop(String dateStop) {
        this.dateStop = dateStop;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public void setShortDescr(String shortDescr) {
        this.shortDescr = StringEscapeUtils.unescapeXml(shortDescr);
    }

    public void setTitle(String title) {
        this.title = StringEscapeUtils.unescapeXml(title);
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

    public String getCustomCampaignClass() {
        return customCampaignClass;
    }

    public void setBannerId(int bannerId) {
        this.bannerId = bannerId;
    }

    public void setBannerLink(String bannerLink) {
        this.bannerLink = bannerLink;
    }

    /**
     * Stored without decoding, unlike the title; this raw text is what the banner image path is
     * built from.
     */
    public void setBannerTitle(String bannerTitle) {
        this.bannerTitle = bannerTitle;
    }

    public void setFullDescr(String fullDescr) {
        this.fullDescr = StringEscapeUtils.unescapeXml(fullDescr);
    }

    public String getBannerImagePath() {
        return bannerImagePath;
    }

    /**
     * Replaces the path derived in the constructor; nothing recomputes it when setBannerTitle is
     * called later.
     */
    public void setBannerImagePath(String bannerImagePath) {
        this.bannerImagePath = bannerImagePath;
    }

    public void setCustomCampaignClass(String customCampaignClass) {
        this.customCampaignClass = customCampaignClass;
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

    /**
     * Image fields are stored as given, with no URL building, unlike bannerImagePath.
     */
    public void setMobileImgWide(String mobileImgWide) {
        this.mobileImgWide = mobileImgWide;
    }

    public void setMobileImgSquare(String mobileImgSquare) {
        this.mobileImgSquare = mobileImgSquare;
    }

    public void setMobileDescr(String mobileDescr) {
        this.mobileDescr = StringEscapeUtils.unescapeXml(mobileDescr);
    }

    public void setReward(String reward) {
        this.reward = StringEscapeUtils.unescapeXml(reward);
    }

    public void setMobileConditions(String mobileConditions) {
        this.mobileConditions = StringEscapeUtils.unescapeXml(mobileConditions);
    }

    /**
     * The three social link setters store their value as read, with no entity decoding.
     */
    public void setVkUrl(String vkUrl) {
        this.vkUrl = vkUrl;
    }

    public void setFbUrl(String fbUrl) {
        this.fbUrl = fbUrl;
    }

    public void setInstUrl(String instUrl) {
        this.instUrl = instUrl;
    }

    public void setComment(String comment) {
        this.comment = StringEscapeUtils.unescapeXml(comment);
    }
}
