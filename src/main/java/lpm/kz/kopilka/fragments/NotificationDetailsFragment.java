/*
 * Shows one notification passed in through the fragment arguments and turns its button into a jump
 * to the screen the notification points at. onCreateView reads the numeric type and title, sends
 * analytics for types 2 to 4, and picks a heading and button label per type. It then hands the
 * heading to setCampaignData, which fills the banner, title and body text. For type 4 it also
 * fires getCampaignInfoRequest and keeps the button hidden until the campaign arrives, because the
 * click handler reads customCampaign to choose between two campaign screens. The click handler
 * prefers the androidURL argument and falls back to the type only when that argument is null or
 * empty.
 */
package lpm.kz.kopilka.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.objects.Campaign;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A simple {@link Fragment} subclass.*/
public class NotificationDetailsFragment extends KFragment {

    /**
     * Bound in onCreateView and read later by setCampaignData, the click handler and the campaign
     * response callback.
     */
    private TextView textViewTitle;
    private TextView textViewFullDescription;
    private ImageView imageViewBanner;
    private Button buttonShow;

    /**
     * Set only by a successful campaign info response; the type 4 click branch dereferences it,
     * which is why the button stays hidden until then.
     */
    private Campaign customCampaign;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The toolbar title and the minor-page flag live on MainActivity and are shared by all
        // screens; onDestroy clears the flag again.
        MainActivity.textViewTitle.setText("Уведомление");
        MainActivity.isMinorPageOpened = true;

