/*
 * Holds one address as street, house, kind, comment and Coords; it can be built field by field or
 * read from a JSON object, and it implements Serializable.
 */
package lpm.kz.kopilka.taxi.objects;

import java.io.Serializable;

import org.json.JSONObject;

public class Address implements Serializable {

    private String street;
    private String house;
    private String kind;
    private String comment;

    private Coords coords;

    public Address() {
    }

    public Address(String street, String house, String kind, String comment, Coords coords) {
        this.street = street;
        this.house = house;
        this.kind = kind;
        this.comment = comment;
        this.coords = coords;
    }

    /**
     * Each key is read only when it is present and not JSON null, so a missing key leaves its
     * field null. Keys are read in a fixed order, and any exception is printed and swallowed, so
     * fields read before a failure keep their values and later ones stay null.
     */
    public Address(JSONObject address) {
        try {
            if (address.has("street") && !address.isNull("street")) {
                street = address.getString("street");
            }

            if (address.has("house") && !address.isNull("house")) {
                house = address.getString("house");
            }

            if (address.has("kind") && !address.isNull("kind")) {
                kind = address.getString("kind");
            }

            if (address.has("comment") && !address.isNull("comment")) {
                comment = address.getString("comment");
            }

            if (address.has("coords") && !address.isNull("coords")) {
                coords = new Coords(address.getJSONObject("coords"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Coords getCoords() {
        return coords;
    }

    public String getComment() {
        return comment;
    }

    public String getHouse() {
        return house;
    }

    public String getKind() {
        return kind;
    }

    public String getStreet() {
        return street;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCoords(Coords coords) {
        this.coords = coords;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    @Override
    public String toString() {
        // A null part is joined as the text "null", so street "Abay" with a null house and comment
        // gives "Abay null null". trim removes only the outer spaces left by empty parts: street
        // "Abay" with an empty house and comment gives "Abay  ", which becomes "Abay".
        return (street + " " + house + " " + comment).trim();
    }
}
