/*
 * Binds a list of Gift objects to card rows in an ArrayAdapter-backed list, choosing each row's
 * label, button icon, enabled state and click menu from the gift's redeem status and its
 * activation and expiry dates. getView recycles rows through a ViewHolder, stores today's date in
 * a shared static field, and attaches popup menus. The menu items build an argument Bundle from
 * the tapped gift and swap a fragment into R.id.frameLayout on the hosting activity's back stack.
 * Taking a gift first goes through showQuantityDialog, which asks for an amount with the nested
 * NumberPicker. Date strings are expected in "yyyy.MM.dd" form, both for comparison and for
 * convertDate's display text.
 */
package lpm.kz.kopilka.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.fragments.GetDeliveryGiftFragment;
import lpm.kz.kopilka.fragments.GetDescriptionGiftFragment;
import lpm.kz.kopilka.fragments.GetGiftFragment;
import lpm.kz.kopilka.fragments.GiftActivateFragment;
import lpm.kz.kopilka.fragments.GiveAGiftFragment;
import lpm.kz.kopilka.objects.Gift;
import lpm.kz.kopilka.utilities.GlideApp;

/**
 * Rows come from the adapter's own arrayList, not from ArrayAdapter's internal storage, because
 * getCount and getItem are overridden to read that list. The context passed in must be an
 * AppCompatActivity, since menu actions cast it to reach the support fragment manager.
 */
public class GiftsListViewAdapter extends ArrayAdapter<Gift> {

    /**
     * Used for Glide loading, for building the quantity dialog's layout, and for the cast to
     * AppCompatActivity in every fragment transaction.
     */
    private final Context context;
    /**
     * Obtained once from the context's system service and reused for every freshly inflated row.
     */
    private LayoutInflater inflater;
    /**
     * Held by reference and read on every getCount, getItem and getView call. The click handlers
     * also read it at tap time rather than at binding time.
     */
    private ArrayList<Gift> arrayList;

