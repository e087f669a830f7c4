package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;

/**
 * Shown after a successful purchase. The button clears the back stack and opens the home page, as
 * the drawer's "Главная" does.
 */
public class PurchaseIssuedFragment extends KFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase_issued, container, false);

        view.findViewById(R.id.buttonPurchaseIssuedHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Immediate, so the popped pages' onDestroy has run before the title is set.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().replace(R.id.frameLayout, new BannersListFragment()).commit();
                MainActivity.textViewTitle.setText("Главная");
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.isMinorPageOpened = true;
        MainActivity.textViewTitle.setText(R.string.fragment_purchase_issued_title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.isMinorPageOpened = false;
    }
}
