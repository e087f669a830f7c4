/*
 * Shows the detail page for one gift, built from the values in the fragment's arguments bundle,
 * and offers the actions allowed for it. onCreateView inflates the layout once. It fills the
 * title, image, description, delivery info and warning sections, then switches on the status
 * argument to set the status label and the action button. For an active gift the button opens a
 * popup whose entries depend on the act date, redeemType and shareType. Each entry either opens
 * showQuantityDialog or replaces the frameLayout container with another fragment, handing on the
 * same arguments. The fragment sets MainActivity's shared title and minor-page flag, and onDestroy
 * clears the flag.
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
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.GiftsListViewAdapter;
import lpm.kz.kopilka.utilities.Utilities;

/**
 * Reads title, count, image, details, deliveryInfo, exp, act, comment, status, redeemType,
 * shareType and minQuantity from its arguments. details, deliveryInfo and comment must be present
 * as strings, because isEmpty is called on each of them directly.
 */
public class GetDescriptionGiftFragment extends KFragment {

    /**
     * Inflated once and kept in this field, so when the fragment returns from the back stack
     * onCreateView hands back this same view without rebuilding it.
     */
    private View view;
    private CardView cardView;

    /**
     * Item ids for the popup menus; the menu click listeners switch on these values, so each must
     * stay distinct.
     */
    private static final int MENU_GET = 0;
    private static final int MENU_DELIVERY = 1;
    private static final int MENU_SHARE = 2;
    private static final int MENU_INFO = 3;
    private static final int MENU_ACTIVATE = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Runs on every onCreateView call, outside the view==null guard, so the shared title and
        // minor-page flag are set again even when the cached view is reused.
        MainActivity.textViewTitle.setText("Описание");
        MainActivity.isMinorPageOpened = true;
        // Everything inside this block, including the analytics screen hit and the click
        // listeners, happens only on the first call.
        if(view==null){
            view = inflater.inflate(R.layout.fragment_get_description_gift, container, false);

            MainActivity.mTracker.setScreenName("GetDeliveryGift");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());


            cardView = (CardView) view.findViewById(R.id.giftCard);
            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            final TextView textViewExpDate = (TextView) view.findViewById(R.id.textViewExpDate);
            TextView detailsView = (TextView) view.findViewById(R.id.detailsTextView);
            TextView deliveryInfoView = (TextView) view.findViewById(R.id.deliveryInfoTextView);
            TextView deliveryDateExpView = (TextView) view.findViewById(R.id.deliveryDateExpTextView);
            TextView deliveryWarningView = (TextView) view.findViewById(R.id.deliveryWarningTextView);
            ImageButton getButton = (ImageButton) view.findViewById(R.id.buttonGet);



            // Converts dp to pixels: with density 2.0 the card corner radius becomes 20 px.
            float density = getContext().getResources().getDisplayMetrics().density;
            cardView.setRadius(10*density);

            // Example: title "Mug" and count 3 give "Mug (3 шт.)".
            textViewTitle.setText(getArguments().getString("title") + " (" + getArguments().getInt("count") + " шт.)");
            Utilities.displayImage(getActivity(), getArguments().getString("image"), imageView);

            // An empty details string hides both the section heading and its text. Delivery info
            // and comment below follow the same pattern.
            if (getArguments().getString("details").isEmpty()){
                view.findViewById(R.id.descriptionTextView).setVisibility(view.GONE);
                detailsView.setVisibility(view.GONE);
            } else detailsView.setText(getArguments().getString("details"));

            if(getArguments().getString("deliveryInfo").isEmpty()){
                view.findViewById(R.id.infoTextView).setVisibility(view.GONE);
                deliveryInfoView.setVisibility(view.GONE);
            }
            else deliveryInfoView.setText(getArguments().getString("deliveryInfo"));

