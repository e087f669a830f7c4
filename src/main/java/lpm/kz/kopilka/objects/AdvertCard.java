/*
 * Holds one advert card read from an XML element: an id, a title, a description, an image path, a
 * merchant and a campaign, plus the title and Android URL of a nested button element. A missing or
 * bad id, title, description, image or button makes the constructor throw. A missing or bad
 * merchantId or campaignId becomes 0.
 */
package lpm.kz.kopilka.objects;

import org.w3c.dom.Element;

public class AdvertCard {

    public static final String xmlId = "id";
    public static final String xmlTitle = "title";
    public static final String xmlDescription = "description";
    public static final String xmlImage = "image";
    public static final String xmlAndroidURL = "androidURL";
    public static final String xmlMerchantId = "merchantId";
    public static final String xmlCampaignId = "campaignId";

    private int id;
    private String title;
    private String description;
    private String imagePath;
    private int merchantId;
    private int campaignId;
    private String buttonTitle;
    private String androidUrl;

    /**
     * Any exception outside the two try blocks leaves the constructor, so no card object is made.
     */
    public AdvertCard(Element element) {

        setId(Integer.parseInt(element.getElementsByTagName(AdvertCard.xmlId).item(0).getTextContent()));
        // The first "title" anywhere under the card in document order is taken. That includes the
        // one inside button, so the card's own title has to come first.
        setTitle(element.getElementsByTagName(AdvertCard.xmlTitle).item(0).getTextContent());
        setDescription(element.getElementsByTagName(AdvertCard.xmlDescription).item(0).getTextContent());
        setImagePath(element.getElementsByTagName(AdvertCard.xmlImage).item(0).getTextContent());
        try {
            // A missing tag, where item(0) is null, or non-numeric text both end up in the catch
            // and give 0.
            setMerchantId(Integer.parseInt(element.getElementsByTagName(AdvertCard.xmlMerchantId).item(0).getTextContent()));
        } catch (Exception e) {
            setMerchantId(0);
        }
        try {
            setCampaignId(Integer.parseInt(element.getElementsByTagName(AdvertCard.xmlCampaignId).item(0).getTextContent()));
        } catch (Exception e) {
            setCampaignId(0);
        }

        // If there is no button element, the cast yields null and the next line throws.
        Element buttonElement = (Element) element.getElementsByTagName("button").item(0);

        // This search only looks under the button element, so it finds the button's title, not the
        // card's.
        setButtonTitle(buttonElement.getElementsByTagName(AdvertCard.xmlTitle).item(0).getTextContent());
        setAndroidUrl(buttonElement.getElementsByTagName(AdvertCard.xmlAndroidURL).item(0).getTextContent());
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public void setAndroidUrl(String androidUrl) {
        this.androidUrl = androidUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getAndroidUrl() {
        return androidUrl;
    }
}
