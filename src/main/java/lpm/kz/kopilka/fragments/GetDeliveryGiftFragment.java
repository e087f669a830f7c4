/*
 * Builds the order form for delivering gift items. The form reads title, image, quantity limits,
 * dates and possession ids from the fragment arguments and checks the quantity, address and
 * delivery date. It then posts them through the getDeliveryGift request, which swaps in
 * PurchasesAndGiftsFragment on a zero result code. The inflated view is cached in a field, so
 * inflation, lookups and most listeners run only on the first onCreateView; later calls reuse
 * them. The delivery date field keeps two forms of the chosen day: readable text for the user and
 * a yyyy-MM-dd tag for the request. Only the date picker writes the tag.
 */
package lpm.kz.kopilka.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.CitiesSpinnerAdapter;
import lpm.kz.kopilka.adapters.GiftsListViewAdapter;
import lpm.kz.kopilka.datetimepicker.popwindow.DatePickerPopWin;
import lpm.kz.kopilka.objects.City;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;

/**
 * Reads these arguments: count and minQuantity as ints, posessionId as a string list, and
 * minDeliveryDate, exp, act, deliveryDays, title and image as strings. A missing string that gets
 * parsed (minDeliveryDate, deliveryDays) throws from the click handlers.
 */
public class GetDeliveryGiftFragment extends KFragment {

    /**
     * Non-null after the first onCreateView. From then on the whole setup block is skipped and
     * this same view is returned, together with every field below it.
     */
    private View view;
    private DB db;
    /**
     * For deliveryDateEditText, a null tag means no delivery date has been picked yet. The send
     * button checks the tag, not the text.
     */
    private EditText deliveryDateEditText, editTextCount, addressField, commentField;
    private CardView cardView;
    private TextView textViewTitle, textViewExpDate;
    private ImageView imageView;
    private Button buttonSend;

