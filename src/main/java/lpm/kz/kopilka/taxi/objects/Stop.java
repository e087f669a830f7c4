package lpm.kz.kopilka.taxi.objects;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An intermediate stop of an order: its address text and coordinates. Serializable because Order
 * is.
 */
public class Stop implements Serializable {

    private String address;
    private double lat;
    private double lon;

    /**
     * Reads "address", "lat" and "lon". A missing or null key leaves the default; if a read throws,
     * later keys are skipped.
     */
    public Stop(JSONObject stop) {
        try {
            if (stop.has("address") && !stop.isNull("address")) {
                address = stop.getString("address");
            }

            if (stop.has("lat") && !stop.isNull("lat")) {
                lat = stop.getDouble("lat");
            }

            if (stop.has("lon") && !stop.isNull("lon")) {
                lon = stop.getDouble("lon");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
