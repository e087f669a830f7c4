/*
 * Shows one shop item's details from the fragment arguments and lets the user choose a quantity
 * before buying. onCreateView fills in the image, price, name, bought count, bonus percent,
 * delivery info and description. Tapping the price builds picker rows, either from the bonus grid
 * or from the minimum-to-maximum quantity range, and opens a wheel picker. On confirmation, the
 * item data plus the quantity and percent parsed from the chosen row go to PurchasesFragment.
 * onResume sets MainActivity.isMinorPageOpened and onDestroy clears it.
 */
package lpm.kz.kopilka.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.datetimepicker.popwindow.WheelPickerPopWin;
import lpm.kz.kopilka.utilities.Utilities;

public class ShopFragment extends KFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        ImageView productImageView = (ImageView) view.findViewById(R.id.productImageView);
        ImageView countImageView = (ImageView) view.findViewById(R.id.countImageView);
        TextView countTextView = (TextView) view.findViewById(R.id.countTextView);
        TextView priceTextView = (TextView) view.findViewById(R.id.priceTextView);
        TextView shopProductNameTextView = (TextView) view.findViewById(R.id.shopProductNameTextView);
        TextView bonusPercentTextView = (TextView) view.findViewById(R.id.bonusPercentTextView);
        TextView detailsTextView = (TextView) view.findViewById(R.id.detailsTextView);
        TextView deliveryInfoTextView = (TextView) view.findViewById(R.id.deliveryInfoTextView);
        Button buyButton = (Button) view.findViewById(R.id.buyButton);

        // Glide loads the image from the itemImage string into the view without blocking.
        Glide.with(this.getContext()).load(getArguments().getString("itemImage")).into(productImageView);
        // The integer price is turned into a string and formatted by Utilities.getUIBonuses before
        // the labels are added.
        priceTextView.setText("Купить за " + Utilities.getUIBonuses(String.valueOf(this.getArguments().getInt("itemPrice"))) + " KZT");
        shopProductNameTextView.setText(this.getArguments().getString("itemName"));

        // A negative alreadyBought hides the counter and its icon. Zero or more shows the
        // formatted count.
        if(this.getArguments().getInt("alreadyBought") >= 0){
            countTextView.setVisibility(View.VISIBLE);
            countImageView.setVisibility(View.VISIBLE);
            countTextView.setText(Utilities.getUIBonuses(String.valueOf(this.getArguments().getInt("alreadyBought"))));
        }else{
            countTextView.setVisibility(View.GONE);
            countImageView.setVisibility(View.GONE);
        }

        ArrayList<String> bonusGridList = getArguments().getStringArrayList("bonusGrid");

        // An empty bonus grid shows 0%. Otherwise the label shows "up to" itemPercent. The
        // bonusGrid argument must not be null here.
        if(bonusGridList.size() == 0) {
            bonusPercentTextView.setText("0%");
        }else{
            bonusPercentTextView.setText("до " + this.getArguments().getString("itemPercent") + "%");
        }

        deliveryInfoTextView.setText(getArguments().getString("itemDeliveryInfo"));
        detailsTextView.setText(getArguments().getString("fullDescription"));



        priceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rows are copied, so the trimming and doubling below leave the argument list
                // unchanged.
                ArrayList<String> wheelRows = new ArrayList<>(getArguments().getStringArrayList("bonusGrid"));
                // Trims the grid to at most itemQuantity rows by removing index itemQuantity again
                // and again. For example, 5 rows with quantity 3 lose index 3 twice, leaving rows
                // 0 to 2. A quantity of 0 removes every row, which leads to the generated-rows
                // branch.
                while (wheelRows.size() > getArguments().getInt("itemQuantity")){
                    wheelRows.remove(getArguments().getInt("itemQuantity"));
                }

                if(wheelRows.size() > 0){
                    // Doubles the list until it has at least three rows. One row becomes 2 and
                    // then 4; two rows become 4. Each value keeps its order within every copy.
                    while (wheelRows.size() < 3){
                        wheelRows.addAll(new ArrayList<String>(wheelRows));
                    }
                }else{
                    // With no grid rows, generate rows from itemMinQuantity to itemQuantity
                    // inclusive, all at 0%, repeating until there are at least 3. For example, min
                    // 1 and quantity 2 gives "1 …", "2 …", "1 …", "2 …". A minimum above the
                    // quantity gives no rows, and then there is nothing to pick.
                    while (wheelRows.size() < 3 && getArguments().getInt("itemMinQuantity") <= getArguments().getInt("itemQuantity")){
                        for (int i = getArguments().getInt("itemMinQuantity"); i <= getArguments().getInt("itemQuantity"); i++) {
                            wheelRows.add(i + " (Бонусы: " + 0 + "%)");
                        }
                    }
                }

                // No rows means there is nothing to choose, so the picker is not opened.
                if (wheelRows.isEmpty()) {
                    return;
                }
                new WheelPickerPopWin.Builder(getContext(), new WheelPickerPopWin.OnWheelPickedListener() {

                    @Override
                    public void onWheelPickCompleted(String value) {
                        Fragment fragment = new PurchasesFragment();
                        Bundle bundle = new Bundle();

                        bundle.putString("itemName", getArguments().getString("itemName"));
                        bundle.putString("itemId", getArguments().getString("itemId"));
                        bundle.putInt("itemPrice", getArguments().getInt("itemPrice"));
                        bundle.putInt("itemQuantity", getArguments().getInt("itemQuantity"));
                        bundle.putInt("itemMinQuantity", getArguments().getInt("itemMinQuantity"));
                        // itemPercent is stored as a string argument and parsed here; a
                        // non-numeric value throws NumberFormatException.
                        bundle.putInt("itemPercent", Integer.parseInt(getArguments().getString("itemPercent")));

                        // The chosen row is split on spaces: the first token is the quantity, and
                        // the third token, cut at "%", is the percent. For "2 (Бонусы: 0%)" the
                        // tokens are "2", "(Бонусы:" and "0%)", which gives quantity 2 and percent
                        // 0. Grid rows must use the same format.
                        bundle.putInt("selectedQuantity", Integer.parseInt(value.split(" ")[0]));
                        bundle.putInt("selectedPercent", Integer.parseInt(value.split(" ")[2].split("%")[0]));

                        fragment.setArguments(bundle);

                        // The purchase screen replaces frameLayout's content and is added to the
                        // back stack, so Back returns to this item.
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.frameLayout, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }

                }).textCenterTextView("Количество").textConfirm("Готово").textCancel("Отмена").btnTextSize(16).viewTextSize(20).colorCancel(Color.parseColor("#999999")).colorConfirm(Color.parseColor("#6a296d")).wheelList(wheelRows).itemChose(0).build().showPopWin(getActivity());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag stays true while this page is resumed.
        MainActivity.isMinorPageOpened = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared only when the fragment is destroyed, not when it is paused.
        MainActivity.isMinorPageOpened = false;
    }
}
