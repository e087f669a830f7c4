/*
 * Holds a sales point parsed from an XML element: its title, contacts, address, city, coordinates
 * and an alive flag. Points, and lists of points, are compared by id only. The coordinates and the
 * alive flag are boxed types, so they stay null until set. List comparison sorts both lists in
 * place by ascending id, then compares them element by element through equals.
 */
package lpm.kz.kopilka.objects;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;

public class SalesPoint {

    // Static data
    public static final String xmlId = "id";
    public static final String xmlMerchantId = "merchantId";
    public static final String xmlTitle = "title";
    public static final String xmlContacts = "contacts";
    public static final String xmlAddress = "address";
    public static final String xmlCity = "city";
    public static final String xmlLatitude = "latitude";
    public static final String xmlLongitude = "longitude";
    public static final String xmlIsAlive = "alive";

    private int id, merchantId;
    private String title, contacts, address, city;
    private Double latitude, longitude;
    private Boolean isAlive;

    public SalesPoint() {

    }

    /**
     * Parse errors are printed, not thrown. The coordinates are read last, so a bad latitude
     * leaves both coordinates null and a bad longitude leaves only longitude null, while every
     * earlier field stays filled.
     */
    public SalesPoint(Element pointElement) {
        try {
            setId(Integer.parseInt(pointElement.getElementsByTagName(xmlId).item(0).getTextContent()));
            setMerchantId(Integer.parseInt(pointElement.getElementsByTagName(xmlMerchantId).item(0).getTextContent()));
            setTitle(pointElement.getElementsByTagName(xmlTitle).item(0).getTextContent());
            setContacts(pointElement.getElementsByTagName(xmlContacts).item(0).getTextContent());
            setAddress(pointElement.getElementsByTagName(xmlAddress).item(0).getTextContent());
            setCity(pointElement.getElementsByTagName(xmlCity).item(0).getTextContent());
            setIsAlive(Boolean.parseBoolean(pointElement.getElementsByTagName(xmlIsAlive).item(0).getTextContent()));
            setLatitude(Double.parseDouble(pointElement.getElementsByTagName(xmlLatitude).item(0).getTextContent()));
            setLongitude(Double.parseDouble(pointElement.getElementsByTagName(xmlLongitude).item(0).getTextContent()));
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses only id: two points with the same id but different titles or coordinates
        // are equal.
        return other != null && other instanceof SalesPoint && this.id == ((SalesPoint) other).id;
    }

    /**
     * Both caller lists are reordered in place. sort hands a null list back unchanged, so a null
     * itemsB makes equals return false.
     */
    public static boolean areTheSameSalesPoints(ArrayList<SalesPoint> itemsA, ArrayList<SalesPoint> itemsB) {
        itemsA = sort(itemsA);
        itemsB = sort(itemsB);
        return itemsA.equals(itemsB);
    }

    public static ArrayList<SalesPoint> sort(ArrayList<SalesPoint> points) {
        // A null list is returned as is instead of being sorted.
        if (points != null) {
            Collections.sort(points, new Comparator<SalesPoint>() {
                @Override
                public int compare(SalesPoint lhs, SalesPoint rhs) {
                    // Comparisons are used instead of subtraction, so large ids of opposite sign
                    // cannot overflow. Equal ids give 0 and keep their order under the stable
                    // Collections.sort.
                    if (lhs.id > rhs.id) return 1;
                    else if (lhs.id < rhs.id) return -1;
                    return 0;
                }
            });
        }

        return points;
    }

    // Getters
    public String getAddress() {
        return this.address;
    }
    public String getTitle() {
        return this.title;
    }
    /**
     * Builds a new LatLng on each call by unboxing both coordinates, so both must be set; a null
     * latitude or longitude throws NullPointerException.
     */
    public LatLng getCoordinate() { return new LatLng(this.latitude, this.longitude); }
    public int getMerchantId() { return this.merchantId; }
    public int getId() { return this.id; }
    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }
    public String getCity() { return this.city; }
    public String getContacts() {
        return contacts;
    }

    // Setters
    public void setId(int id) {
        this.id = id;
    }
    /**
     * Title and address are XML-unescaped, so "A &amp; B" becomes "A & B". City and contacts are
     * stored as given.
     */
    public void setAddress(String address) {
        this.address = StringEscapeUtils.unescapeXml(address);
    }
    public void setCity(String city) { this.city = city; }
    public void setContacts(String contacts) {
        this.contacts = contacts;
    }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public void setMerchantId(int merchantId) { this.merchantId = merchantId; }
    public void setTitle(String title) {
        this.title = StringEscapeUtils.unescapeXml(title);
    }
    public void setIsAlive(Boolean isAlive) { this.isAlive = isAlive; }
    public Boolean getIsAlive() { return this.isAlive; }
}
