/*
 * Holds one advert read from an XML element. Each field is taken from the first element with the
 * matching tag name anywhere below that element. The ints are parsed from text, and two booleans
 * come from an attribute check and a text check. A second, empty constructor leaves every field at
 * its default, to be filled through the setters.
 */
package lpm.kz.kopilka.objects;

import org.w3c.dom.Element;

public class Advert {

    /**
     * Tag names looked up under the advert element.
     */
    public static final String xmlId = "id";
    public static final String xmlTitle = "title";
    public static final String xmlDescription = "description";
    public static final String xmlImage = "image";
    public static final String xmlBackgroundImage = "backgroundImage";
    public static final String xmlMerchantId = "merchantId";
    public static final String xmlCampaignId = "campaignId";
    public static final String xmlIsCustomCampaign = "customCampaignClass";
    public static final String xmlIsActual = "isActual";

    private int id;
    private String title;
    private String description;
    private String image;
    private String backgroundImage;
    private int merchantId;
    private int campaignId;
    private boolean isCustomCampaign;
    private boolean isActual;

    /**
     * Fields are read in order, and the first failure is printed and stops the rest. A missing tag
     * makes item(0) return null and the call on it throw, and non-numeric text throws
     * NumberFormatException. Example: without a merchantId tag, id through backgroundImage are
     * set, while merchantId and campaignId stay 0 and both flags stay false.
     */
    public Advert(Element element) {

        try {

            // getElementsByTagName searches all descendants, not only direct children, and item(0)
            // is the first match in document order.
            setId(Integer.parseInt(element.getElementsByTagName(Advert.xmlId).item(0).getTextContent()));
            setTitle(element.getElementsByTagName(Advert.xmlTitle).item(0).getTextContent());
            setDescription(element.getElementsByTagName(Advert.xmlDescription).item(0).getTextContent());
            setImage(element.getElementsByTagName(Advert.xmlImage).item(0).getTextContent());
            setBackgroundImage(element.getElementsByTagName(Advert.xmlBackgroundImage).item(0).getTextContent());
            setMerchantId(Integer.parseInt(element.getElementsByTagName(Advert.xmlMerchantId).item(0).getTextContent()));
            setCampaignId(Integer.parseInt(element.getElementsByTagName(Advert.xmlCampaignId).item(0).getTextContent()));

            // True when the campaignId element has any attribute at all. Attribute names and
            // values are not checked.
            setIsCustomCampaign(element.getElementsByTagName(Advert.xmlCampaignId).item(0).getAttributes().getLength() > 0);

            // Boolean.parseBoolean gives true only for "true" in any letter case. Anything else,
            // including "1", gives false.
            setIsActual(Boolean.parseBoolean(element.getElementsByTagName(Advert.xmlIsActual).item(0).getTextContent()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Advert() {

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

    public void setImage(String image) {
        this.image = image;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public void setIsActual(boolean isActual) {
        this.isActual = isActual;
    }

    public void setIsCustomCampaign(boolean isCustomCampaign) {
        this.isCustomCampaign = isCustomCampaign;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public boolean getIsActual() {
        return isActual;
    }

    public boolean getIsCustomCampaign() {
        return isCustomCampaign;
    }
}
