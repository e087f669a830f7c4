/*
 * Holds one crew's id, code, coordinate timestamp, state text and position, filled through setters
 * or read from a JSON object. Any key missing from the JSON leaves that field at its Java default,
 * so 0 or null can stand for "not sent". Latitude and longitude are stored as float.
 */
package lpm.kz.kopilka.taxi.objects;

import java.math.BigDecimal;

import org.json.JSONObject;

public class Crew {

    /**
     * These are names for stateKind values. The JSON constructor stores state_kind as it comes
     * without checking it, so other strings can also show up in stateKind.
     */
    public static final String STATE_NOT_AVAILABLE = "not_available";
    public static final String STATE_ON_ORDER = "on_order";
    public static final String STATE_ON_BREAK = "on_break";
    public static final String STATE_WAITING = "waiting";

    private int crewId;
    private String crewCode;
    private String coordsTime;
    private String stateKind;
    private float lat;
    private float lon;

    public Crew() {
    }

    /**
     * A missing or null key leaves crewId at 0, lat and lon at 0.0f and the strings at null, so a
     * real zero looks the same as an absent value. An exception partway through is printed and
     * swallowed, which leaves every later field unset.
     */
    public Crew(JSONObject crew) {
        try {
            if (crew.has("crew_id") && !crew.isNull("crew_id")) {
                crewId = crew.getInt("crew_id");
            }

            if (crew.has("crew_code") && !crew.isNull("crew_code")) {
                crewCode = crew.getString("crew_code");
            }

            if (crew.has("coords_time") && !crew.isNull("coords_time")) {
                coordsTime = crew.getString("coords_time");
            }

            if (crew.has("state_kind") && !crew.isNull("state_kind")) {
                stateKind = crew.getString("state_kind");
            }

            if (crew.has("lat") && !crew.isNull("lat")) {
                // The double is narrowed to float, which keeps only about seven significant
                // digits. For example, 43.2389498 is stored as the nearest float, about 43.23895,
                // so it is off by up to a few millionths of a degree.
                lat = BigDecimal.valueOf(crew.getDouble("lat")).floatValue();
            }

            if (crew.has("lon") && !crew.isNull("lon")) {
                lon = BigDecimal.valueOf(crew.getDouble("lon")).floatValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getStateKind() {
        return stateKind;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public int getCrewId() {
        return crewId;
    }

    public String getCoordsTime() {
        return coordsTime;
    }

    public String getCrewCode() {
        return crewCode;
    }

    public void setStateKind(String stateKind) {
        this.stateKind = stateKind;
    }

    public void setCoordsTime(String coordsTime) {
        this.coordsTime = coordsTime;
    }

    public void setCrewCode(String crewCode) {
        this.crewCode = crewCode;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }
}
