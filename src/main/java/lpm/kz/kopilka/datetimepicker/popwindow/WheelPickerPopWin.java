/*
 * A single-wheel PickerPopWin whose wheel values are list indexes, displayed as the list's
 * strings. The Builder's center text becomes the popup title. onConfirm maps the chosen index back
 * to its string.
 */
package lpm.kz.kopilka.datetimepicker.popwindow;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * One wheel over a list of strings; confirm reports the chosen row's text.
 */
public class WheelPickerPopWin extends PickerPopWin {

    public interface OnWheelPickedListener {
        void onWheelPickCompleted(String value);
    }

    private final OnWheelPickedListener listener;
    private final ArrayList<String> list;
    private final NumberPicker wheel;

    private WheelPickerPopWin(Builder builder) {
        super(builder, builder.textCenter);
        listener = builder.listener;
        list = builder.wheelList;
        wheel = addWheel();
        wheel.setMinValue(0);
        // The values run over indexes; for example, three items give 0..2.
        wheel.setMaxValue(list.size() - 1);
        // The displayed array is made from the same list, so its length matches the range size.
        wheel.setDisplayedValues(list.toArray(new String[0]));
        // itemChose is an index into the list, and unlike DatePickerPopWin it is not clamped here.
        wheel.setValue(builder.itemChose);
    }

    @Override
    void onConfirm() {
        // The list is the very object passed to the Builder, so the index is looked up in whatever
        // that list holds at confirm time.
        listener.onWheelPickCompleted(list.get(wheel.getValue()));
    }

    public static class Builder extends PickerPopWin.Builder<Builder> {
        private final OnWheelPickedListener listener;
        private String textCenter = "";
        private ArrayList<String> wheelList = new ArrayList<>();
        private int itemChose = 0;

        public Builder(Context context, OnWheelPickedListener listener) {
            super(context);
            this.listener = listener;
        }

        public Builder textCenterTextView(String textCenter) {
            this.textCenter = textCenter;
            return this;
        }

        /**
         * Must not be empty.
         */
        public Builder wheelList(ArrayList<String> wheelList) {
            this.wheelList = wheelList;
            return this;
        }

        public Builder itemChose(int itemChose) {
            this.itemChose = itemChose;
            return this;
        }

        public WheelPickerPopWin build() {
            return new WheelPickerPopWin(this);
        }
    }
}
