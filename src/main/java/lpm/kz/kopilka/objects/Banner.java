/*
 * Represents a banner read from a DOM element whose child tag names are the public xml constants.
 * Equality depends only on id. The static sort orders a list in place by the order field, which
 * the XML constructor never sets, so it stays 0 unless setOrder is called. areTheSameBanners
 * builds on both to tell whether two lists, once sorted by order, hold the same ids position by
 * position.
 */
package lpm.kz.kopilka.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;

public class Banner {

    private int id;
    private int order;
    private int campaignId;
    private int merchantId;

    private String imagePath;
    private String link;
    private String title;
    private String mobileTitle;
    private String mobileDescription;

    public static final String xmlId = "id";
    public static final String xmlTitle = "title";
    public static final String xmlLink = "link";
    public static final String xmlMobileImg = "mobileImg";
    public static final String xmlMobileTitle = "mobileTitle";
    public static final String xmlMobileDescription = "mobileDescription";
    public static final String xmlCampaignId = "campaignId";
    public static final String xmlMerchantId = "merchantId";

    public Banner() {

    }

    /**
     * Each tag is read from its first match among all descendants. A missing id, title, link,
     * mobileImg, mobileTitle or mobileDescription tag makes item(0) null and throws to the caller,
     * and a non-numeric id throws NumberFormatException.
     */
    public Banner(Element xml) {
        setId(Integer.parseInt(xml.getElementsByTagName(xmlId).item(0).getTextContent()));
        setTitle(xml.getElementsByTagName(xmlTitle).item(0).getTextContent());
        setLink(xml.getElementsByTagName(xmlLink).item(0).getTextContent());
        setImagePath(xml.getElementsByTagName(xmlMobileImg).item(0).getTextContent());
        setMobileTitle(xml.getElementsByTagName(xmlMobileTitle).item(0).getTextContent());
        setMobileDescription(xml.getElementsByTagName(xmlMobileDescription).item(0).getTextContent());
        // merchantId and campaignId are optional: a missing tag or non-numeric text falls back to
        // 0.
        try {
            setMerchantId(Integer.parseInt(xml.getElementsByTagName(xmlMerchantId).item(0).getTextContent()));
        } catch (Exception e) {
            setMerchantId(0);
        }
        try {
            setCampaignId(Integer.parseInt(xml.getElementsByTagName(xmlCampaignId).item(0).getTextContent()));
        } catch (Exception e) {
            setCampaignId(0);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two banners with the same id are equal even if every other field differs.
        return (o != null && o instanceof Banner && this.id == ((Banner) o).id);
    }

    /**
     * Both caller lists are reordered in place. ArrayList.equals then needs equal size and equal
     * ids at each index; e.g. [id 1 order 2, id 2 order 1] and [id 2 order 1, id 1 order 2] both
     * sort to [2, 1] and match.
     */
    public static boolean areTheSameBanners(ArrayList<Banner> baseBannerList, ArrayList<Banner> newBannerList) {
        ArrayList<Banner> oldBanners = sort(baseBannerList);
        ArrayList<Banner> newBanners = sort(newBannerList);
        return oldBanners.equals(newBanners);
    }

    /**
     * Ascending by order. Collections.sort is stable, so banners with equal order, such as all at
     * the default 0, keep their incoming order, and list comparison then depends on that order.
     */
    public static ArrayList<Banner> sort(ArrayList<Banner> bannerList) {
        Collections.sort(bannerList, new Comparator<Banner>() {
            @Override
            public int compare(Banner lhs, Banner rhs) {
                if (lhs.order > rhs.order) {
                    return 1;
                } else if (lhs.order < rhs.order) {
                    return -1;
                }
                return 0;
            }
        });
        return bannerList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // XML entities are decoded on every set, e.g. "&amp;" becomes "&".
        this.title = StringEscapeUtils.unescapeXml(title);
    }

    public String getMobileTitle() {
        return mobileTitle;
    }

    /**
     * Only the title, mobile title and mobile description are decoded; link and image path are
     * kept as read.
     */
    public void setMobileTitle(String mobileTitle) {
        this.mobileTitle = StringEscapeUtils.unescapeXml(mobileTitle);
    }

    public String getMobileDescription() {
        return mobileDescription;
    }

    public void setMobileDescription(String mobileDescription) {
        this.mobileDescription = StringEscapeUtils.unescapeXml(mobileDescription);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