    /**
     * Static, so it is shared by every adapter instance. Each getView call overwrites it with
     * midnight of the current day, and the click handlers compare against whatever value it holds
     * when the user taps.
     */
    static Date todayDate;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        CardView cardView;
        TextView textViewTitle;
        TextView textViewExpDate;
        ImageView imageView;
        ImageButton buttonGet;
    }

    /**
     * The layout id given to the superclass is not the one rows are built from; getView inflates
     * R.layout.layout_list_item_gift itself.
     */
    public GiftsListViewAdapter(Context context, ArrayList<Gift> arrayList) {
        super(context, R.layout.layout_drawer_item);
        this.context = context;
        this.arrayList = arrayList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Sets how many rows the list asks for; an empty list gives no rows.
        return arrayList.size();
    }

    @Override
    public Gift getItem(int position) {
        return arrayList.get(position);
    }

    /**
     * Rebuilds one row in several steps. It reuses or inflates the view, then sets the card radius
     * and the title. Next it branches on redeem status to set the date label, the button icon, the
     * enabled state and the menu listener. Finally it loads the image.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Today's date truncated to the day, for comparison with gift dates
        todayDate = Calendar.getInstance().getTime();
        // The same pattern parses each gift's activation and expiry strings, so both sides of
        // every compareTo below are midnight of their day.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        String strDate = format.format(todayDate);

        // Formatting and then re-parsing drops the time of day: an afternoon timestamp becomes
        // 00:00 of the same day. A gift expiring today therefore compares equal, not earlier, and
        // is still shown as valid.
        try {
            todayDate = format.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        ViewHolder holder = null;

        // A null convertView means no recycled row is available, so a new one is inflated with
        // attachToRoot false and its holder is stored in the tag. Otherwise the holder stored
        // earlier is read back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_list_item_gift, parent, false);

            holder = new ViewHolder();

            holder.cardView = (CardView) convertView.findViewById(R.id.giftCard);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            holder.textViewExpDate = (TextView) convertView.findViewById(R.id.textViewExpDate);
            holder.buttonGet = (ImageButton) convertView.findViewById(R.id.buttonGet);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // density is the pixels-per-dp factor. At density 2.0 the 10 dp radius becomes 20 px.
        float dpi = getContext().getResources().getDisplayMetrics().density;

        holder.cardView.setRadius(10 * dpi);

        // The title carries the count in parentheses; a count of 3 appends " (3 шт.)".
        holder.textViewTitle.setText(arrayList.get(position).getTitle()+" ("+arrayList.get(position).getCount()+" шт.)");

        // Status 1 is the only case with date checks and the full action menu, and status 2 gets a
        // reduced menu. Statuses 3, 4 and 5 show a fixed label with a disabled button. Any other
        // value changes nothing in the label or the button.
        switch(arrayList.get(position).getRedeemStatus()) {

            case 1:

                holder.textViewExpDate.setVisibility(View.VISIBLE);

                try {
                    // A gift counts as expired only when its expiry day is strictly before today.
                    // An expiry equal to today gives compareTo 0 and falls into the active branch.
                    if(format.parse(arrayList.get(position).getExpDate()).compareTo(todayDate) < 0) {

                        holder.textViewExpDate.setText("Срок истек "+convertDate(arrayList.get(position).getExpDate()));
                        holder.buttonGet.setImageResource(R.drawable.error);
                        holder.buttonGet.setEnabled(false);

                    } else {

                        try {
                            // If activation is on or before today, the label shows only the end
                            // date; a future activation shows the full from–to range. A parse
                            // failure here is caught locally, so the button is still set up below.
                            if(format.parse(arrayList.get(position).getActivationDate()).compareTo(todayDate) <= 0) {

                                holder.textViewExpDate.setText("Действует до "+convertDate(arrayList.get(position).getExpDate()));

                            } else {

                                holder.textViewExpDate.setText("С "+convertDate(arrayList.get(position).getActivationDate())+" по "+convertDate(arrayList.get(position).getExpDate()));

                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The icon is reset and the button re-enabled because this row view may
                        // have been disabled while it showed another gift.
                        holder.buttonGet.setImageResource(R.drawable.gift_delivery);
                        holder.buttonGet.setEnabled(true);

                        // The listener looks up arrayList.get(position) on each tap. Its date
                        // checks use the todayDate stored by the most recent getView call.
                        holder.buttonGet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A new menu is built on every tap, so its items always reflect
                                // the gift's current fields.
                                PopupMenu menu = new PopupMenu(v.getContext(), v);

                                menu.getMenu().clear();

                                // The description item is always offered, even before activation.
                                menu.getMenu().add(0, MENU_INFO, 0, "Описание");

                                try {
                                    // Redeem options appear only once the activation day has come.
                                    // Before that, the menu holds the description item plus the
                                    // share item when sharing is allowed.
                                    if (format.parse(arrayList.get(position).getActivationDate()).compareTo(todayDate) <= 0) {

                                        // The redeem type picks the items: 1 means get, 2 means
                                        // delivery, 3 means both, and 4 means activate. Any other
                                        // value falls back to get.
                                        switch (arrayList.get(position).getRedeemType()) {
                                            case 1:
                                                menu.getMenu().add(0, MENU_GET, 0, "Получить");
                                                break;
                                            case 2:
                                                menu.getMenu().add(0, MENU_DELIVERY, 0, "Оформить доставку");
                                                break;
                                            case 3:
                                                menu.getMenu().add(0, MENU_GET, 0, "Получить");
                                                menu.getMenu().add(0, MENU_DELIVERY, 0, "Оформить доставку");
                                                break;
                                            case 4:
                                                menu.getMenu().add(0, MENU_ACTIVATE, 0, "Активировать");
                                                break;
                                            default:
                                                menu.getMenu().add(0, MENU_GET, 0, "Получить");
                                                break;
                                        }

                                    }
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }


                                // Sharing does not depend on the activation date and is offered
                                // only for share type 1.
                                if (arrayList.get(position).getShareType() == 1) {
                                    menu.getMenu().add(0, MENU_SHARE, 0, "Подарить другу");
                                }

                                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {

                                        // A new Bundle is filled from the tapped gift on each menu
                                        // tap. Its keys are the arguments handed to whichever
                                        // fragment is opened below.
                                        Bundle args = new Bundle();
                                        args.putStringArrayList("posessionId", arrayList.get(position).getIds());
                                        args.putString("title", arrayList.get(position).getTitle());
                                        args.putString("details", arrayList.get(position).getDescription());
                                        args.putString("deliveryInfo", arrayList.get(position).getDeliveryInfo());
                                        args.putString("image", arrayList.get(position).getImagePath());
                                        args.putString("act", arrayList.get(position).getActivationDate());
                                        args.putString("exp", arrayList.get(position).getExpDate());
                                        args.putString("deliveryDays", arrayList.get(position).getDeliveryDays());
                                        args.putString("minDeliveryDate", arrayList.get(position).getDeliveryMinDate());
                                        args.putInt("count", arrayList.get(position).getCount());
                                        args.putInt("minQuantity", arrayList.get(position).getMinQuantity());
                                        args.putInt("status", arrayList.get(position).getRedeemStatus());
                                        args.putInt("redeemType", arrayList.get(position).getRedeemType());
                                        args.putInt("shareType", arrayList.get(position).getShareType());
                                        args.putString("comment", arrayList.get(position).getComment());
                                        args.putInt("itemId", arrayList.get(position).getItemId());

                                        // Item ids are the MENU_ constants added above. Each
                                        // handled id returns true; any other id falls through to
                                        // the final return false.
                                        switch (item.getItemId()) {

                                            // Получить подарок, ввод количества
                                            case MENU_GET:

                                                showQuantityDialog(args);

                                                return true;

                                            // Вызов вкладки с доставкой
                                            case MENU_DELIVERY:

                                                // Delivery is allowed only when the owned count
                                                // reaches minQuantity. For example, minQuantity 5
                                                // with count 3 shows the notice dialog instead of
                                                // opening the delivery fragment.
                                                if(arrayList.get(position).getMinQuantity() <= arrayList.get(position).getCount()) {

                                                    // Each fragment replaces the content of
                                                    // R.id.frameLayout and is added to the back stack,
                                                    // so Back returns to the list.
                                                    Fragment fragment = new GetDeliveryGiftFragment();
                                                    fragment.setArguments(args);
                                                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                                                            .addToBackStack(null)
                                                            .replace(R.id.frameLayout, fragment)
                                                            .commit();

                                                } else {

                                                    // Notice dialog with a single close button; nothing
                                                    // is changed and no fragment is opened.
                                                    new MaterialDialog.Builder(getContext())
                                                            .title("Недостаточно подарков")
                                                            .content("Минимальное количество для оформления доставки "+arrayList.get(position).getMinQuantity()+" шт.")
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

                                            // Вызов вкладки с подарком другу
                                            case MENU_SHARE:

                                                // Opens the give-a-gift screen with the same
                                                // arguments as the other actions.
                                                Fragment fragment = new GiveAGiftFragment();
                                                fragment.setArguments(args);
                                                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                                                        .addToBackStack(null)
                                                        .replace(R.id.frameLayout, fragment)
                                                        .commit();

                                                return true;

                                            // Вызов вкладки с описанием
                                            case MENU_INFO:

                                                Fragment fragmentDescription = new GetDescriptionGiftFragment();
                                                fragmentDescription.setArguments(args);
                                                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                                                        .addToBackStack(null)
                                                        .replace(R.id.frameLayout, fragmentDescription)
                                                        .commit();

                                                return true;

                                            case MENU_ACTIVATE:

                                                // Reached only for redeem type 4, the only case that
                                                // adds MENU_ACTIVATE.
                                                Fragment fragmentActivate = new GiftActivateFragment();
                                                fragmentActivate.setArguments(args);
                                                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                                                        .addToBackStack(null)
                                                        .replace(R.id.frameLayout, fragmentActivate)
                                                        .commit();

                                                return true;

                                            default:
                                                break;
                                            }

                                        return false;
                                    }

                                });

                                menu.show();

                            }
                        });

                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;

            // Status 2 offers the description and the get action without any date checks, and its
            // button stays enabled.
            case 2:

                holder.textViewExpDate.setText("В ОБРАБОТКЕ");
                holder.buttonGet.setImageResource(R.drawable.time);
                holder.buttonGet.setEnabled(true);

                // As in status 1, the item is looked up by position when the user taps, not when
                // the row is bound.
                holder.buttonGet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PopupMenu menu = new PopupMenu(v.getContext(), v);

                        menu.getMenu().clear();

                        menu.getMenu().add(0, MENU_INFO, 0, "Описание");
                        menu.getMenu().add(0, MENU_GET, 0, "Получить");

                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // This bundle holds fewer keys than the status 1 one:
                                // deliveryDays, minDeliveryDate, minQuantity and itemId are not
                                // put.
                                Bundle args = new Bundle();
                                args.putStringArrayList("posessionId", arrayList.get(position).getIds());
                                args.putString("title", arrayList.get(position).getTitle());
                                args.putString("details", arrayList.get(position).getDescription());
                                args.putString("deliveryInfo", arrayList.get(position).getDeliveryInfo());
                                args.putString("image", arrayList.get(position).getImagePath());
                                args.putString("act", arrayList.get(position).getActivationDate());
                                args.putString("exp", arrayList.get(position).getExpDate());
                                args.putInt("count", arrayList.get(position).getCount());
                                args.putInt("status", arrayList.get(position).getRedeemStatus());
                                args.putInt("redeemType", arrayList.get(position).getRedeemType());
                                args.putInt("shareType", arrayList.get(position).getShareType());
                                args.putString("comment", arrayList.get(position).getComment());

                                switch (item.getItemId()) {

                                    case MENU_GET:

                                        showQuantityDialog(args);

                                        return true;

                                    case MENU_INFO:

                                        Fragment fragmentDescription = new GetDescriptionGiftFragment();
                                        fragmentDescription.setArguments(args);
                                        ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                                                .addToBackStack(null)
                                                .replace(R.id.frameLayout, fragmentDescription)
                                                .commit();

                                        return true;

                                    default:
                                        break;
                                }

                                return false;
                            }

                        });

                        menu.show();

                    }
                });

                break;

            // Statuses 3, 4 and 5 disable the button, so a listener attached while the row showed
            // another gift does not receive taps.
            case 3:

                holder.textViewExpDate.setText("ПОЛУЧЕНО");
                holder.buttonGet.setImageResource(R.drawable.success);
                holder.buttonGet.setEnabled(false);

                break;

            case 4:

                holder.textViewExpDate.setText("ЗАБЛОКИРОВАНО");
                holder.buttonGet.setImageResource(R.drawable.error);
                holder.buttonGet.setEnabled(false);

                break;

            case 5:

                holder.textViewExpDate.setText("В ОЖИДАНИИ");
                holder.buttonGet.setImageResource(R.drawable.time);
                holder.buttonGet.setEnabled(false);

                break;

            default:
                break;

        }

        // An empty path shows the placeholder directly. Otherwise Glide loads the image
        // asynchronously and shows the placeholder in the meantime. The catch covers failures such
        // as a null path, where isEmpty throws, and also falls back to the placeholder.
        try {
            if(arrayList.get(position).getImagePath().isEmpty()) {
                holder.imageView.setImageResource(R.drawable.placeholder);
            } else {
                GlideApp.with(context)
                        .load(arrayList.get(position).getImagePath())
                        .placeholder(R.drawable.placeholder)
                        .into(holder.imageView);

            }
        } catch(Exception ane) {
            holder.imageView.setImageResource(R.drawable.placeholder);
        }

        return convertView;

    }

    /**
     * Shows a dialog with a picker from 1 up to the gift's count. On confirm it writes "quantity"
     * into the same Bundle the caller passed and opens GetGiftFragment with it. Cancelling closes
     * the dialog without adding the key.
     */
    public void showQuantityDialog(final Bundle args) {

        float dpi = getContext().getResources().getDisplayMetrics().density;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Укажите количество");

        // A centred wrapper layout holds the picker inside the dialog.
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final NumberPicker picker = new NumberPicker(getContext(), null);
        // Converts 56 by 192 dp to pixels, and the int cast truncates the result; at density 1.5
        // that gives 84 by 288 px.
        picker.setLayoutParams(new ViewGroup.LayoutParams((int)(56 * dpi), (int)(192 * dpi)));
        picker.setMinValue(1);
        // The upper bound comes from the "count" key, which both menu builders put, so the chosen
        // amount cannot exceed the amount owned.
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

                // The picker value always lies between 1 and count, the range set above.
                args.putInt("quantity", picker.getValue());

                Fragment fragment = new GetGiftFragment();
                fragment.setArguments(args);
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.frameLayout, fragment)
                        .commit();

                // The dialog is closed after the fragment transaction has been committed.
                dialog.cancel();
            }
        });

        builder.show();

    }

    // Converts "yyyy.MM.dd" to "dd <month> yyyy"
    public static String convertDate(String inDate) {

        // Genitive short month names, indexed from 0 for January through 11 for December.
        String[] monthes = {"янв", "фев", "марта", "апр", "мая", "июня", "июля", "авг", "сен", "окт", "ноя", "дек"};

        // split takes a regular expression, so the dot is escaped; a bare "." would match every
        // character.
        String[] parsedDate = inDate.split("\\.");

        // The parts are year, month and day, and the output reorders them as day, month name,
        // year. A month part "03" parses to 3 and picks index 2. Input without two dots, or with a
        // month outside 1 to 12, throws ArrayIndexOutOfBoundsException, and a non-numeric month
        // throws NumberFormatException. None of these is caught here.
        return parsedDate[2]+" "+monthes[Integer.parseInt(parsedDate[1])-1]+" "+parsedDate[0];

    }

    /**
     * Menu item ids; they must stay distinct compile-time constants because the switches use them
     * as case labels.
     */
    private static final int MENU_GET = 0;
    private static final int MENU_DELIVERY = 1;
    private static final int MENU_SHARE = 2;
    private static final int MENU_INFO = 3;
    private static final int MENU_ACTIVATE = 4;

    /**
     * A non-static inner class, so it can only be created through an adapter instance, as
     * showQuantityDialog does. It restyles the text field of the platform picker.
     */
    public class NumberPicker extends android.widget.NumberPicker {

        /**
         * Passing null attributes gives the picker its default styling before the overrides below
         * adjust the text field.
         */
        public NumberPicker(Context context,AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * The three addView overloads each style the child after adding it, so an EditText is
         * styled whichever overload adds it.
         */
        @Override
        public void addView(View child) {
            super.addView(child);
            updateView(child);
        }

        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            super.addView(child, index, params);
            updateView(child);
        }

        @Override
        public void addView(View child, ViewGroup.LayoutParams params) {
            super.addView(child, params);
            updateView(child);
        }

        /**
         * setTextSize with a bare float uses sp units, so the text is 22 sp. Only EditText
         * children are touched; other children keep their default look.
         */
        private void updateView(View view) {
            if(view instanceof EditText){
                ((EditText) view).setTextSize(22);
                ((EditText) view).setTextColor(Color.parseColor("#333333"));
            }
        }
    }

}
