package lpm.kz.kopilka.datetimepicker.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import lpm.kz.kopilka.R;

/**
 * Popup at the bottom of the screen: a cancel / title / confirm bar above a row of wheels.
 * Confirm calls onConfirm and closes; cancel, Back or a tap outside only close.
 */
abstract class PickerPopWin extends PopupWindow {

    private final Context context;
    private final int wheelTextSize;
    private final LinearLayout wheels;

    PickerPopWin(Context context, String title, String textCancel, String textConfirm, int btnTextSize,
                 int wheelTextSize, int colorCancel, int colorConfirm) {
        super(context);
        this.context = context;
        this.wheelTextSize = wheelTextSize;

        View view = LayoutInflater.from(context).inflate(R.layout.popwin_picker, null);
        wheels = (LinearLayout) view.findViewById(R.id.popwin_wheels);
        ((TextView) view.findViewById(R.id.popwin_title)).setText(title);

        TextView cancel = (TextView) view.findViewById(R.id.popwin_cancel);
        cancel.setText(textCancel);
        cancel.setTextColor(colorCancel);
        cancel.setTextSize(btnTextSize);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView confirm = (TextView) view.findViewById(R.id.popwin_confirm);
        confirm.setText(textConfirm);
        confirm.setTextColor(colorConfirm);
        confirm.setTextSize(btnTextSize);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
                dismiss();
            }
        });

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Adds a wheel to the right of the existing ones; all wheels share the row equally.
     */
    NumberPicker addWheel() {
        NumberPicker wheel = new NumberPicker(context);
        // Keeps the keyboard from opening on the wheel's text field.
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, wheelTextSize,
                    context.getResources().getDisplayMetrics()));
        }
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    abstract void onConfirm();

    public void showPopWin(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
