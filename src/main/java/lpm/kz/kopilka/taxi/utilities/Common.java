package lpm.kz.kopilka.taxi.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static date helpers
 */
public class Common {

    /**
     * Static method that converts time in milliseconds to string format
     * @param time time in milliseconds
     * @return the string object in the format "yyyyMMddHHmmss"
     */
    public static String encodeDate(long time) {
        SimpleDateFormat encoder = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return encoder.format(new Date(time));
    }

    /**
     * Static method that parses string that contains date in 'yyyyMMddHHmmss' format to string with another format
     * @param date the string that contains date
     * @return the string in format 'dd MMM в HH:mm', or an empty string if parsing fails
     */
    public static String decodeDate(String date) {
        try {
            SimpleDateFormat encoder = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

            Date temp = encoder.parse(date);

            encoder.applyPattern("dd MMM в HH:mm");

            return encoder.format(temp);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns difference between given time in 'yyyyMMddHHmmss' format and device current time in milliseconds
     * @param time the string that contains date
     * @return the difference between time and current time in milliseconds, or 0 if parsing fails
     */
    public static long getDifferenceInMillis(String time) {
        try {
            SimpleDateFormat encoder = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            long fromDate = encoder.parse(time).getTime();
            long nowDate = System.currentTimeMillis();

            return fromDate - nowDate;
        } catch (Exception e) {
            return 0L;
        }
    }
}
