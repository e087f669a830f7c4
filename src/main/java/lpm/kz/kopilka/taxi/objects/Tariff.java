/*
 * Holds one tariff's id, name and active flag. It can be made empty and then filled with setters,
 * from all three values, or from a JSON object.
 */
package lpm.kz.kopilka.taxi.objects;

import org.json.JSONObject;

public class Tariff {

    private int id;
    private String name;
    private boolean isActive;

    /**
     * Leaves id 0, name null and isActive false until the setters run.
     */
    public Tariff() {
    }

    public Tariff(int id, String name, boolean isActive) {
        this.id = id;
        this.name = name;
        this.isActive = isActive;
    }

    /**
     * Reads "id", "name" and "is_active". A missing or null key leaves the default; if a read
     * throws, later keys are skipped.
     */
    public Tariff(JSONObject tariff) {
        // org.json converts where it can: "id": "5" reads as 5, and "is_active": "true" reads as
        // true. A value it cannot convert throws and ends the reads.
        try {
            if (tariff.has("id") && !tariff.isNull("id")) {
                id = tariff.getInt("id");
            }

            if (tariff.has("name") && !tariff.isNull("name")) {
                name = tariff.getString("name");
            }

            if (tariff.has("is_active") && !tariff.isNull("is_active")) {
                isActive = tariff.getBoolean("is_active");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
}