        View view = inflater.inflate(R.layout.fragment_notification_details, container, false);
        Progress progress = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());

        // layout elements

        imageViewBanner = (ImageView)view.findViewById(R.id.imageViewBanner);
        textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
        textViewFullDescription = (TextView)view.findViewById(R.id.textViewFullDescription);

        // Final so the click listener can read the same value; a missing key gives 0, which lands
        // in the default branches (button labelled to close, click goes back).
        final int type = getArguments().getInt("type");

        MainActivity.mTracker.setScreenName("NotificationDetails");
        MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Only types 2, 3 and 4 are counted as page opens; the click handler uses the same filter
        // for its event.
        if (type == 2 || type == 3 || type == 4) {
            MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("NotificationDetails")
                    .setAction("PageOpened")
                    .setLabel("Type: " + type)
                    .build());
        }

        // A missing title becomes the ANDROID_PUSH marker, so the switch below treats it like the
        // other generic markers and substitutes its own heading.
        String title;
        if (getArguments().getString("title") != null) {
            title = getArguments().getString("title");
        } else {
            title = "ANDROID_PUSH"; // set default title
        }

        // Stays empty for type 2 and every unlisted type, so setCampaignData then leaves the
        // layout's own title text in place.
        String titleNew = "";

        buttonShow = (Button)view.findViewById(R.id.buttonShow);
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (type == 2 || type == 3 || type == 4) {
                    MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("NotificationDetails")
                            .setAction("SeeDetailsPressed")
                            .setLabel("Type: " + type)
                            .build());
                }

                Bundle bundle = new Bundle();
                // Ids are read from the arguments at click time; absent keys yield 0.
                bundle.putInt("CAMPAIGN_ID", getArguments().getInt("campaignId"));
                bundle.putInt("MERCHANT_ID", getArguments().getInt("merchantId"));

                // The URL is checked before the type, and null and empty are both treated as
                // absent.
                if (getArguments().getString("androidURL") == null || getArguments().getString("androidURL").isEmpty()) {

                    switch (type) {

                        // Type 2 replaces this screen without a back stack entry, so Back does not
                        // return here, unlike types 3, 4 and 5.
                        case 2:
                            Fragment fragmentOperationsList = new OperationsListFragment();
                            fragmentOperationsList.setArguments(bundle);
                            getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentOperationsList).commit();
                            break;
                        case 3:
                            Fragment fragmentMerchant = new MerchantFragment();
                            fragmentMerchant.setArguments(bundle);
                            getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragmentMerchant).commit();
                            break;
                        case 4:
                            Fragment fragmentCampaign;

                            // An empty custom class name selects the standard campaign screen; any
                            // other value opens the custom one.
                            if (customCampaign.getCustomCampaignClass().equals("")) {
                                fragmentCampaign = new CampaignFragment();
                            } else {
                                fragmentCampaign = new CustomCampaignFragment();
                            }

                            fragmentCampaign.setArguments(bundle);
                            getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragmentCampaign).commit();
                            break;
                        case 5:
                            Fragment fragmentGifts = new PurchasesAndGiftsFragment();
                            // The gifts screen receives selectedTab 1 along with the ids.
                            bundle.putInt("selectedTab", 1);
                            fragmentGifts.setArguments(bundle);
                            getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragmentGifts).commit();
                            break;
                        default:
                            // Unhandled types, including 1, simply close this screen.
                            getActivity().onBackPressed();
                            break;

                    }

                } else if (getArguments().getString("androidURL").startsWith("lpm.kz.kopilka")) { // on class name
                    try {
                        // The URL is taken as a fully qualified Fragment class name and built with
                        // its no-arg constructor; an unknown class, a non-Fragment class or an
                        // inaccessible constructor throws, the exception is printed, and the click
                        // does nothing.
                        Fragment fragment = (Fragment) Class.forName(getArguments().getString("androidURL")).newInstance();
                        fragment.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    try {
                        // Any other URL goes to ACTION_VIEW; if no app can handle it,
                        // startActivity throws and the exception is only printed.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString("androidURL")));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });

        // The generic titles ANDROID_PUSH, SMS_MESSAGE and SMS are replaced by a fixed heading per
        // type, and other titles are kept; e.g. type 3 with title SMS gets the partner heading,
        // while type 3 with title Sale keeps Sale.
        switch (type) {
            case 1:
                if (title.equals("ANDROID_PUSH") || title.equals("SMS_MESSAGE") || title.equals("SMS")) {
                    titleNew = "Внимание!";
                } else {
                    titleNew = title;
                }
                buttonShow.setText("Закрыть");
                break;
            case 3:
                if (title.equals("ANDROID_PUSH") || title.equals("SMS_MESSAGE") || title.equals("SMS")) {
                    titleNew = "Новый партнер!";
                } else {
                    titleNew = title;
                }
                break;
            case 4:
                // Hidden until the campaign response arrives; a failed parse keeps it hidden, so
                // the type 4 click branch never sees a null campaign.
                buttonShow.setVisibility(View.INVISIBLE);
                if (title.equals("ANDROID_PUSH") || title.equals("SMS_MESSAGE") || title.equals("SMS")) {
                    titleNew = "Новая акция!";
                } else {
                    titleNew = title;
                }
                HashMap<String, Object> arguments = new HashMap<>();
                arguments.put("id", String.valueOf(getArguments().getInt("campaignId")));
                // The campaign id is sent as a string; the response fills customCampaign and
                // reveals the button.
                getCampaignInfoRequest.execute(this, arguments, progress);
                break;
            case 5:
                if (title.equals("ANDROID_PUSH") || title.equals("SMS_MESSAGE") || title.equals("SMS")) {
                    titleNew = "Уведомление о подарке!";
                } else {
                    titleNew = title;
                }
                buttonShow.setText("Открыть");
                break;
            default:
                buttonShow.setText("Закрыть");
                break;
        }

        // A non-empty URL relabels the button for every type, matching the click handler, which
        // follows the URL first.
        if (getArguments().getString("androidURL") != null && !getArguments().getString("androidURL").isEmpty()) {
            buttonShow.setText("Посмотреть");
        }

        setCampaignData(titleNew);

        return view;
    }

    // logic

    private void setCampaignData(String modifiedTitle) {

        final int type = getArguments().getInt("type");
        String message = getArguments().getString("message");
        String fullDescription = getArguments().getString("description");
        String image = getArguments().getString("img");

        // Without an image the banner keeps whatever the layout defines.
        if (image != null && !image.isEmpty()) {
            Utilities.displayImage(getActivity(), image, imageViewBanner);
        }

        // An empty heading leaves the layout's title text unchanged.
        if (modifiedTitle != null && !modifiedTitle.isEmpty()) {
            textViewTitle.setText(modifiedTitle);
        }

        // The full description wins over the short message, and whichever is used is rendered as
        // HTML.
        if (fullDescription != null && !fullDescription.isEmpty()) {
            textViewFullDescription.setText(Html.fromHtml(fullDescription));
        } else {
            textViewFullDescription.setText(Html.fromHtml(message));
        }

    }

    // requests

    AbstractRequest getCampaignInfoRequest = new AbstractRequest("/j/LS/site/common/cli_GetCampaignInfo") {
        @Override
        public void onResponse(Document xml) {

            // Success is a result attribute of 0 on the root element; resultDescr carries the
            // server's text.
            int resultCode = Integer.parseInt(xml.getDocumentElement().getAttribute("result"));
            String resultDescription = xml.getDocumentElement().getAttribute("resultDescr");

            if (resultCode == 0) {
                NodeList nodeList = xml.getElementsByTagName("campaign");
                // Only the first campaign element is used.
                Element elementCampaign = (Element) nodeList.item(0);
                try {
                    customCampaign = new Campaign(elementCampaign);
                    buttonShow.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                String descriptor;
                // Known codes map to local messages; otherwise the server's own description is
                // shown.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(resultCode)) {
                    descriptor = Errors.BACKEND_ERRORS_DESCRIPTOR.get(resultCode);
                } else {
                    descriptor = resultDescription;
                }

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog cannot be cancelled, so confirming it is the only way out,
                        // and it replaces this screen with the notifications list.
                        getFragmentManager().beginTransaction().replace(R.id.frameLayout, new NotificationsListFragment()).commit();
                    }
                };

                new AlertDialog.Builder(getActivity())
                        .setMessage(descriptor)
                        .setPositiveButton(android.R.string.yes, onClickListener)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag set in onCreateView.
        MainActivity.isMinorPageOpened = false;
    }

}
