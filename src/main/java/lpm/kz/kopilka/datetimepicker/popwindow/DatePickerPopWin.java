/*
 * Builds three NumberPicker wheels through PickerPopWin.addWheel and keeps their ranges
 * consistent. The constructor sets the year range, then in order the year value, the month range,
 * the month value, the day range and the day value. Each range depends on the value set just
 * before it. Listeners on the year and month wheels redo the month and day ranges after every
 * change; the day wheel has none, since no range depends on it. onConfirm reads the three values
 * as they stand.
 */
package lpm.kz.kopilka.datetimepicker.popwindow;

import android.content.Context;
import android.widget.NumberPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Year, month and day wheels. Years run from minYear to maxYear, and the wheels never offer a day
 * outside minDate..maxDate. Confirm reports the date with a 1-based month and "yyyy-MM-dd".
 */
public class DatePickerPopWin extends PickerPopWin {

    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    private final OnDatePickedListener listener;
    /**
     * Both may be null, and then only the builder's year bounds apply on that side.
     */
    private final Calendar minDate;
    private final Calendar maxDate;
    private final NumberPicker yearWheel;
    private final NumberPicker monthWheel;
    private final NumberPicker dayWheel;

    /**
     * Parses "yyyy-MM-dd" to milliseconds at local midnight; -1 if it does not parse.
     */
    public static long getLongFromyyyyMMdd(String date) {
        // A new formatter is made on each call with the device's default locale.
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private DatePickerPopWin(Builder builder) {
        // The date picker shows an empty title in the bar.
        super(builder, "");
        listener = builder.listener;
        minDate = builder.minDate;
        maxDate = builder.maxDate;

        // The wheels are added left to right, and the middle one is always the month.
        // showDayMonthYear only decides which outer wheel holds the year.
        NumberPicker first = addWheel();
        monthWheel = addWheel();
        NumberPicker last = addWheel();
        yearWheel = builder.showDayMonthYear ? last : first;
        dayWheel = builder.showDayMonthYear ? first : last;

        // The year range is the overlap of the builder's bounds and the date bounds. For example,
        // minYear 1900 with a minDate in 1950 starts the wheel at 1950.
        int minYear = minDate != null ? Math.max(builder.minYear, minDate.get(Calendar.YEAR)) : builder.minYear;
        int maxYear = maxDate != null ? Math.min(builder.maxYear, maxDate.get(Calendar.YEAR)) : builder.maxYear;
        setRange(yearWheel, minYear, maxYear);
        // This order is required: updateRanges reads the year wheel to build the month range, and
        // the second call reads the month wheel to build the day range. Setting the day before the
        // month would clamp it against the wrong month's length.
        setClamped(yearWheel, builder.dateChose.get(Calendar.YEAR));
        updateRanges();
        setClamped(monthWheel, builder.dateChose.get(Calendar.MONTH) + 1);
        updateRanges();
        setClamped(dayWheel, builder.dateChose.get(Calendar.DAY_OF_MONTH));

        NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateRanges();
            }
        };
        yearWheel.setOnValueChangedListener(onChange);
        monthWheel.setOnValueChangedListener(onChange);
    }

    /**
     * Fits the month wheel to the chosen year and the day wheel to the chosen month, within
     * minDate and maxDate.
     */
    private void updateRanges() {
        // The month range narrows only in minDate's or maxDate's year, and the day range only in
        // the boundary month of that year. Every other year shows 1..12 with full month lengths.
        int year = yearWheel.getValue();
        boolean minYear = minDate != null && year == minDate.get(Calendar.YEAR);
        boolean maxYear = maxDate != null && year == maxDate.get(Calendar.YEAR);
        setRange(monthWheel, minYear ? minDate.get(Calendar.MONTH) + 1 : 1, maxYear ? maxDate.get(Calendar.MONTH) + 1 : 12);

        int month = monthWheel.getValue();
        // The calendar is cleared and set to day 1 so that getActualMaximum gives the month's
        // length without rolling into the next month. For example, month 2 gives 29 in a leap year
        // and 28 otherwise.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        boolean minMonth = minYear && month == minDate.get(Calendar.MONTH) + 1;
        boolean maxMonth = maxYear && month == maxDate.get(Calendar.MONTH) + 1;
        setRange(dayWheel, minMonth ? minDate.get(Calendar.DAY_OF_MONTH) : 1,
                maxMonth ? maxDate.get(Calendar.DAY_OF_MONTH) : calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * The wheel keeps its value where the new range allows, otherwise the nearest end.
     */
    private static void setRange(NumberPicker wheel, int min, int max) {
        // The order of the two calls keeps min <= max at every step.
        if (min > wheel.getMaxValue()) {
            // For example, with an old range 1..5 and a new range 10..31, 10 > 5, so the max
            // becomes 31 first, and only then the min becomes 10.
            wheel.setMaxValue(max);
            wheel.setMinValue(min);
        } else {
            wheel.setMinValue(min);
            wheel.setMaxValue(max);
        }
    }

    /**
     * NumberPicker would wrap an out-of-range value round; this clamps it instead.
     */
    private static void setClamped(NumberPicker wheel, int value) {
        // For example, with a range of 1..28, a value of 31 becomes 28 and a value of 0 becomes 1.
        wheel.setValue(Math.max(wheel.getMinValue(), Math.min(wheel.getMaxValue(), value)));
    }

    @Override
    void onConfirm() {
        int year = yearWheel.getValue();
        int month = monthWheel.getValue();
        int day = dayWheel.getValue();
        // Locale.US keeps ASCII digits whatever the device locale is; %02d pads, so month 3 and
        // day 9 appear as "03" and "09".
        listener.onDatePickCompleted(year, month, day, String.format(Locale.US, "%d-%02d-%02d", year, month, day));
    }

    /**
     * Defaults are year-month-day order, years 1900..2100, no date bounds, and a starting date
     * taken from the clock when the Builder is created.
     */
    public static class Builder extends PickerPopWin.Builder<Builder> {
        private final OnDatePickedListener listener;
        private boolean showDayMonthYear = false;
        private int minYear = 1900;
        private int maxYear = 2100;
        private Calendar minDate;
        private Calendar maxDate;
        private Calendar dateChose = Calendar.getInstance();

        public Builder(Context context, OnDatePickedListener listener) {
            super(context);
            this.listener = listener;
        }

        /**
         * True orders the wheels day, month, year; false year, month, day.
         */
        public Builder showDayMonthYear(boolean showDayMonthYear) {
            this.showDayMonthYear = showDayMonthYear;
            return this;
        }

        public Builder minYear(int minYear) {
            this.minYear = minYear;
            return this;
        }

        public Builder maxYear(int maxYear) {
            this.maxYear = maxYear;
            return this;
        }

        public Builder minDate(Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder maxDate(Calendar maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        /**
         * This only sets where the wheels start; values outside the allowed ranges are clamped to
         * the nearest end.
         */
        public Builder dateChose(Calendar dateChose) {
            this.dateChose = dateChose;
            return this;
        }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(this);
        }
    }
}
