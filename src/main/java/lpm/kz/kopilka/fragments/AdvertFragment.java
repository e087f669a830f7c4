/*
 * Shows one advert whose image URLs and description all come from the fragment's arguments, with
 * no network request of its own. Tapping the main image opens a merchant or campaign page chosen
 * from the id arguments, and the close button acts like the back button.
 * MainActivity.isMinorPageOpened is set to true when the view is created and cleared in onDestroy,
 * marking that a secondary page is showing.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.Utilities;

public class AdvertFragment extends Fragment {
    private View emptyView;
    private TextView descriptionTextView;
    private ImageView mainImageView;
    private ImageView backgroundImageView;
    private ImageButton closeImageButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag is raised on every view creation, and onDestroy lowers it when the fragment
        // goes away.
        MainActivity.isMinorPageOpened = true;
        View view = inflater.inflate(R.layout.fragment_advert, container, false);
        emptyView = view.findViewById(R.id.emptyView);
        descriptionTextView = (TextView) view.findViewById(R.id.textViewDescription);
        mainImageView = (ImageView) view.findViewById(R.id.imageViewMain);
        backgroundImageView = (ImageView) view.findViewById(R.id.imageViewBG);
        closeImageButton = (ImageButton) view.findViewById(R.id.imageButtonClose);
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mainImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A merchant page opens only when merchantId is non-zero and campaignId is zero,
                // with the id passed on as MERCHANT_ID. For example, merchantId 5 with campaignId
                // 0 opens MerchantFragment for 5. merchantId 5 with campaignId 7 skips this block
                // and opens campaign 7 instead.
                if (getArguments().getInt("merchantId", 0) != 0 && getArguments().getInt("campaignId", 0) == 0){
                    Fragment fragment = new MerchantFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("MERCHANT_ID", getArguments().getInt("merchantId", 0));
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
                }
                // Any non-zero campaignId wins over a merchant. isCustomCampaign, false by
                // default, picks CustomCampaignFragment over CampaignFragment, and both receive
                // the id as CAMPAIGN_ID.
                if (getArguments().getInt("campaignId", 0) != 0){
                    Fragment fragment;
                    if (getArguments().getBoolean("isCustomCampaign", false)){
                        fragment = new CustomCampaignFragment();
                    } else {
                        fragment = new CampaignFragment();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("CAMPAIGN_ID", getArguments().getInt("campaignId", 0));
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
                }
            }
        });
        setContent();
        return view;
    }

    private void setContent(){
        // The empty placeholder is always hidden, because the content is already in the arguments
        // and needs no loading.
        emptyView.setVisibility(View.GONE);
        Utilities.displayImage(getActivity(), getArguments().getString("image"), mainImageView);
        Utilities.displayImage(getActivity(), getArguments().getString("background"), backgroundImageView);
        descriptionTextView.setText(getArguments().getString("description"));
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the superclass teardown runs.
        MainActivity.isMinorPageOpened = false;
        super.onDestroy();
    }
}
