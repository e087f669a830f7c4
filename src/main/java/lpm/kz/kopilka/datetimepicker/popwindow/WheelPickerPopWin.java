package lpm.kz.kopilka.datetimepicker.popwindow;

import android.content.Context;
import android.graphics.Color;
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
        super(builder.context, builder.textCenter, builder.textCancel, builder.textConfirm, builder.btnTextSize,
                builder.viewTextSize, builder.colorCancel, builder.colorConfirm);
        listener = builder.listener;
        list = builder.wheelList;
        wheel = addWheel();
        wheel.setMinValue(0);
        wheel.setMaxValue(list.size() - 1);
        wheel.setDisplayedValues(list.toArray(new String[0]));
        wheel.setValue(builder.itemChose);
    }

    @Override
    void onConfirm() {
        listener.onWheelPickCompleted(list.get(wheel.getValue()));
    }

    public static class Builder {
        private final Context context;
        private final OnWheelPickedListener listener;
        private String textCenter = "";
        private String textCancel;
        private String textConfirm;
        private int btnTextSize = 16;
        private int viewTextSize = 20;
        private int colorCancel = Color.GRAY;
        private int colorConfirm = Color.BLACK;
        private ArrayList<String> wheelList = new ArrayList<>();
        private int itemChose = 0;

        public Builder(Context context, OnWheelPickedListener listener) {
            this.context = context;
            this.listener = listener;
            textCancel = context.getString(android.R.string.cancel);
            textConfirm = context.getString(android.R.string.ok);
        }

        public Builder textCenterTextView(String textCenter) {
            this.textCenter = textCenter;
            return this;
        }

        public Builder textCancel(String textCancel) {
            this.textCancel = textCancel;
            return this;
        }

        public Builder textConfirm(String textConfirm) {
            this.textConfirm = textConfirm;
            return this;
        }

        public Builder btnTextSize(int btnTextSize) {
            this.btnTextSize = btnTextSize;
            return this;
        }

        public Builder viewTextSize(int viewTextSize) {
            this.viewTextSize = viewTextSize;
            return this;
        }

        public Builder colorCancel(int colorCancel) {
            this.colorCancel = colorCancel;
            return this;
        }

        public Builder colorConfirm(int colorConfirm) {
            this.colorConfirm = colorConfirm;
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
