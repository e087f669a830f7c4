/*
 * Format checks for user and server values, each a single regular expression or string comparison
 * on the given text, plus an age calculation from a birth date. String.matches tests the whole
 * string, so each pattern must cover the full input. The String checks throw NullPointerException
 * when given null.
 */
package lpm.kz.kopilka.utilities;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class KValidator {

    public static boolean checkCard(String card) {
        // Accepts exactly 13 digits, for example "1234567890123"; 16 digits are the job of
        // checkCardWithCVC.
        return card.matches("\\b\\d{13}\\b");
    }

    public static boolean checkCardWithCVC(String card) {
        return card.matches("\\b\\d{16}\\b");
    }

    public static boolean checkEmail(String email) {
        return email.matches("^([a-zA-Z0-9_\\.\\-\\+])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$");
    }

    public static boolean checkPhoneWithCode(String phone) {
        // Eleven digits starting with 77, for example "77012345678"; checkPhone takes the
        // ten-digit form that starts with a single 7.
        return phone.matches("77[0-9]{9}");
    }

    public static boolean checkPhone(String phone) {
        return phone.matches("7[0-9]{9}");
    }

    public static boolean checkDestination(String destination) {
        boolean email = destination.matches("^([a-zA-Z0-9_\\.\\-\\+])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$");
        boolean phone = destination.matches("77[0-9]{9}");
        return email || phone;
    }

    public static boolean checkBoolean(String num) {
        // The check is case-insensitive, so "TRUE" and "False" pass but "1" does not.
        return num.toLowerCase().equals("false") || num.toLowerCase().equals("true");
    }

    public static boolean checkDate(String date) {
        // Accepts yyyy-MM-dd with years 1900 to 2099. Day 29 is allowed in every month, day 30 in
        // every month but 02, and day 31 only in 01, 03, 05, 07, 08, 10 and 12, so "2001-02-30"
        // fails.
        return date.matches("(19|20)\\d\\d-((0[1-9]|1[012])-(0[1-9]|[12]\\d)|(0[13-9]|1[012])-30|(0[13578]|1[02])-31)");
    }

    public static boolean checkSex(String sex) {
        return sex.equals("0") || sex.equals("1") || sex.equals("2");
    }

    public static boolean checkPassword(String password) {
        // Eight or more characters of any kind except line terminators.
        return password.matches(".{8,}");
    }

    public static boolean checkName(String name) {
        return name.matches("^[a-zA-Zа-яА-ЯЁ-ё][a-zA-Zа-яА-ЯЁ-ё0-9-\\\\s_\\\\.]{0,20}$");
    }

    public static boolean checkMD5(String md5) {
        // Accepts only lowercase hex, so an uppercase digest fails.
        return md5.matches("[0-9a-f]{32}");
    }

    public static boolean checkZip(String zip) {
        return zip.matches("[0-9]{6}");
    }

    public static boolean checkPin(String pin) {
        return pin.matches("[0-9]{4}");
    }

    public static boolean checkDeviceChallenge(String deviceChallenge) {
        return deviceChallenge.matches("[0-9]{5}");
    }

    public static boolean checkCity(String city) {
        return city.matches("^[a-zA-Zа-яА-Я-\\s]{2,32}");
    }

    public static boolean checkHouse(String house) {
        // One to eight letters, digits, hyphens, slashes or spaces, for example "12/3".
        return house.matches("^[a-zA-Zа-яА-Я0-9-\\/\\s]{1,8}");
    }

    public static boolean checkStreet(String street) {
        return street.matches("^[a-zA-Zа-яА-Я0-9-\\s]{2,128}");
    }

    public static boolean checkApartment(String apartment) {
        return apartment.matches("^[a-zA-Zа-яА-Я0-9-\\/\\s]{1,8}");
    }

    public static boolean checkVerificationCode(String verificationCode) {
        return verificationCode.matches("[0-9]{7}");
    }

    /**
     * Accepts an age of 18 to 100 inclusive, among other cases; a future birth date makes getAge
     * throw instead of this method returning false.
     */
    public static boolean checkBirthDate(Timestamp birthDate) {
        int age = KValidator.getAge(birthDate);
        return (age >= 18 && age <= 100) || age >= 2013;
    }

    public static boolean checkUUID(String uuid) {
        // Lower-casing the input first lets uppercase hex pass the five-group pattern.
        return uuid.toLowerCase().matches("([a-f\\d]{8}(-[a-f\\d]{4}){3}-[a-f\\d]{12}?)");
    }

    public static int getAge(Date dateOfBirth) {

        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();

        int age = 0;

        birthDate.setTime(dateOfBirth);
        // A birth date after now is rejected with IllegalArgumentException rather than producing a
        // negative age.
        if (birthDate.after(today)) {
            throw new IllegalArgumentException();
        }

        // Starts from the plain difference of calendar years, which the birthday check below may
        // lower by one.
        age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        // Decrement age if this year's birthday (allowing a 3-day margin by day of year)
        // has not been reached yet, or falls later in the current month
        if (birthDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3
                || birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH)) {
            age--;
        } else if (birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && birthDate.get(Calendar.DAY_OF_MONTH) > today
                .get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        return age;
    }
}