    /**
     * Runs with the input map built in the send handler. Both callbacks hide the progress dialog
     * and re-enable buttonSend, so every outcome leaves the form ready to send again.
     */
    AbstractRequest getDeliveryGift = new AbstractRequest("/j/LS/site/posessions/cli_PosessionRedeemNotification") {

        @Override
        public void onError(Exception ex) {
            // The work is posted to the UI thread because it touches the dialog, the button and a
            // toast.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utilities.hideProgressDialog(getContext());
                    buttonSend.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
                }
            });

        }

        @Override
        public void onResponse(Document doc) {
            Utilities.hideProgressDialog(getContext());
            buttonSend.setEnabled(true);

            // result must be an integer string, or parseInt throws. Zero means success; any other
            // code is an error.
            int code = Integer.parseInt(doc.getDocumentElement().getAttribute("result"));
            String error = doc.getDocumentElement().getAttribute("resultDescr");

            if (code == 0) {
                Toast.makeText(getActivity(), "Заказ оформлен!", Toast.LENGTH_LONG).show();
                Fragment fragment = new PurchasesAndGiftsFragment();
                Bundle args = new Bundle();
                // The new fragment receives selectedTab 1 through its arguments.
                args.putInt("selectedTab", 1);
                fragment.setArguments(args);
                // commitAllowingStateLoss lets the swap happen even after the activity has saved
                // its state; in that case the change may be lost if that state is restored.
                getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commitAllowingStateLoss();
            } else {
                // A code found in Errors.BACKEND_ERRORS_DESCRIPTOR replaces the server's
                // resultDescr text. For any other code, resultDescr is shown as it came.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(code)) {
                    error = Errors.BACKEND_ERRORS_DESCRIPTOR.get(code);
                }

                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Runs on every call, including reuse of the cached view. onDestroy clears
        // isMinorPageOpened again.
        MainActivity.textViewTitle.setText("Оформить заказ");
        MainActivity.isMinorPageOpened = true;

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_get_delivery_gift, container, false);

            db = DB.getInstance(getActivity());

            // The screen view is reported only when the view is first built, not on reuse.
            MainActivity.mTracker.setScreenName("GetDeliveryGift");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            deliveryDateEditText = (EditText) view.findViewById(R.id.deliveryDateTextView);
            cardView = (CardView) view.findViewById(R.id.giftCard);
            textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            textViewExpDate = (TextView) view.findViewById(R.id.textViewExpDate);
            editTextCount = (EditText) view.findViewById(R.id.editTextCount);
            addressField = (EditText) view.findViewById(R.id.editTextAddress);
            commentField = (EditText) view.findViewById(R.id.editTextComment);
            buttonSend = (Button) view.findViewById(R.id.buttonSend);

            buttonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // isEmpty is checked first so parseInt never sees an empty string. The count
                    // watcher keeps the text empty or numeric, so the parse cannot hit letters.
                    if (editTextCount.getText().toString().isEmpty()
                            || Integer.parseInt(editTextCount.getText().toString()) < 1
                            || Integer.parseInt(editTextCount.getText().toString()) > getArguments().getInt("count")) {
                        // The checks run in order: count, then address, then date. Only the first
                        // failing field is shaken and gets a toast, so the user fixes one problem
                        // per tap.
                        YoYo.with(Techniques.Shake)
                                .duration(800)
                                .delay(200)
                                .playOn(editTextCount);
                        Toast.makeText(getActivity(), "Введено неверное количество", Toast.LENGTH_LONG).show();
                    } else {
                        // An address shorter than 4 characters is rejected, whether it was typed
                        // or chosen from the list.
                        if (addressField.getText().length() < 4) {
                            YoYo.with(Techniques.Shake)
                                    .duration(800)
                                    .delay(200)
                                    .playOn(addressField);

                            Toast.makeText(getActivity(), getResources().getString(R.string.wrong_address_format), Toast.LENGTH_LONG).show();
                        } else if (deliveryDateEditText.getTag() == null) {
                            YoYo.with(Techniques.Shake)
                                    .duration(800)
                                    .delay(200)
                                    .playOn(deliveryDateEditText);
                            Toast.makeText(getActivity(), "Укажите дату доставки", Toast.LENGTH_LONG).show();
                        } else {

                            // The button stays disabled until onResponse or onError re-enables it,
                            // which blocks a double submission while the request is pending.
                            Utilities.showProgressDialog(getContext(), "Оформление доставки...");
                            buttonSend.setEnabled(false);

                            HashMap<String, Object> input = new HashMap<>();
                            // The session id is the stored "cookie" preference, with an empty
                            // string as the default.
                            input.put("sessionId", Preferences.getString("cookie", "", getActivity()));
                            // Sends the first N possession ids, where N is the chosen quantity.
                            // The list must hold at least N entries. The checks above only bound N
                            // by the "count" argument, not by the list size.
                            input.put("posessionId",
                                    getArguments().getStringArrayList("posessionId").subList(0, Integer.parseInt(editTextCount.getText().toString())));
                            // quantity is sent as the raw text. It matches the size of the
                            // posessionId sublist because both come from the same parse.
                            input.put("quantity", editTextCount.getText().toString());
                            input.put("recipientAddress", addressField.getText().toString());
                            input.put("recipientComment", commentField.getText().toString());
                            // The tag holds the yyyy-MM-dd string from getServerDate, written only
                            // by the date picker. The time is fixed at midnight.
                            input.put("deliveryDate", deliveryDateEditText.getTag().toString() + " 00:00:00");

                            // The third argument to execute is passed as null.
                            getDeliveryGift.execute(getActivity(), input, null);

                        }
                    }
                }
            });

            // A 10dp corner radius converted to pixels, e.g. 20px at a density of 2.0.
            cardView.setRadius(10f * getContext().getResources().getDisplayMetrics().density);

            // exp and act arrive as yyyy.MM.dd. minDeliveryDate uses dashes and is split by hand
            // in the date field's click handler.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");


            // Works out the allowed delivery window each time the field is tapped, then opens the
            // date picker limited to that window.
            deliveryDateEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Captured once per tap. The bounds, the initial choice and the picked date
                    // are all built from this instant.
                    final Calendar now = Calendar.getInstance();

                    // Both bounds are cloned from now, so they keep the current time of day. Only
                    // the date fields change below. selectedDate is cloned the same way, so the
                    // picker's comparisons with both bounds compare calendar days alone.
                    final Calendar minDate = (Calendar) now.clone();
                    final Calendar maxDate = (Calendar) now.clone();


                    String minDeliveryDate = getArguments().getString("minDeliveryDate");// format yyyy-MM-dd
                    String res[] = minDeliveryDate.split("-");
                    // Calendar months are zero-based, so a month part of 03 becomes index 2. The
                    // year, month and day replace only the date fields of the cloned now.
                    minDate.set(Integer.parseInt(res[0]), Integer.parseInt(res[1]) - 1, Integer.parseInt(res[2]));

                    // The picker starts on the earliest allowed day unless a day was picked
                    // before.
                    Calendar chosenDate = (Calendar) minDate.clone();


                    // The upper bound is the smaller of two limits: deliveryDays - 1 days from
                    // now, or the days left until seven days after exp.
                    Date e = null;
                    try {
                        e = sdf.parse(getArguments().getString("exp"));
                        Calendar expPlus7 = (Calendar) now.clone();
                        expPlus7.setTime(e);
                        expPlus7.add(Calendar.DATE, 7);

                        // Example: exp is at midnight three days ahead and now is noon. expPlus7
                        // is then 9.5 days away, convert truncates that to 9, and +1 gives 10.
                        // With deliveryDays "10" the bound is min(9, 10) = 9 days from now.
                        long diff = expPlus7.getTime().getTime() - now.getTime().getTime();
                        int days;
                        days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + 1;

                        // The conditional picks the minimum. If exp lies far enough in the past,
                        // days turns negative and maxDate ends up before now.
                        maxDate.add(Calendar.DAY_OF_MONTH, (Integer.parseInt(getArguments().getString("deliveryDays")) - 1) <= days ? Integer.parseInt(getArguments().getString("deliveryDays")) - 1 : days);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Reached when exp is missing or does not parse; only the deliveryDays
                        // limit applies then.
                        maxDate.add(Calendar.DAY_OF_MONTH, (Integer.parseInt(getArguments().getString("deliveryDays")) - 1));

                    }


                    if (deliveryDateEditText.getTag() != null) {
                        // DatePickerPopWin.getLongFromyyyyMMdd turns the stored tag into millis,
                        // so the picker reopens on the last chosen day.
                        chosenDate.setTimeInMillis(DatePickerPopWin.getLongFromyyyyMMdd(String.valueOf(deliveryDateEditText.getTag())));
                    }

                    DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(getContext(), new DatePickerPopWin.OnDatePickedListener() {
                        @Override
                        public void onDatePickCompleted(int year, int month, int day, String dateDesc) {

                            Calendar selectedDate = (Calendar) now.clone();
                            // The picker reports month as 1 to 12, while Calendar expects 0 to 11.
                            selectedDate.set(year, month - 1, day);

                            // A day before minDate gets the past-date toast. A day after maxDate
                            // gets the range toast, which quotes deliveryDays even when exp has
                            // shortened the window.
                            if (selectedDate.compareTo(minDate) >= 0) {
                                if (selectedDate.compareTo(maxDate) <= 0) {
                                    // Display text and tag are always written together here, so
                                    // the tag the send button checks always matches what the user
                                    // sees.
                                    deliveryDateEditText.setText(getUserDate(selectedDate));
                                    deliveryDateEditText.setTag(getServerDate(selectedDate));
                                } else {
                                    Toast.makeText(getContext(), "Доставку можно оформить на " + getArguments().getString("deliveryDays") + " дней вперед", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getContext(), "Невозможно вернуться в прошлое...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                            .textConfirm("Готово")
                            .textCancel("Отмена")
                            .btnTextSize(16) // button text size
                            .viewTextSize(20) // pick view text size
                            .showDayMonthYear(true)
                            .colorCancel(Color.parseColor("#999999")) //color of cancel button
                            .colorConfirm(Color.parseColor("#6a296d"))//color of confirm button
                            .minYear(minDate.get(Calendar.YEAR)) //min year in loop
                            .maxYear(minDate.get(Calendar.YEAR) + 2) // max year in loop
                            .minDate(minDate)
                            .maxDate(maxDate)
                            .dateChose(chosenDate) // date chose when init popwindow
                            .build();

                    pickerPopWin.showPopWin(getActivity());

                }
            });


            // Shows the title with the full available count, e.g. "Name (5 шт.)".
            textViewTitle.setText(getArguments().getString("title") + " (" + getArguments().getInt("count") + " шт.)");
            Utilities.displayImage(getActivity(), getArguments().getString("image"), imageView);


            editTextCount.setHint("Количество (доступно " + getArguments().getInt("count") + " шт.)");
            editTextCount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        int curr = Integer.parseInt(s.toString());

                        if (curr > getArguments().getInt("count")) {
                            s.clear();
                            s.append(String.valueOf(getArguments().getInt("count")));
                        } else if (curr < 1) {
                            s.clear();
                        }
                    } catch (Exception ex) {
                        s.clear();
                    }


                }
            });

            // today keeps the current time of day. It is used raw in the act comparison below, so
            // an act date equal to today (midnight) counts as already started.
            Date today = Calendar.getInstance().getTime();
            String reportDate = sdf.format(today);

            try {
                Date exp = sdf.parse(getArguments().getString("exp"));
                // Compared with today's midnight, so the gift is valid through its exp day.
                if (exp.compareTo(sdf.parse(reportDate)) < 0) {
                    // The label is built through GiftsListViewAdapter.convertDate from the raw exp
                    // string.
                    textViewExpDate.setText("Срок истек " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                } else {

                    try {

                        Date act = sdf.parse(getArguments().getString("act"));

                        if (act.compareTo(today) <= 0) {
                            textViewExpDate.setText("Доступно до " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                        } else {
                            textViewExpDate.setText("Доступно с " + GiftsListViewAdapter.convertDate(getArguments().getString("act")) + " по " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                        }
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                        // If act does not parse, the label falls back to the full from–to form. It
                        // passes the raw act string to convertDate.
                        textViewExpDate.setText("Доступно с " + GiftsListViewAdapter.convertDate(getArguments().getString("act")) + " по " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                    }


                }
            } catch (ParseException e) {
                e.printStackTrace();
                // Reached when exp, or the reformatted today, fails to parse; the same from–to
                // label is used.
                textViewExpDate.setText("Доступно с " + GiftsListViewAdapter.convertDate(getArguments().getString("act")) + " по " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
            }


            // Opens a number picker dialog as an alternative to typing the count.
            editTextCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    float scale = getResources().getDisplayMetrics().density;

                    final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle("Укажите количество");
                    LinearLayout container = new LinearLayout(getActivity());
                    container.setGravity(Gravity.CENTER);
                    container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

                    // The inner NumberPicker subclass below, created with null attributes.
                    final NumberPicker picker = new NumberPicker(getContext(), null);
                    // 56dp wide and 192dp tall, converted to pixels with the same density factor.
                    picker.setLayoutParams(new ViewGroup.LayoutParams((int) (56.0f * scale), (int) (192.0f * scale)));
                    // The range runs from "minQuantity" to "count". Applying the picked value goes
                    // through the watcher, which empties the field if the value is below 1.
                    picker.setMinValue(getArguments().getInt("minQuantity"));
                    picker.setMaxValue(getArguments().getInt("count"));
                    container.addView(picker);
                    alert.setView(container);
                    alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // setText goes through the count watcher, so the picked value is
                            // clamped or cleared like typed input.
                            editTextCount.setText(String.valueOf(picker.getValue()));

                            dialog.cancel();
                        }
                    });
                    alert.show();
                }
            });


            // Offers stored addresses plus a new-address entry; choosing one fills the address
            // field.
            addressField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle("Выберите адрес");
                    final List<String> addresses = new ArrayList<String>();

                    // Index 0 is the new-address entry and is preselected. Selection is matched by
                    // string in the dialog's click handler. A saved address with exactly this text
                    // would also open the new-address form.
                    addresses.add("Новый адрес");

                    // Each entry returned by db.getAllAddresses() follows the fixed first item in
                    // list order.
                    for (String address : db.getAllAddresses()) {
                        addresses.add(address);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, addresses);

                    // Each tap on a row acts at once; the dialog has no confirm button.
                    alertDialogBuilder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {


                            switch (addresses.get(which)) {
                                case "Новый адрес":

                                    // The chooser is closed before the new-address form opens, so
                                    // the two dialogs never stack.
                                    dialog.cancel();
                                    View promptView = getLayoutInflater().inflate(R.layout.fragment_add_address, null);


                                    final Spinner spinnerCity = (Spinner) promptView.findViewById(R.id.spinnerCity);
                                    final EditText fieldStreet = (EditText) promptView.findViewById(R.id.editTextStreet);
                                    final EditText fieldBuilding = (EditText) promptView.findViewById(R.id.editTextBuilding);
                                    final EditText fieldApartment = (EditText) promptView.findViewById(R.id.editTextApartment);

                                    // The city spinner is filled with City objects from
                                    // db.getAllCities(); its selected item is cast back to City
                                    // when saving.
                                    spinnerCity.setAdapter(new CitiesSpinnerAdapter(getActivity(), db.getAllCities()));

                                    new MaterialDialog.Builder(getActivity())
                                            .title("Новый адрес")
                                            .customView(promptView, false)
                                            .negativeText(R.string.dialog_negative)
                                            .positiveText(R.string.dialog_confirm)
                                            .autoDismiss(false)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                    // Street needs at least 2 characters, and building
                                                    // and apartment must be non-empty. Only the first
                                                    // failing field is shaken, and no toast is shown.
                                                    if (fieldStreet.getText().toString().length() < 2) {
                                                        YoYo.with(Techniques.Shake)
                                                                .duration(800)
                                                                .delay(200)
                                                                .playOn(fieldStreet);
                                                    } else if (fieldBuilding.getText().toString().isEmpty()) {
                                                        YoYo.with(Techniques.Shake)
                                                                .duration(800)
                                                                .delay(200)
                                                                .playOn(fieldBuilding);
                                                    } else if (fieldApartment.getText().toString().isEmpty()) {
                                                        YoYo.with(Techniques.Shake)
                                                                .duration(800)
                                                                .delay(200)
                                                                .playOn(fieldApartment);
                                                    } else {

                                                        // Produces the form "City, Street Building, кв.
                                                        // Apartment", where City is the Russian name of the
                                                        // spinner's selected City.
                                                        String address = ((City) spinnerCity.getSelectedItem()).getRussianName() + ", " + fieldStreet.getText().toString() + " " + fieldBuilding.getText().toString() + ", кв. " + fieldApartment.getText().toString();

                                                        Log.e("ADDRESS", address);

                                                        // The new address is passed to db.addAddress and
                                                        // also written straight into the form's address
                                                        // field.
                                                        db.addAddress(address);
                                                        addressField.setText(address);

                                                        dialog.dismiss();
                                                    }

                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    dialog.dismiss();

                                                }
                                            }).show();


                                    break;
                                default:
                                    // A stored address is copied into the field as is, with no
                                    // format check; the send button's length check still applies.
                                    addressField.setText(addresses.get(which));
                                    dialog.cancel();
                                    break;
                            }

                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });

        }

        // These two listeners sit outside the setup block, so they are set again on every
        // onCreateView. Tapping either card hides the soft keyboard.
        view.findViewById(R.id.deliveryCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.hideKeyBoard(getActivity());
            }
        });

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.hideKeyBoard(getActivity());
            }
        });

        return view;
    }

    /**
     * Calendar.MONTH (0 to 11) indexes the array directly. Day 5 with MONTH 2 gives "5 Март"
     * followed by the year, with no zero padding.
     */
    private String getUserDate(Calendar c) {
        String months[] = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
        return c.get(Calendar.DAY_OF_MONTH) + " " + months[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
    }

    /**
     * Builds the yyyy-MM-dd tag. Month and day are zero-padded, so month 3 and day 7 give
     * "-03-07"; the year is written as is.
     */
    private String getServerDate(Calendar c) {
        String res = c.get(Calendar.YEAR) + "-";

        int month = c.get(Calendar.MONTH) + 1;
        if (month < 10)
            res = res + "0" + month + "-";
        else res = res + String.valueOf(month) + "-";

        int day = c.get(Calendar.DAY_OF_MONTH);

        if (day < 10)
            res = res + "0" + day;
        else res = res + String.valueOf(day);

        return res;
    }


    @Override
    public void onResume() {
        // Hides the keyboard each time the fragment comes back to the foreground.
        Utilities.hideKeyBoard(getActivity());
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clears the flag that onCreateView sets, then hides the keyboard.
        MainActivity.isMinorPageOpened = false;
        Utilities.hideKeyBoard(getActivity());
        super.onDestroy();
    }

    /**
     * Styles the picker's inner EditText wherever the framework adds it. All three addView
     * overloads route through updateView, so every EditText child gets 22sp dark grey text.
     */
    public class NumberPicker extends android.widget.NumberPicker {

        public NumberPicker(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void addView(View child) {
            super.addView(child);
            updateView(child);
        }

        @Override
        public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
            super.addView(child, index, params);
            updateView(child);
        }

        @Override
        public void addView(View child, android.view.ViewGroup.LayoutParams params) {
            super.addView(child, params);
            updateView(child);
        }

        private void updateView(View view) {
            // Only EditText children change; the other child views keep their default look.
            if (view instanceof EditText) {
                ((EditText) view).setTextSize(22);
                ((EditText) view).setTextColor(Color.parseColor("#333333"));
            }
        }
    }
}
