/*
 * Shows a campaign feedback prompt built entirely from the fragment arguments, and sends the
 * user's answer to the server. Each visible button shows a progress dialog, logs an analytics
 * event and runs the shared request with its own response code. The request's handlers close that
 * dialog. On success they swap in the banners list; otherwise they toast an error. While this
 * fragment exists, `MainActivity.isMinorPageOpened` stays true: `onCreateView` sets it and
 * `onDestroy` clears it.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;

public class CampaignFeedbackActionFragment extends KFragment {

    /**
     * Kept as a field so that both click listeners hand the same `Progress` instance to the
     * request.
     */
    private Progress progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity.textViewTitle.setText("Уведомление");
        // Shared activity flag. It stays true until `onDestroy` resets it.
        MainActivity.isMinorPageOpened = true;
        View v = inflater.inflate(R.layout.fragment_campaign_feedback_action, container, false);
        progress = new Progress(v.findViewById(R.id.linearLayoutProgress), getActivity());
        ImageView imageViewBanner = (ImageView) v.findViewById(R.id.imageViewBanner);
        TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
        TextView textViewFullDescription = (TextView) v.findViewById(R.id.textViewFullDescription);

        Button buttonPositive = (Button) v.findViewById(R.id.buttonPositive);
        Button buttonNegative = (Button) v.findViewById(R.id.buttonNegative);

        MainActivity.mTracker.setScreenName("CampaignFeedbackPush");
        MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The arguments bundle must be present. `getInt` yields 0 when the key is missing.
        final int cId = getArguments().getInt("campaignId");
        String title = getArguments().getString("title");
        String img = getArguments().getString("img");
        String description = getArguments().getString("description");
        final String buttonPositiveText = getArguments().getString("campaignButtonPositive");
        final String buttonNegativeText = getArguments().getString("campaignButtonNegative");

        textViewTitle.setText(title);
        Utilities.displayImage(getActivity(), img, imageViewBanner);
        textViewFullDescription.setText(description);
        buttonPositive.setText(buttonPositiveText);
        buttonNegative.setText(buttonNegativeText);

        // A button with null or empty text is removed from the layout, so a prompt can show one,
        // both or neither button.
        if (buttonPositiveText == null || buttonPositiveText.isEmpty()) {
            buttonPositive.setVisibility(View.GONE);
        }

        if (buttonNegativeText == null || buttonNegativeText.isEmpty()) {
            buttonNegative.setVisibility(View.GONE);
        }

        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is closed only by the request's `onResponse` or `onError`.
                Utilities.showProgressDialog(getContext(), "Отправляем ответ...");
                //                        /j/LS/site/profile/cli_SetCampaignResponse
                MainActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("CampaignFeedbackPush").setAction("Accepted").build());
                HashMap parameters = new HashMap();
                // The session id comes from the stored "cookie" preference and falls back to an
                // empty string when none is saved.
                parameters.put("sessionId", Preferences.getString("cookie", "", getActivity()));
                parameters.put("campaignId", String.valueOf(cId));
                parameters.put("response", "1");//1-да
                // Both buttons reuse this one request object. Only the "response" value differs
                // between them: "1" here and "2" for the negative button.
                setCampaignResponseRequest.execute(CampaignFeedbackActionFragment.this, parameters, progress);

            }
        });

        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.showProgressDialog(getContext(), "Отправляем ответ...");
                //                        /j/LS/site/profile/cli_SetCampaignResponse
                MainActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("CampaignFeedbackPush").setAction("Rejected").build());
                HashMap parameters = new HashMap();
                parameters.put("sessionId", Preferences.getString("cookie", "", getActivity()));
                parameters.put("campaignId", String.valueOf(cId));
                // The negative answer is coded as "2".
                parameters.put("response", "2");
                setCampaignResponseRequest.execute(CampaignFeedbackActionFragment.this, parameters, progress);
            }
        });

        return v;
    }

    /**
     * Created once per fragment instance as a field initializer. Its callbacks read the activity
     * and context of whatever attachment is current when they run.
     */
    AbstractRequest setCampaignResponseRequest = new AbstractRequest("/j/LS/site/profile/cli_SetCampaignResponse") {
        @Override
        public void onResponse(Document response) {

            // The dialog is hidden before the result is inspected, so it closes on success and on
            // backend errors alike.
            Utilities.hideProgressDialog(getContext());

            // `getAttribute` returns an empty string for a missing attribute, and
            // `Integer.parseInt` then throws.
            final int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescr = response.getDocumentElement().getAttribute("resultDescr");
            if (result == 0) {
                Toast.makeText(getActivity(), "Спасибо за ответ!", Toast.LENGTH_SHORT).show();
                // Not added to the back stack, so Back does not return to this prompt.
                // `commitAllowingStateLoss` lets the swap happen even after the activity has saved
                // its state.
                getActivity().getSupportFragmentManager() .beginTransaction().replace(R.id.frameLayout, new BannersListFragment()).commitAllowingStateLoss();
            } else {
                // A locally known message for the result code wins; otherwise the server's own
                // `resultDescr` is shown.
                String errorMsg = Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescr;
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(Exception e) {
// The UI work is posted to the main thread, and it is skipped entirely when the fragment is no
// longer attached.
if(getActivity() != null){
    getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
            Utilities.hideProgressDialog(getContext());
            Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
        }
    });
}
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag raised in `onCreateView`.
        MainActivity.isMinorPageOpened = false;
    }
}