            deliveryDateExpView.setText("Доступно до " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));

            if(getArguments().getString("comment").isEmpty()){
                view.findViewById(R.id.warningTextView).setVisibility(view.GONE);
                deliveryWarningView.setVisibility(view.GONE);
            }
            else deliveryWarningView.setText(getArguments().getString("comment"));


            // date keeps the current time of day, while today is the same day formatted without a
            // time. The exp check uses today and the act check uses date. Both are captured once,
            // when the view is built, and the menu listener reuses them on later clicks.
            final Date date = Calendar.getInstance().getTime();
            // The exp and act arguments must match this pattern. Otherwise parse throws and the
            // range label in the catch blocks is shown.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
            String today = dateFormat.format(date);
            // Status 1 is an active gift with a working menu. Status 2 shows a processing label
            // with a single get entry. Statuses 3, 4 and 5 disable the button. Any other value
            // leaves the label and the button as the layout defines them.
            switch (getArguments().getInt("status")) {
                case 1:
                    textViewExpDate.setVisibility(view.VISIBLE);
                    try {
                        // Example: if exp is yesterday, expDate falls before today's midnight and
                        // the expired label is shown.
                        Date expDate = dateFormat.parse(getArguments().getString("exp"));
                        // Compared with today's midnight, so the gift is valid through its "exp" day.
                        if (expDate.compareTo(dateFormat.parse(today))<0){
                            textViewExpDate.setText("Срок истек " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                            // This break leaves the whole switch, so an expired gift gets no new
                            // button image and no click listener.
                            break;
                        }
                        try {
                            // Compared with the current instant, so an act date of today (parsed
                            // as midnight) counts as already started and only the end date is
                            // shown. A future act date shows the from-to range instead.
                            Date actDate = dateFormat.parse(getArguments().getString("act"));
                            if (actDate.compareTo(date) <=0)
                                textViewExpDate.setText("Доступно до " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                            else
                                textViewExpDate.setText("Доступно с " + GiftsListViewAdapter.convertDate(getArguments().getString("act")) +
                                        " по " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                        } catch (ParseException e) {
                            // An unparseable act falls back to the from-to range, but execution
                            // continues, so the button is still set up below.
                            e.printStackTrace();
                            textViewExpDate.setText("Доступно с " + GiftsListViewAdapter.convertDate(getArguments().getString("act")) +
                                    " по " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                        }

                    } catch (ParseException e) {
                        // Reached when exp cannot be parsed; the act parse has its own catch. The
                        // break skips the button setup, as in the expired case.
                        e.printStackTrace();
                        textViewExpDate.setText("Доступно с " + GiftsListViewAdapter.convertDate(getArguments().getString("act")) +
                                " по " + GiftsListViewAdapter.convertDate(getArguments().getString("exp")));
                        break;
                    }
                    // Reached only when exp parsed and is not before today.
                    getButton.setImageResource(R.drawable.gift_delivery);
                    getButton.setEnabled(true);
                    getButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The popup and its entries are rebuilt on every click; the act check
                            // uses the date captured when the view was built.
                            PopupMenu popup = new PopupMenu(view.getContext(), view);
                            Menu menuPopup = popup.getMenu();
                            menuPopup.clear();
                            try {
                                Date actDate = dateFormat.parse(getArguments().getString("act"));
                                // Action entries appear only once act has been reached. Before
                                // that, or when act cannot be parsed, at most the share entry is
                                // added, and the menu can be empty.
                                if (actDate.compareTo(date) <=0)
                                    switch (getArguments().getInt("redeemType")) {
                                        case 1:
                                            menuPopup.add(0, MENU_GET, 0, "Получить");
                                            break;
                                        case 2:
                                            menuPopup.add(0, MENU_DELIVERY, 0, "Оформить доставку");
                                            break;
                                        case 3:
                                            menuPopup.add(0, MENU_GET, 0, "Получить");
                                            menuPopup.add(0, MENU_DELIVERY, 0, "Оформить доставку");
                                            break;
                                        case 4:
                                            menuPopup.add(0, MENU_ACTIVATE, 0, "Активировать");
                                            break;
                                        default:
                                            menuPopup.add(0, MENU_GET, 0, "Получить");
                                            break;
                                    }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Sharing is offered whenever shareType is 1, whatever the act date.
                            if (getArguments().getInt("shareType")==1) menuPopup.add(0, MENU_SHARE, 0, "Подарить другу");
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // args is this fragment's own arguments bundle; each target
                                    // fragment receives it as it is.
                                    final  Bundle args = getArguments();
                                    switch (item.getItemId())
                                    {
                                        case MENU_GET:
                                            showQuantityDialog(args);
                                            return true;

                                        case MENU_DELIVERY:
                                            // Delivery needs at least minQuantity gifts. Example:
                                            // minQuantity 5 with count 3 shows the shortage dialog
                                            // instead of opening the delivery page.
                                            if(getArguments().getInt("minQuantity")<=getArguments().getInt("count")) {
                                                Fragment deliveryFragment = new GetDeliveryGiftFragment();
                                                deliveryFragment.setArguments(args);
                                                // Added to the back stack, so pressing back returns
                                                // to this page, and the cached view is shown again.
                                                getActivity().getSupportFragmentManager()
                                                        .beginTransaction()
                                                        .addToBackStack(null)
                                                        .replace(R.id.frameLayout, deliveryFragment)
                                                        .commit();

                                            } else {
                                                new MaterialDialog.Builder(getContext())
                                                        .title("Недостаточно подарков")
                                                        .content("Минимальное количество для оформления доставки " +
                                                                getArguments().getInt("minQuantity") + " шт.")
                                                        .negativeText("Закрыть")
                                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .show();
                                            }

                                            return true;

                                        case MENU_SHARE:
                                            Fragment shareFragment = new GiveAGiftFragment();
                                            shareFragment.setArguments(args);
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .addToBackStack(null)
                                                    .replace(R.id.frameLayout, shareFragment)
                                                    .commit();
                                            return true;

                                        case MENU_INFO:
                                            Fragment infoFragment = new GetDescriptionGiftFragment();
                                            infoFragment.setArguments(args);
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .addToBackStack(null)
                                                    .replace(R.id.frameLayout, infoFragment)
                                                    .commit();
                                            return true;
                                        case MENU_ACTIVATE:
                                            Fragment activateFragment = new GiftActivateFragment();
                                            activateFragment.setArguments(args);
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .addToBackStack(null)
                                                    .replace(R.id.frameLayout, activateFragment)
                                                    .commit();
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });
                            popup.show();
                        }
                    });

                    break;
                case 2:
                    textViewExpDate.setText("В ОБРАБОТКЕ");
                    getButton.setImageResource(R.drawable.time);
                    getButton.setEnabled(true);
                    // While processing, the button stays enabled and its menu offers only getting
                    // the gift, which leads to the quantity dialog.
                    getButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup = new PopupMenu(view.getContext(), view);
                            Menu menuPopup = popup.getMenu();
                            menuPopup.clear();
                            menuPopup.add(0, MENU_GET, 0, "Получить");
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    final  Bundle args = getArguments();
                                    switch (item.getItemId())
                                    {
                                        case MENU_GET:
                                            showQuantityDialog(args);
                                            return true;
                                        case MENU_INFO:
                                            Fragment infoFragment = new GetDescriptionGiftFragment();
                                            infoFragment.setArguments(args);
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .addToBackStack(null)
                                                    .replace(R.id.frameLayout, infoFragment)
                                                    .commit();
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });
                            popup.show();
                        }
                    });

                    break;
                // Received, blocked and pending gifts get a status image and a disabled button,
                // with no listener attached.
                case 3:
                    textViewExpDate.setText("ПОЛУЧЕНО");
                    getButton.setImageResource(R.drawable.success);
                    getButton.setEnabled(false);

                    break;
                case 4:
                    textViewExpDate.setText("ЗАБЛОКИРОВАНО");
                    getButton.setImageResource(R.drawable.error);
                    getButton.setEnabled(false);
                    break;
                case 5:
                    textViewExpDate.setText("В ОЖИДАНИИ");
                    getButton.setImageResource(R.drawable.time);
                    getButton.setEnabled(false);
                    break;
            }

        }


        // On later calls this is the view already built, unchanged except for the title and flag
        // set above.
        return view;
    }


    /**
     * Restyles its text fields as they are added. Each addView overload first lets the platform
     * picker add the child, then passes it to updateView. As an inner class it needs an enclosing
     * fragment instance, which showQuantityDialog provides.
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
         * Update the color and size of the text
         */
        private void updateView(View view) {
            // Only EditText children are changed. The size 22 is in scaled pixels, the default
            // unit of setTextSize(float).
            if(view instanceof EditText){
                ((EditText) view).setTextSize(22);
                ((EditText) view).setTextColor(Color.parseColor("#333333"));
            }
        }

    }


    /**
     * Lets the user choose how many of the gift to get, from 1 up to the count argument. On
     * confirmation it writes the choice into args under quantity and replaces the container with
     * GetGiftFragment, using the same bundle.
     */
    public void showQuantityDialog(final  Bundle args){
        float density = getContext().getResources().getDisplayMetrics().density;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Укажите количество");
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final NumberPicker picker = new NumberPicker(getContext(),null);
        // Sized at 56 by 192 dp; with density 2.0 that is 112 by 384 px.
        picker.setLayoutParams(new ViewGroup.LayoutParams((int)(56*density), (int)(192*density)));
        picker.setMinValue(1);
        // Example: count 4 allows the values 1 to 4.
        picker.setMaxValue(args.getInt("count"));

        layout.addView(picker);
        builder.setView(layout);
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Written into the bundle passed in. Because callers pass this fragment's own
                // arguments, this page's arguments also carry quantity afterwards.
                args.putInt("quantity",picker.getValue());
                Fragment fragment1 = new GetGiftFragment();
                fragment1.setArguments(args);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.frameLayout, fragment1)
                        .commit();
                // Closes the dialog after the transaction has been committed.
                dialog.cancel();
            }
        });

        builder.show();
    }
    @Override
    public void onDestroy(){
        // Cleared when the fragment itself is destroyed rather than when its view is, so the flag
        // stays set while this page sits on the back stack.
        MainActivity.isMinorPageOpened = false;
        super.onDestroy();
    }
}
