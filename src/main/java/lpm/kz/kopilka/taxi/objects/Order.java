/*
 * Holds one taxi order: its ids, state, route text and coordinates, passenger contact, times,
 * prices and a list of intermediate Stops. It is built either through setters or by the JSON
 * constructor, which copies each known key that is present and not null and leaves everything else
 * at its default (0, 0.0 or null). The stops list starts out empty and is filled in array order.
 * The class implements Serializable.
 */
package lpm.kz.kopilka.taxi.objects;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order implements Serializable {

    /**
     * These are named values for stateId. The constructor stores state_id as it comes without
     * matching it against them, and they are not declared in numeric order.
     */
    public static final int IN_QUEUE = 3;
    public static final int DRIVER_ACCEPTED = 7;
    public static final int DRIVER_ACCEPTED_TIME = 8;
    public static final int DRIVER_CAME = 10;
    public static final int CLIENT_IN_CAR = 11;
    public static final int CLIENT_REFUSED = 5;
    public static final int DONE = 4;
    public static final int ACCEPTED = 1;
    public static final int NO_CARS = 6;
    public static final int ORDER_SENT = 13;
    public static final int ORDER_RECEIVED = 14;

    /**
     * Each int id stays 0 when its key is missing, so 0 means "not sent" as well as a literal
     * zero.
     */
    private int id;
    private int carId;
    private int clientId;
    private int crewId;
    private String destination;
    private int driverId;
    private int orderCrewGroupId;
    private String passenger;
    private String phone;
    private int priorCrewId;
    private String source;
    private String sourceTime;
    private String startTime;
    private int stateId;
    private String stateKind;
    private String creationWay;
    /**
     * The list is created here, so getStops returns an empty list rather than null when the JSON
     * has no stops, unless setStops(null) is called later.
     */
    private ArrayList<Stop> stops = new ArrayList<>();
    private int tariffId;

    /**
     * Coordinates are kept as double at full JSON precision, while the money fields below are
     * narrowed to float.
     */
    private double sourceLat;
    private double sourceLon;
    private double destinationLat;
    private double destinationLon;

    /**
     * Each sum is parsed as a double and narrowed through BigDecimal to a float, so it keeps only
     * about seven significant digits.
     */
    private float sum;
    private float totalSum;

    private String finishTime;

     /**
      * The JSON constructor never reads a key for comment, so it is set only through setComment.
      */
     private String comment;

    public Order() {
    }

    /**
     * Keys are read in the order written here, and any exception is printed and swallowed. For
     * example, if "crew_id" holds "abc", getInt throws: id and stateId are already set, but crewId
     * and every field after it stay at their defaults and stops stays empty.
     */
    public Order(JSONObject order) {
        try {
            if (order.has("id") && !order.isNull("id")) {
                id = order.getInt("id");
            }

            if (order.has("state_id") && !order.isNull("state_id")) {
                stateId = order.getInt("state_id");
            }

            if (order.has("crew_id") && !order.isNull("crew_id")) {
                crewId = order.getInt("crew_id");
            }

            if (order.has("prior_crew_id") && !order.isNull("prior_crew_id")) {
                priorCrewId = order.getInt("prior_crew_id");
            }

            if (order.has("driver_id") && !order.isNull("driver_id")) {
                driverId = order.getInt("driver_id");
            }

            if (order.has("car_id") && !order.isNull("car_id")) {
                carId = order.getInt("car_id");
            }

            if (order.has("client_id") && !order.isNull("client_id")) {
                clientId = order.getInt("client_id");
            }

            if (order.has("tariff_id") && !order.isNull("tariff_id")) {
                tariffId = order.getInt("tariff_id");
            }

            if (order.has("order_crew_group_id") && !order.isNull("order_crew_group_id")) {
                orderCrewGroupId = order.getInt("order_crew_group_id");
            }

            if (order.has("state_kind") && !order.isNull("state_kind")) {
                stateKind = order.getString("state_kind");
            }

            if (order.has("start_time") && !order.isNull("start_time")) {
                startTime = order.getString("start_time");
            }

            if (order.has("source_time") && !order.isNull("source_time")) {
                sourceTime = order.getString("source_time");
            }

            if (order.has("source") && !order.isNull("source")) {
                source = order.getString("source");
            }

            if (order.has("destination") && !order.isNull("destination")) {
                destination = order.getString("destination");
            }

            if (order.has("passenger") && !order.isNull("passenger")) {
                passenger = order.getString("passenger");
            }

            if (order.has("phone") && !order.isNull("phone")) {
                phone = order.getString("phone");
            }

            if (order.has("creation_way") && !order.isNull("creation_way")) {
                creationWay = order.getString("creation_way");
            }

            // A missing coordinate stays 0.0, so a caller cannot tell an unset point from a real
            // one at 0.0.
            if (order.has("source_lat") && !order.isNull("source_lat")) {
                sourceLat = order.getDouble("source_lat");
            }

            if (order.has("source_lon") && !order.isNull("source_lon")) {
                sourceLon = order.getDouble("source_lon");
            }

            if (order.has("destination_lat") && !order.isNull("destination_lat")) {
                destinationLat = order.getDouble("destination_lat");
            }

            if (order.has("destination_lon") && !order.isNull("destination_lon")) {
                destinationLon = order.getDouble("destination_lon");
            }

            if (order.has("sum") && !order.isNull("sum")) {
                sum = BigDecimal.valueOf(order.getDouble("sum")).floatValue();
            }

            if (order.has("total_sum") && !order.isNull("total_sum")) {
                totalSum = BigDecimal.valueOf(order.getDouble("total_sum")).floatValue();
            }

            if (order.has("finish_time") && !order.isNull("finish_time")) {
                finishTime = order.getString("finish_time");
            }

            // Each array element must be a JSON object and is passed to Stop's JSON constructor in
            // order. A non-object element throws, which keeps the stops already added and skips
            // the rest.
            if (order.has("stops") && !order.isNull("stops")) {
                JSONArray stopsArray = order.getJSONArray("stops");

                for (int i = 0; i < stopsArray.length(); i ++) {
                    stops.add(new Stop(stopsArray.getJSONObject(i)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public int getCarId() {
        return carId;
    }

    public int getClientId() {
        return clientId;
    }

    public int getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public int getOrderCrewGroupId() {
        return orderCrewGroupId;
    }

    public int getPriorCrewId() {
        return priorCrewId;
    }

    public int getStateId() {
        return stateId;
    }

    public int getTariffId() {
        return tariffId;
    }

    public String getDestination() {
        return destination;
    }

    public String getPassenger() {
        return passenger;
    }

    public String getPhone() {
        return phone;
    }

    public String getSource() {
        return source;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStateKind() {
        return stateKind;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCarId(int carId) {
        this.carId = carId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setOrderCrewGroupId(int orderCrewGroupId) {
        this.orderCrewGroupId = orderCrewGroupId;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPriorCrewId(int priorCrewId) {
        this.priorCrewId = priorCrewId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public void setStateKind(String stateKind) {
        this.stateKind = stateKind;
    }

    public void setTariffId(int tariffId) {
        this.tariffId = tariffId;
    }

    public String getCreationWay() {
        return creationWay;
    }

    public void setCreationWay(String creationWay) {
        this.creationWay = creationWay;
    }

    /**
     * Returns the field itself rather than a copy, so changing the returned list changes this
     * order's stops.
     */
    public ArrayList<Stop> getStops() {
        return stops;
    }

    public double getDestinationLat() {
        return destinationLat;
    }

    public double getDestinationLon() {
        return destinationLon;
    }

    public double getSourceLat() {
        return sourceLat;
    }

    public double getSourceLon() {
        return sourceLon;
    }

    public void setSourceLon(double sourceLon) {
        this.sourceLon = sourceLon;
    }

    public void setSourceLat(double sourceLat) {
        this.sourceLat = sourceLat;
    }

    public void setDestinationLat(double destinationLat) {
        this.destinationLat = destinationLat;
    }

    public void setDestinationLon(double destinationLon) {
        this.destinationLon = destinationLon;
    }

    public float getSum() {
        return sum;
    }

    public float getTotalSum() {
        return totalSum;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * Replaces the list reference, including the one the JSON constructor filled. Passing null
     * makes getStops return null.
     */
    public void setStops(ArrayList<Stop> stops) {
        this.stops = stops;
    }

    public void setSum(float sum) {
        this.sum = sum;
    }

    public void setTotalSum(float totalSum) {
        this.totalSum = totalSum;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
