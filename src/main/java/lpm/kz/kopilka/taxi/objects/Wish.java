package lpm.kz.kopilka.taxi.objects;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * An order option from get_order_params_list, with its sum and percent.
 */
public class Wish {

    private int id;
    private String name;
    private float sum;
    private float percent;

    public Wish(int id, String name, float sum, float percent) {
        this.id = id;
        this.name = name;
        this.sum = sum;
        this.percent = percent;
    }

    /**
     * Reads "id", "name", "sum" and "percent". A missing or null key leaves the default; if a read
     * throws, later keys are skipped.
     */
    public Wish(JSONObject wish) {
        try {
            if (wish.has("id") && !wish.isNull("id")) {
                id = wish.getInt("id");
            }

            if (wish.has("name") && !wish.isNull("name")) {
                name = wish.getString("name");
            }

            if (wish.has("sum") && !wish.isNull("sum")) {
                sum = BigDecimal.valueOf(wish.getDouble("sum")).floatValue();
            }

            if (wish.has("percent") && !wish.isNull("percent")) {
                percent = BigDecimal.valueOf(wish.getDouble("percent")).floatValue();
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

    public float getSum() {
        return sum;
    }

    public float getPercent() {
        return percent;
    }
}
