/*
 * Holds a user profile parsed from an XML element: identity and contact fields as strings, a
 * subscription flag and three counters. The element constructor fills fields through the setters
 * in a fixed order. The three counters are read inside their own nested try, so a failure there is
 * handled apart from the main fields. Each counter setter caps its value at 99, so a stored
 * counter is never above 99.
 */
package lpm.kz.kopilka.objects;

import org.w3c.dom.Element;

public class Profile {

    // Static data
    public static final String xmlId = "id";
    public static final String xmlFirstName = "firstName";
    public static final String xmlLastName = "lastName";
    public static final String xmlBirthDate = "birthDate";
    public static final String xmlEMail = "email";
    public static final String xmlCityId = "cityId";
    public static final String xmlCellPhone = "cellPhone";
    public static final String xmlInviteCode = "inviteCode";
    public static final String xmlIsSubscribed = "emailSubscriptionStatus";
    public static final String xmlAndroidCount = "androidCount";
    public static final String xmlUnreadTokenOperationsCount = "unreadTokenOperationsCount";
    public static final String xmlUnreadPosessionOperationsCount = "unreadPosessionOperationsCount";

    /**
     * Id and cityId are kept as raw strings and are not parsed as numbers, so any text the element
     * holds is accepted.
     */
    private String id, firstName, lastName, birthDate, email, cityId, inviteCode, cellPhone;
    private boolean isSubscribed;
    private int androidCount, tokensCount, giftsCount;

    public Profile() {

    }

    /**
     * A missing tag or failed parse in the outer block prints the exception and stops. Fields from
     * tags read before it keep their values, and the rest stay null, false or 0.
     */
    public Profile(Element profileElement) {
        try {
            this.setId(profileElement.getElementsByTagName(xmlId).item(0).getTextContent());
            this.setFirstName(profileElement.getElementsByTagName(xmlFirstName).item(0).getTextContent());
            this.setLastName(profileElement.getElementsByTagName(xmlLastName).item(0).getTextContent());
            this.setInviteCode(profileElement.getElementsByTagName(xmlInviteCode).item(0).getTextContent());
            this.setBirthDate(profileElement.getElementsByTagName(xmlBirthDate).item(0).getTextContent());
            this.setEmail(profileElement.getElementsByTagName(xmlEMail).item(0).getTextContent());
            this.setCityId(profileElement.getElementsByTagName(xmlCityId).item(0).getTextContent());
            this.setCellPhone(profileElement.getElementsByTagName(xmlCellPhone).item(0).getTextContent());
            // The subscription flag comes from the emailSubscriptionStatus tag; only "true", in
            // any case, gives true, and anything else gives false.
            this.setIsSubscribed(Boolean.parseBoolean(profileElement.getElementsByTagName(xmlIsSubscribed).item(0).getTextContent()));
            // If any counter tag is missing or not an integer, the exception is swallowed without
            // printing and androidCount is set to 0, even when it had already parsed. tokensCount
            // and giftsCount keep whatever was set before the failure.
            try {
                this.setAndroidCount(Integer.parseInt(profileElement.getElementsByTagName(xmlAndroidCount).item(0).getTextContent()));
                this.setTokensCount(Integer.parseInt(profileElement.getElementsByTagName(xmlUnreadTokenOperationsCount).item(0).getTextContent()));
                this.setGiftsCount(Integer.parseInt(profileElement.getElementsByTagName(xmlUnreadPosessionOperationsCount).item(0).getTextContent()));
            } catch (Exception e) {this.setAndroidCount(0); }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public String getBirthDate() {
        return birthDate;
    }
    public String getCellPhone() {
        return cellPhone;
    }
    public String getCityId() {
        return cityId;
    }
    public String getEmail() {
        return email;
    }
    public String getId() {
        return id;
    }
    public String getFirstName() { return firstName; }
    public String getLastName() {
        return lastName;
    }
    public String getInviteCode() { return inviteCode; }
    public int getAndroidCount() { return androidCount; }
    public int getTokensCount() { return tokensCount; }
    public int getGiftsCount() { return giftsCount; }

    public void setId(String id) { this.id = id; }
    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }
    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }
    public void setCityId(String cityId) {
        this.cityId = cityId;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public void setInviteCode(String inviteCode) { this.inviteCode = inviteCode; }
    public boolean isSubscribed() { return isSubscribed; }
    public void setIsSubscribed(boolean subscribed) { isSubscribed = subscribed; }
    public void setAndroidCount(int androidCount) {
        // Values of 100 and above are stored as 99, while smaller values, negatives included, are
        // kept. Example: 150 becomes 99 and 42 stays 42.
        this.androidCount = (androidCount >= 100) ? 99 : androidCount;
    }
    public void setTokensCount(int tokensCount) {
        this.tokensCount = (tokensCount >= 100) ? 99 : tokensCount;
    }
    public void setGiftsCount(int giftsCount) {
        this.giftsCount = (giftsCount >= 100) ? 99 : giftsCount;
    }
}
