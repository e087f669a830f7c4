/*
 * Base for the pickers. The constructor inflates the popup layout, applies the Builder's texts,
 * colours and sizes to the cancel and confirm buttons, and wires both buttons. A subclass then
 * calls addWheel from its own constructor and implements onConfirm to read its wheels. Builder is
 * self-typed, so the shared setters return the subclass's Builder and chained calls can go on to
 * its own setters.
 */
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
    /**
     * The value is in sp and is applied only on API 29 and above.
     */
    private final int wheelTextSize;
    private final LinearLayout wheels;

    PickerPopWin(Builder<?> builder, String title) {
        super(builder.context);
        this.context = builder.context;
        this.wheelTextSize = builder.viewTextSize;
        String textCancel = builder.textCancel;
        String textConfirm = builder.textConfirm;
        int btnTextSize = builder.btnTextSize;
        int colorCancel = builder.colorCancel;
        int colorConfirm = builder.colorConfirm;

        // The layout is inflated with a null parent because a popup has none; the root's XML
        // layout params are therefore ignored, and the size comes from setWidth and setHeight
        // below.
        View view = LayoutInflater.from(context).inflate(R.layout.popwin_picker, null);
        wheels = (LinearLayout) view.findViewById(R.id.popwin_wheels);
        ((TextView) view.findViewById(R.id.popwin_title)).setText(title);

        TextView cancel = (TextView) view.findViewById(R.id.popwin_cancel);
        cancel.setText(textCancel);
        cancel.setTextColor(colorCancel);
        // TextView.setTextSize(float) reads the number as sp, so the default 16 means 16sp.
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
                // onConfirm runs before dismiss, so a subclass reads its wheels while the popup is
                // still showing.
                onConfirm();
                dismiss();
            }
        });

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the Back key close the popup. A background drawable is set because older
        // platform versions need one before outside touches and Back dismiss a PopupWindow; it is
        // transparent so the layout's own background shows.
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
        // NumberPicker.setTextSize exists only from API 29, so wheels on older devices keep the
        // default text size. The sp value is converted to pixels because that method takes pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, wheelTextSize,
                    context.getResources().getDisplayMetrics()));
        }
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    abstract void onConfirm();

    public void showPopWin(Activity activity) {
        // Gravity.BOTTOM with zero offsets places the popup at the bottom of the screen. The decor
        // view supplies the window token, so the activity's window must already be attached.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * The settings both pickers share; each picker's Builder adds its own.
     */
    @SuppressWarnings("unchecked")
    static class Builder<B extends Builder<B>> {
        /**
         * The defaults are 16sp buttons, 20sp wheels, a gray cancel button and a black confirm
         * button.
         */
        final Context context;
        String textCancel;
        String textConfirm;
        int btnTextSize = 16;
        int viewTextSize = 20;
        int colorCancel = Color.GRAY;
        int colorConfirm = Color.BLACK;

        Builder(Context context) {
            this.context = context;
            // The labels come from the platform's cancel and ok strings, so they follow the device
            // language until they are overridden.
            textCancel = context.getString(android.R.string.cancel);
            textConfirm = context.getString(android.R.string.ok);
        }

        public B textCancel(String textCancel) {
            this.textCancel = textCancel;
            // The unchecked cast holds because each subclass declares itself as B, as
            // DatePickerPopWin.Builder and WheelPickerPopWin.Builder do.
            return (B) this;
        }

        public B textConfirm(String textConfirm) {
            this.textConfirm = textConfirm;
            return (B) this;
        }

        public B btnTextSize(int btnTextSize) {
            this.btnTextSize = btnTextSize;
            return (B) this;
        }

        public B viewTextSize(int viewTextSize) {
            this.viewTextSize = viewTextSize;
            return (B) this;
        }

        public B colorCancel(int colorCancel) {
            this.colorCancel = colorCancel;
            return (B) this;
        }

        public B colorConfirm(int colorConfirm) {
            this.colorConfirm = colorConfirm;
            return (B) this;
        }
    }
}
