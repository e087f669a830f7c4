/*
 * Lets the user give a purchased gift to another person. The gift's title, image, available count,
 * activation and expiry dates, and its list of possession ids come from the fragment arguments.
 * The user enters a recipient name, a ten-digit local phone number, a quantity and a comment,
 * which are posted to the share-possession endpoint through sendGift. The recipient can be typed,
 * picked from contacts saved in the local DB, or picked from the device phone book after a runtime
 * permission check, and each pick is normalized and stored back to the DB. A successful send
 * replaces this screen with the purchases-and-gifts list on its second tab, while the shared
 * MainActivity flag isMinorPageOpened is set on creation and cleared in onDestroy.
 */
package lpm.kz.kopilka.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.GiftsListViewAdapter;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.DB;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;

public class GiveAGiftFragment extends KFragment {

    private TextView textViewTitle;
    private TextView textViewExpDate;
    private ImageView imageView;
    private EditText nameField;
    private EditText phoneField;
    private EditText editTextCount;
    private EditText commentField;
    private Button buttonSend;
    /**
     * Root view kept across onCreateView calls. Inflation, view lookups, the phone watcher, the
     * send handler and the gift details therefore run only the first time, while the contact and
     * count handlers below are attached again on every call.
     */
    private View view;
    private CardView cardView;
    private Button contactBtn;
    /**
     * Local store of recipient contacts, read for the picker dialog and written after each pick.
     */
    private DB db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title and flag are set on every call, even when the cached view is reused.
        MainActivity.textViewTitle.setText("Подарить подарок");
        MainActivity.isMinorPageOpened = true;

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_give_gift, container, false);

            db = DB.getInstance(getActivity());

            MainActivity.mTracker.setScreenName("GiveAGift");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            cardView = view.findViewById(R.id.giftCard);
            textViewTitle = view.findViewById(R.id.textViewTitle);
            imageView = view.findViewById(R.id.imageView);
            textViewExpDate = view.findViewById(R.id.textViewExpDate);
            nameField = view.findViewById(R.id.editTextName);
            phoneField = view.findViewById(R.id.editTextPhone);
            editTextCount = view.findViewById(R.id.editTextCount);
            commentField = view.findViewById(R.id.editTextComment);
            contactBtn = view.findViewById(R.id.contactBtn);

            // Turns pasted or typed numbers into the ten-digit local form the send check expects.
            // For example, "+7 701 234 5678" loses "+7" and its spaces to become "7012345678", and
            // "87012345678" loses its leading 8. The rewrite through setText runs this watcher
            // again on the new text.
            phoneField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    if (s.toString().contains("+7") || s.toString().startsWith("8") || s.toString().contains(" ") || s.toString().length() > 10) {
                        String result = s.toString().replace("+7", "").replace(" ", "").trim();
                        // A leading 8, or the country code 7 before a 7xx number, is dropped.
                        if (result.startsWith("8") || (result.length() > 10 && result.startsWith("77"))) {
                            result = result.substring(1);
                        }
                        // Anything still longer than ten digits is cut to the first ten, matching
                        // the exact length the send button requires.
                        if (result.length() > 10) result = result.substring(0, 10);
                        phoneField.setText(result);
                        // Puts the cursor at the end of the rewritten number so typing continues
                        // after it.
                        phoneField.setSelection(result.length());
                    }

                }
            });

            buttonSend = view.findViewById(R.id.buttonSend);
            buttonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks run in the order name, phone, quantity, so only the first failing
                    // field is shaken and reported.
                    if (nameField.getText().length() == 0) {
                        YoYo.with(Techniques.Shake)
                                .duration(800)
                                .delay(200)
                                .playOn(nameField);
                        Toast.makeText(getActivity(), getResources().getString(R.string.wrong_first_name_format), Toast.LENGTH_LONG).show();

                    } else if (phoneField.getText().length() != 10) {
                        YoYo.with(Techniques.Shake)
                                .duration(800)
                                .delay(200)
                                .playOn(phoneField);
                        Toast.makeText(getActivity(), getResources().getString(R.string.registration_wrong_phone_number), Toast.LENGTH_LONG).show();

                    } else if (editTextCount.getText().toString().isEmpty() || Integer.parseInt(editTextCount.getText().toString()) < 1 || Integer.parseInt(editTextCount.getText().toString()) > getArguments().getInt("count")) {
                        // Reached when the quantity is empty, below 1 or above the count argument,
                        // e.g. 4 when count is 3.
                        YoYo.with(Techniques.Shake)
                                .duration(800)
                                .delay(200)
                                .playOn(editTextCount);
                        Toast.makeText(getActivity(), "Введено неверное количество", Toast.LENGTH_LONG).show();

                    } else {
                        Utilities.showProgressDialog(getContext(), "Отправка подарка...");
                        // The button stays disabled until sendGift reports a response or an error,
                        // so a second tap cannot send the gift twice.
                        buttonSend.setEnabled(false);

                        HashMap<String, Object> data = new HashMap<>();
                        data.put("sessionId", Preferences.getString("cookie", "", getActivity()));
                        // Sends the first N ids of the posessionId argument, N being the quantity;
                        // e.g. quantity 2 with ids [a, b, c] sends [a, b]. The range check above
                        // keeps N within count, so the list needs at least count entries.
                        data.put("posessionId", getArguments().getStringArrayList("posessionId").subList(0, Integer.parseInt(editTextCount.getText().toString())));
                        data.put("recipientName", nameField.getText().toString());
                        // The country code is added back, so "7012345678" is sent as
                        // "77012345678".
                        data.put("recipientPhoneNum", "7" + phoneField.getText().toString());
                        data.put("quantity", editTextCount.getText().toString());
                        data.put("recipientComment", commentField.getText().toString());

                        sendGift.execute(getActivity(), data, null);
                    }

                }
            });

            // A 10dp corner radius converted to pixels; e.g. density 2.0 gives 20px.
            cardView.setRadius(10 * getContext().getResources().getDisplayMetrics().density);

            textViewTitle.setText(getArguments().getString("title") + " (" + getArguments().getInt("count") + " шт.)");
            Utilities.displayImage(getActivity(), getArguments().getString("image"), imageView);

            editTextCount.setHint("Количество" + " (" + "доступно " + getArguments().getInt("count") + " шт.)");

            //set up textViewExpDate
            Date currentDate = Calendar.getInstance().getTime();
            // Both argument dates are read in this pattern, and formatting then reparsing today
            // drops its time of day.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
            String strDate = dateFormat.format(currentDate);
            try {
                // Compared with today's midnight, so the gift is valid through its exp day.
                if (dateFormat.parse(getArguments().getString("exp")).compareTo(dateFormat.parse(strDate)) < 0) {
                    textViewExpDate.setText("Срок истек " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                } else {
                    try {
                        // Activation is compared with the current moment rather than midnight, so
                        // a gift whose activation day is today already counts as active and shows
                        // only its end date.
                        if (dateFormat.parse(getArguments().getString("act")).compareTo(currentDate) <= 0) {
                            textViewExpDate.setText("Доступно до " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                        } else {
                            textViewExpDate.setText("Доступно с " +
                                    GiftsListViewAdapter.convertDate(getArguments().getString("act")) +
                                    " по " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                        }
                    } catch (ParseException e) {
                        // An activation date that cannot be parsed falls back to showing the full
                        // from-to range.
                        e.printStackTrace();
                        textViewExpDate.setText("Доступно с " +
                                GiftsListViewAdapter.convertDate(getArguments().getString("act")) +
                                " по " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                    }
                }
            } catch (ParseException e) {
                // The same from-to fallback is used when the expiry date cannot be parsed.
                e.printStackTrace();
                textViewExpDate.setText("Доступно с " +
                        GiftsListViewAdapter.convertDate(getArguments().getString("act")) +
                        " по " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
            }
        }

        // Attached on each onCreateView call, replacing the listener set by the previous call.
        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get all contacts from DB and show
                ArrayList<LinkedHashMap<String, String>> contacts = db.getAllContacts();
                // With no saved contacts the phone book opens directly instead of a dialog holding
                // only the phone-book entry.
                if (!contacts.isEmpty()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                    b.setTitle("Выберите контакт");

                    final ArrayList<LinkedHashMap<String, String>> displayValues = new ArrayList<>();

                    // Pseudo-entry at index 0 that opens the phone book; the click listener tells
                    // it apart from real contacts by its name.
                    LinkedHashMap<String, String> btnValues = new LinkedHashMap<>();
                    btnValues.put("name", "Контакты");
                    btnValues.put("number", "Открыть телефонную книгу");
                    displayValues.add(btnValues);

                    displayValues.addAll(contacts);

                    b.setSingleChoiceItems(new ArrayAdapter<LinkedHashMap<String, String>>(
                                    getContext(),
                                    android.R.layout.simple_list_item_2,
                                    android.R.id.text1,
                                    displayValues) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);

                                    TextView text1 = view.findViewById(android.R.id.text1);
                                    TextView text2 = view.findViewById(android.R.id.text2);

                                    text1.setText(displayValues.get(position).get("name"));
                                    text2.setText(displayValues.get(position).get("number"));
                                    return view;
                                }
                            }, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Index i lines up with displayValues: the phone-book entry at
                                    // 0, saved contacts after it.
                                    String clickedBtn = displayValues.get(i).get("name");
                                    switch (clickedBtn) {
                                        case ("Контакты"):
                                            showContacts();
                                            dialogInterface.cancel();
                                            break;
                                        default:
                                            nameField.setText(displayValues.get(i).get("name"));

                                            // Strips formatting, so e.g. "+7 (701) 234-56-78"
                                            // becomes "+77012345678"; the "+7" branch below then
                                            // leaves "7012345678".
                                            String resultNumber = displayValues.get(i).get("number").replace(" ", "").replace("-", "")
                                                    .replace("(", "").replace(")", "");
                                            // Each setText here also passes through the phone
                                            // watcher.
                                            phoneField.setText(resultNumber);

                                            if (resultNumber.compareTo("0") == 8) {
                                                resultNumber = resultNumber.substring(1);
                                                phoneField.setText(resultNumber);
                                            } else if (resultNumber.startsWith("+7")) {
                                                resultNumber = resultNumber.substring(2);
                                                phoneField.setText(resultNumber);
                                            }
                                            // The number is stored as it was saved, not in its
                                            // stripped form.
                                            db.addContact(displayValues.get(i).get("number"), displayValues.get(i).get("name"));
                                            dialogInterface.cancel();
                                            break;
                                    }
                                }
                            }
                    );
                    b.show();
                } else {
                    showContacts();
                }
            }
        });

        // Tapping the count field offers a picker limited to 1 through count, so a picked value
        // passes the quantity check on send.
        editTextCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float density = getResources().getDisplayMetrics().density;
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle("Укажите количество");
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setGravity(Gravity.CENTER);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                final NumberPicker picker = new NumberPicker(getContext(), null);
                // A 56 by 192 dp picker, converted to pixels with the screen density.
                picker.setLayoutParams(new ViewGroup.LayoutParams((int) (56 * density), (int) (192 * density)));
                picker.setMinValue(1);
                picker.setMaxValue(getArguments().getInt("count"));
                layout.addView(picker);
                b.setView(layout);
                b.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                b.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The picked value replaces any typed quantity; Cancel leaves the field
                        // unchanged.
                        editTextCount.setText(String.valueOf(picker.getValue()));
                        dialogInterface.cancel();
                    }
                });
                b.show();
            }
        });
        return view;
    }

    /**
     * Number picker whose internal text field is restyled. The three addView overloads are hooked
     * so the edit field is styled as soon as the platform widget adds it while building itself.
     * updateView reads no fields of this subclass, so it works even when called from the
     * superclass constructor.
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

        /**
         * Only an EditText child is changed; setTextSize with one argument takes scaled pixels, so
         * 22 follows the user's font scale.
         */
        private void updateView(View view) {
            if (view instanceof EditText) {
                ((EditText) view).setTextSize(22);
                ((EditText) view).setTextColor(Color.parseColor("#333333"));
            }
        }
    }

    /**
     * On Android 6.0 and later without READ_CONTACTS, this only asks for the permission, and
     * onRequestPermissionsResult calls it again on a grant. Otherwise it opens the system phone
     * picker, whose result arrives in onActivityResult under request code 15.
     */
    private void showContacts() {
        if (Build.VERSION.SDK_INT >= 23 && getActivity().checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 100);
        } else {
            startActivityForResult(new Intent(android.content.Intent.ACTION_PICK,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                    15);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the flag that onCreateView set.
        MainActivity.isMinorPageOpened = false;
        super.onDestroy();
    }

    /**
     * Request object created together with the fragment. Both callbacks first close the progress
     * dialog and re-enable the send button that the send handler disabled.
     */
    AbstractRequest sendGift = new AbstractRequest("/j/LS/site/posessions/cli_SharePosession") {
        @Override
        public void onResponse(Document response) {
            Utilities.hideProgressDialog(getContext());
            buttonSend.setEnabled(true);

            // The result code and its description are attributes of the response's root element.
            int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");

            // A result of 0 means the gift was sent. Any other code is an error, and a text from
            // Errors replaces the server's resultDescr when that code is listed there.
            if (result == 0) {
                Toast.makeText(getActivity(), "Подарок отправлен!", Toast.LENGTH_LONG).show();

                Fragment fragment = new PurchasesAndGiftsFragment();
                Bundle args = new Bundle();
                // Opens the purchases-and-gifts screen on tab index 1.
                args.putInt("selectedTab", 1);
                fragment.setArguments(args);

                // commitAllowingStateLoss lets the swap happen even if the response arrives after
                // the activity has saved its state.
                getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commitAllowingStateLoss();
            } else {
                resultDescr = (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result)) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescr;
                Toast.makeText(getActivity(), resultDescr, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(Exception e) {
            // The error handling touches views, so it is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utilities.hideProgressDialog(getContext());
                    buttonSend.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 100 is the request code used by showContacts; a grant for it reopens the phone picker.
        if (requestCode == 100) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showContacts();
            } else {
                Toast.makeText(getActivity(), "Без доступа к контактам Вы не можете выбрать отправителя из списка", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // 15 matches the phone-picker request in showContacts; a cancelled pick is ignored.
        if (reqCode == 15) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                // Columns are read by position below: index 0 is the number, index 2 the display
                // name.
                Cursor c = getActivity().getContentResolver().query(uri, new String[]{
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.Contacts.DISPLAY_NAME},
                        null, null, null);

                if (c.moveToFirst()) {
                    String resultNumber = c.getString(0).replace(" ", "").replace("-", "")
                            .replace("(", "").replace(")", "");

                    nameField.setText(c.getString(2));
                    phoneField.setText(resultNumber);

                    // Same prefix tests as in the saved-contacts dialog: a leading '8' or a "+7"
                    // prefix is stripped to the local part.
                    if (resultNumber.compareTo("0") == 8) {
                        resultNumber = resultNumber.substring(1);
                        phoneField.setText(resultNumber);
                    } else if (resultNumber.startsWith("+7")) {
                        resultNumber = resultNumber.substring(2);
                        phoneField.setText(resultNumber);
                    }

                    // Saves the picked contact in the local DB, with the number as the phone book
                    // gives it.
                    db.addContact(c.getString(0), c.getString(2));
                }
                // Closed after reading to release the query.
                c.close();
            }
        }
    }
}
