/*
 * A mutable holder for one map point, with a getter and setter per field and no checks. Fields
 * keep Java defaults (0, null, 0.0) until they are set.
 */
package lpm.kz.kopilka.objects;

/**
 * One map point of a promo: campaign id, merchant id (0 when none), texts and coordinates.
 */
public class MerchantLocation {

	private int cId;
	private int mId;
	private String title;
	private String descr;
	/**
	 * Coordinates are plain doubles, so an unset point reads as 0.0, 0.0.
	 */
	private double lat;
	private double lon;

	public int getcId() {
		return cId;
	}

	public void setcId(int cId) {
		this.cId = cId;
	}

	public int getmId() {
		return mId;
	}

	public void setmId(int mId) {
		this.mId = mId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
