/*
 * Shows one notification and collects a three-level rating with an optional comment, then posts it
 * through an AbstractRequest and, on success, replaces itself with BannersListFragment.
 * setCampaignData picks from the arguments either a transaction card (id, sum, bonuses charged and
 * withdrawn, balance, which opens OperationsListFragment) or just a plain message. The three
 * rating buttons write the shared rating field that the send button reads. buttonNext is disabled
 * while the request runs and enabled again in both callbacks. Analytics events are labelled with
 * the "type" argument.
 */
package lpm.kz.kopilka.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class RatingFeedbackFragment extends KFragment {

	private Button buttonNext;
	private EditText commentField;
	private ImageButton badButton;
	private ImageButton normalButton;
	private ImageButton goodButton;

	private CardView cardViewDetails;
	private TextView textViewFullDescription;
	private TextView textViewTransactionId;
	private TextView textViewCharged;
	private TextView textViewWithdrawn;
	private TextView textViewTotalSum;
	private TextView textViewCardBalance;
	private LinearLayout linearLayoutSum;
	private LinearLayout linearLayoutCharged;
	private LinearLayout linearLayoutWithdrawn;
	private LinearLayout linearLayoutBalance;

	private Progress progress;

	/**
	 * 0 means no rating chosen yet, and the send handler refuses to send in that state.
	 */
	private int rating = 0; // 1 - bad, 2 - normal, 3 - good

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Title and flag are set on view creation instead of in onResume. onDestroy resets only
		// the flag, so the title stays until another screen changes it.
		MainActivity.textViewTitle.setText("Уведомление");
		MainActivity.isMinorPageOpened = true;

		View v = inflater.inflate(R.layout.fragment_rating_feedback, container, false);

		// This Progress instance is handed to sendRating.execute together with the request
		// parameters.
		progress = new Progress(v.findViewById(R.id.linearLayoutProgress), getActivity());

		textViewFullDescription = v.findViewById(R.id.textViewFullDescription);
		textViewTransactionId = v.findViewById(R.id.textViewId);
		textViewCharged = v.findViewById(R.id.textViewCharged);
		textViewWithdrawn = v.findViewById(R.id.textViewWithdrawn);
		textViewTotalSum = v.findViewById(R.id.textViewTotalSum);
		textViewCardBalance = v.findViewById(R.id.textViewCardBalance);
		cardViewDetails = v.findViewById(R.id.transactionCardView);
		linearLayoutSum = v.findViewById(R.id.linearLayoutSum);
		linearLayoutCharged = v.findViewById(R.id.linearLayoutCharged);
		linearLayoutWithdrawn = v.findViewById(R.id.linearLayoutWithdrawn);
		linearLayoutBalance = v.findViewById(R.id.linearLayoutBalance);
		badButton = v.findViewById(R.id.imageButton_bad);
		normalButton = v.findViewById(R.id.imageButton_medium);
		goodButton = v.findViewById(R.id.imageButton_good);
		commentField = v.findViewById(R.id.editTextComment);

		// GA

		MainActivity.mTracker.setScreenName("NotificationDetails");
		MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// type is used only as the analytics label for the open and send events.
		final int type = getArguments().getInt("type");

		MainActivity.mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("NotificationRating")
				.setAction("PageOpened")
				.setLabel("Type: " + type)
				.build());

		badButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rating = 1;
				// Each rating button colours itself and resets the other two to the selector
				// background, so only the last choice looks selected.
				badButton.setBackgroundColor(Color.parseColor("#40c1272d"));
				normalButton.setBackgroundResource(R.drawable.selector_primary_button_background);
				goodButton.setBackgroundResource(R.drawable.selector_primary_button_background);
			}
		});

		normalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rating = 2;
				normalButton.setBackgroundColor(Color.parseColor("#40f7931e"));
				badButton.setBackgroundResource(R.drawable.selector_primary_button_background);
				goodButton.setBackgroundResource(R.drawable.selector_primary_button_background);
			}
		});

		goodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rating = 3;
				goodButton.setBackgroundColor(Color.parseColor("#40b9d121"));
				normalButton.setBackgroundResource(R.drawable.selector_primary_button_background);
				badButton.setBackgroundResource(R.drawable.selector_primary_button_background);
			}
		});

		buttonNext = v.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rating must be 1 to 3 before anything is sent. Otherwise a toast asks the
                // user to rate first.
                if(rating != 0) {
					Utilities.showProgressDialog(getContext(), "Отправляем отзыв...");

					MainActivity.mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("NotificationRating")
							.setAction("SendPressed")
							.setLabel("Type: " + type)
							.build());

					// Disabled to prevent a second submit while the request runs. onResponse
					// and onError enable it again.
					buttonNext.setEnabled(false);

					HashMap<String, Object> postParams = new HashMap<>();
					// The session id is the stored "cookie" preference, or an empty string if none
					// was saved.
					postParams.put("sessionId", Preferences.getString("cookie", "", getActivity()) );
					postParams.put("campaignId", "");
					// getInt yields 0 when merchantId is missing, so "0" is sent in that case.
					postParams.put("merchantId", String.valueOf(getArguments().getInt("merchantId")));
					postParams.put("salespointId", "");
					postParams.put("terminalId", "");
					// String.valueOf turns a missing transactionId into the text "null".
					postParams.put("transactionId", String.valueOf(getArguments().getString("transactionId")));
					postParams.put("subjectType", "1");
					postParams.put("rateType", "1");
					// rateMax 3 matches the three buttons, whose values 1, 2 and 3 go in rate.
					postParams.put("rateMax", "3");
					postParams.put("rate", String.valueOf(rating));
					postParams.put("comment", commentField.getText().toString());

					// The result arrives in sendRating's onResponse or onError, which hide the
					// dialog and re-enable buttonNext.
					sendRating.execute(getActivity(), postParams, progress);
				} else {
					Toast.makeText(getActivity(), "Необходимо поставить оценку, прежде чем отправить отзыв!", Toast.LENGTH_LONG).show();
                }
            }
        });

		setCampaignData();

        return v;
	}

	/**
	 * An instance field, so the request object and its endpoint are created with the fragment and
	 * reused for every send.
	 */
	AbstractRequest sendRating = new AbstractRequest("/j/LS/site/common/cli_SetRating") {
		@Override
		public void onResponse(final Document response) {
			Utilities.hideProgressDialog(getContext());
			buttonNext.setEnabled(true);
			// Integer.parseInt throws if the result attribute is missing or not numeric. 0 is
			// treated as success.
			int result = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
			String resultDescription = response.getDocumentElement().getAttribute("resultDescr");

			if (result == 0) {
				Toast.makeText(getActivity(), "Спасибо, Ваш отзыв отправлен!", Toast.LENGTH_LONG).show();
				Fragment fragment = new BannersListFragment();
				// commitAllowingStateLoss lets the replace run even if the activity state was
				// saved before the response came back. No back stack entry is added, so Back does
				// not return to the form.
				getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commitAllowingStateLoss();

			} else {
				// A code known to Errors.BACKEND_ERRORS_DESCRIPTOR uses its mapped text. Any other
				// code falls back to the server's resultDescr.
				String errorMessage = Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(result) ? Errors.BACKEND_ERRORS_DESCRIPTOR.get(result) : resultDescription;
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError(final Exception e) {
			// onError posts its UI work to the main thread with runOnUiThread, while onResponse
			// touches the views directly.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utilities.hideProgressDialog(getContext());
					buttonNext.setEnabled(true);
					Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	/**
	 * The detailed card is used only when description is non-null, non-empty and not "deprecated".
	 * For example, "deprecated" falls through to the plain "message" branch.
	 */
	private void setCampaignData() {
		String fullDescription = getArguments().getString("description");
		String bonusesCharged = getArguments().getString("bonusesCharged");
		String bonusesWithdrawn = getArguments().getString("bonusesWithdrawn");

		if (fullDescription != null && !fullDescription.isEmpty() && !fullDescription.equals("deprecated")) {
			// show card with all campaign data
			textViewTransactionId.setText("№" + getArguments().getString("transactionId"));
			textViewFullDescription.setText(Html.fromHtml(fullDescription));
			textViewTotalSum.setText(Utilities.getUIBonuses(getArguments().getString("transactionSum")));
			// A value of exactly "0" is shown as is, and anything else gets a sign, for example
			// "150" becomes "+" plus the formatted 150. In this branch bonusesCharged and
			// bonusesWithdrawn must not be null, or equals throws.
			textViewCharged.setText(bonusesCharged.equals("0") ? "0" : "+" + Utilities.getUIBonuses(bonusesCharged));
			textViewWithdrawn.setText(bonusesWithdrawn.equals("0") ? "0" : "-" + Utilities.getUIBonuses(bonusesWithdrawn));
			textViewCardBalance.setText(Utilities.getUIBonuses(getArguments().getString("resultAmount")));
			cardViewDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Fragment fragment = new OperationsListFragment();
					Bundle args = new Bundle();
					// A missing cardId is passed on as 0.
					args.putInt("cardId", getArguments().getInt("cardId", 0));
					fragment.setArguments(args);
					// This transaction is added to the back stack, so Back from the operations
					// list returns to this notification.
					getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commit();
				}
			});

		} else {
			// show only the plain message and hide the transaction details
			textViewFullDescription.setText(Html.fromHtml(getArguments().getString("message")));
			// Hiding the id and the four amount rows leaves only the message visible in the card.
			textViewTransactionId.setVisibility(View.GONE);
			linearLayoutSum.setVisibility(View.GONE);
			linearLayoutCharged.setVisibility(View.GONE);
			linearLayoutWithdrawn.setVisibility(View.GONE);
			linearLayoutBalance.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity.isMinorPageOpened = false;
	}
}
