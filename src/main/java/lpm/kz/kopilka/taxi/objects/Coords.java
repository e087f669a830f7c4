package lpm.kz.kopilka.taxi.objects;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A point as latitude and longitude. Serializable because Address carries it through Intents.
 */
public class Coords implements Serializable {

    private double lat;
    private double lon;

    public Coords(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Reads "lat" and "lon"; a missing or null key leaves 0.
     */
    public Coords(JSONObject coords) {
        try {
            if (coords.has("lat") && !coords.isNull("lat")) {
                lat = coords.getDouble("lat");
            }

            if (coords.has("lon") && !coords.isNull("lon")) {
                lon = coords.getDouble("lon");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
