/*
 * Shows the purchase summary for one item, taken entirely from the fragment arguments: name,
 * quantity, bonus percent, unit price, total cost and the bonus that purchase earns. The buy
 * button opens PaymentMethodFragment with the item id, quantity and total sum, and adds the step
 * to the back stack. onResume sets the static MainActivity minor-page flag and the toolbar title,
 * and onDestroy resets both, so every screen that uses that flag and title must follow the same
 * pattern.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.Utilities;

public class PurchasesFragment extends Fragment {

	private EditText productQuantityEditText;
	private TextView bonusTextView;
	private TextView priceTextView;
	private TextView costTextView;
	private LinearLayout priceLinearLayout;
	private LinearLayout countLinearLayout;
	private Button buyBtn;

	private String[] person = new String[] {"Частное лицо"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_purchases, container, false);

		productQuantityEditText = (EditText) v.findViewById(R.id.productQuantity);
		buyBtn = (Button) v.findViewById(R.id.buyBtn);
		bonusTextView = (TextView) v.findViewById(R.id.productBonus);
		priceTextView = (TextView) v.findViewById(R.id.productPrice);
		costTextView = (TextView) v.findViewById(R.id.productCost);
		// This local shadows the field of the same name: the local (R.id.bonusTextView) is the
		// label showing the percent, while this.bonusTextView (R.id.productBonus) receives the
		// bonus amount further down.
		TextView bonusTextView = (TextView) v.findViewById(R.id.bonusTextView);
		buyBtn.setEnabled(false);
		TextView itemNameTextView = (TextView) v.findViewById(R.id.itemNameTextView);
		priceLinearLayout = (LinearLayout) v.findViewById(R.id.linear);
		countLinearLayout = (LinearLayout) v.findViewById(R.id.linear1);

		itemNameTextView.setText(getArguments().getString("itemName"));
		// The quantity field starts with the passed quantity, but the values sent on to payment
		// come from the arguments, not from what is typed here.
		productQuantityEditText.setText(String.valueOf(getArguments().getInt("selectedQuantity")));
		bonusTextView.setText("Бонусы" + " (" + String.valueOf(getArguments().getInt("selectedPercent")) + "%):");

		buyBtn.setVisibility(View.VISIBLE);
		priceLinearLayout.setVisibility(View.VISIBLE);
		countLinearLayout.setVisibility(View.VISIBLE);
		buyBtn.setEnabled(true);

		int itemPercent = getArguments().getInt("itemPercent");
		int itemPrice = getArguments().getInt("itemPrice");
		int selectedPercent = getArguments().getInt("selectedPercent");
		int selectedQuantity = getArguments().getInt("selectedQuantity");

		// The bonus uses selectedPercent, not itemPercent. Example: quantity 2, percent 5, price
		// 1000 gives 2 * 0.05 * 1000 = 100.0, shown as 100. Quantity 1, percent 3, price 333 gives
		// 9.99, and the int cast truncates it to 9.
		double percent = (double) selectedPercent / 100.;
		int intBonus = (int) ((double) selectedQuantity * percent * (double) itemPrice);

		Log.e("bonus", String.valueOf(intBonus));

		this.bonusTextView.setText(Utilities.getUIBonuses(String.valueOf(intBonus)) + " KZT");
		this.priceTextView.setText(Utilities.getUIBonuses(String.valueOf(itemPrice)) + " KZT");
		// The cost is an int product, so a quantity times price above Integer.MAX_VALUE wraps
		// around before it is formatted.
		this.costTextView.setText(Utilities.getUIBonuses(String.valueOf((selectedQuantity * itemPrice))) + " KZT");

		buyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only emptiness is checked here. Any non-empty text, including 0, moves on to
				// payment with the quantity from the arguments.
				if(!productQuantityEditText.getText().toString().isEmpty()) {
					Fragment fragment = new PaymentMethodFragment();
					Bundle args = new Bundle();

					args.putString("itemId", getArguments().getString("itemId"));
					args.putInt("itemQuantity", getArguments().getInt("selectedQuantity"));
					// The int multiplication happens before widening to double. For example, 3 *
					// 500 stores 1500.0, and an overflowing product stays wrapped.
					args.putDouble("totalSum", (getArguments().getInt("selectedQuantity")) * getArguments().getInt("itemPrice"));

					fragment.setArguments(args);

					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.frameLayout, fragment);
					// Adding to the back stack lets Back return to this summary from the payment
					// screen.
					transaction.addToBackStack(null);
					transaction.commit();
				} else {
					Toast.makeText(getActivity(), "Укажите количество", Toast.LENGTH_SHORT).show();
				}
			}

		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.isMinorPageOpened = true;
		MainActivity.textViewTitle.setText("Детали покупки");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag and restoring the default title here undoes what onResume set.
		MainActivity.isMinorPageOpened = false;
		MainActivity.textViewTitle.setText("Smart Shopping");
	}
}
