/*
 * Shows a gift redemption screen. On first creation it sends two backend requests for the
 * possessions passed in the arguments. One fetches where-to-redeem text (points and comment). The
 * other fetches a time-limited secure hash, drawn as a QR code next to a short code. The hash
 * response sets counter to its lifetime and starts a one-second Timer whose ticks subtract the
 * tick length and show the remaining time on the UI thread. When counter reaches exactly zero a
 * new hash is requested, which cancels the old timer and starts a fresh one; onDestroy cancels the
 * timer so ticks stop with the fragment.
 */
package lpm.kz.kopilka.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;

public class GetGiftFragment extends KFragment {
    private TextView textViewShortCode, textView_QR_timer, textViewPoints, textViewComment;
    private Timer countdownTimer;
    private ImageView imageView;
    /**
     * Milliseconds left before the current code expires; each hash response overwrites it with
     * lifeTime, and every tick subtracts the tick delay.
     */
    int counter = 300000;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.textViewTitle.setText("Получить подарок");
        MainActivity.isMinorPageOpened = true;
        // The view is kept across back-stack returns, so inflation, analytics and both requests
        // run only once per fragment instance; a later onCreateView just returns the same view.
        if(view==null) {
            view = inflater.inflate(R.layout.fragment_get_gift, container, false);

            MainActivity.mTracker.setScreenName("GetGift");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            textViewShortCode = (TextView) view.findViewById(R.id.textViewShortCode);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            textView_QR_timer = (TextView) view.findViewById(R.id.textView_QR_timer);
            textViewPoints = (TextView) view.findViewById(R.id.textViewPoints);
            textViewComment = (TextView) view.findViewById(R.id.textViewComment);

            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("sessionId", Preferences.getString("cookie", "", getActivity()));
            // Only the first quantity entries of the posessionId list are sent; subList throws
            // IndexOutOfBoundsException if quantity is negative or larger than the list size.
            hashMap.put("posessionId", getArguments().getStringArrayList("posessionId").subList(0, getArguments().getInt("quantity")));
            hashMap.put("status", getArguments().getInt("status"));

            getGift.execute(getActivity(), hashMap, null);

            getSecurityCode();

            // Shown after both requests are started; only getGift's onResponse or onError hides
            // it, not the QR hash response.
            Utilities.showProgressDialog(getContext(), "Генерация QR-кода...");
        }


        return view;
    }

    @Override
    public void onDestroy() {
        MainActivity.isMinorPageOpened = false;
        // Cancelling stops the Timer thread so no further ticks run once the fragment is
        // destroyed.
        if(countdownTimer!=null)
            countdownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Creates a new Timer on each call and stores it in countdownTimer, so callers cancel any
     * previous one first, as getQRHash does. delay serves both as the first-run delay and as the
     * amount subtracted from counter per tick.
     */
    private void setTimer(final int delay, final int period) {
        countdownTimer = new Timer();

        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread, so view updates are posted
                // to the UI thread; ticks are dropped while the fragment has no context.
                if(getContext()!=null) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        public void run() {
                            counter = counter - delay;
                            if (counter > 0) {
                                // Example: counter 125000 gives minutes 2 and secL 5, padded to
                                // 05, shown as 02:05 after the fixed leading 0.
                                Long minutes = counter / (60 * 1000L);
                                Long secL = (counter % (60 * 1000L)) / 1000L;
                                Object seconds = secL;
                                if (secL <= 9) seconds = "0" + seconds;
                                textView_QR_timer.setText("Новый код через: 0" + minutes + ":" + seconds);
                            }
                            // Only an exact zero triggers the refresh; a negative counter matches
                            // neither branch.
                            if (counter == 0) {
                                textView_QR_timer.setText("Обновление...");
                                getSecurityCode();
                            }
                        }
                    });
                }else{
                    // Without a context the tick is skipped.
                }
            }

        }, delay, period);
    }
    /**
     * Sends the same parameters as onCreateView plus quantity; the reply is handled by getQRHash,
     * which restarts the countdown.
     */
    private void getSecurityCode(){
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("sessionId", Preferences.getString("cookie", "", getActivity()));
        hashMap.put("posessionId", getArguments().getStringArrayList("posessionId").subList(0, getArguments().getInt("quantity")));
        hashMap.put("status", getArguments().getInt("status"));
        hashMap.put("quantity", getArguments().getInt("quantity"));
        getQRHash.execute(getActivity(), hashMap, null);
    }

    AbstractRequest getQRHash = new AbstractRequest("/j/LS/site/security/cli_GetSecureHashCodeForPosession") {
        @Override
        public void onResponse(Document response) {
            final Activity activity = getActivity();
            // The response may arrive after the fragment is detached; returning early avoids
            // touching views or a null activity.
            if (activity == null)
                return;
            int error = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String errorMsg = response.getDocumentElement().getAttribute("resultDescr");

            if(error==0) {
                final String hashQR = response.getDocumentElement().getElementsByTagName("secureHashCode").item(0).getTextContent();
                String shortCode = response.getDocumentElement().getElementsByTagName("shortCode").item(0).getTextContent();
                // lifeTime becomes counter directly, in the same millisecond units from which the
                // 1000 tick delay is subtracted.
                int lifeTime = Integer.parseInt(response.getDocumentElement().getElementsByTagName("lifeTime").item(0).getTextContent());

                // Cancelling before setTimer keeps a single timer running, so a refresh does not
                // make the countdown tick twice per second.
                if (countdownTimer != null)
                    countdownTimer.cancel();

                counter = lifeTime;
                setTimer(1000, 1000);

                textViewShortCode.setText("Код подарка: " + shortCode);

                // The QR bitmap is built at 256x256 and set on the UI thread; a WriterException
                // leaves the previous image in place.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Bitmap bitmap = Utilities.getBarcodeAsBitmap(hashQR, BarcodeFormat.QR_CODE, 256, 256);
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                String errMsgLocal = errorMsg;
                // Known backend codes are replaced by the local message from Errors; otherwise the
                // server's resultDescr is shown as is.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(error)) {
                    errMsgLocal = Errors.BACKEND_ERRORS_DESCRIPTOR.get(error);
                }
                Toast.makeText(getActivity(), errMsgLocal, Toast.LENGTH_LONG).show();
            }



        }
    };

    AbstractRequest getGift = new AbstractRequest("/j/LS/site/posessions/cli_GetWhereToRedeem") {
        @Override
        public void onResponse(Document response) {
            Utilities.hideProgressDialog(getContext());

            int error = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String errorMsg = response.getDocumentElement().getAttribute("resultDescr");

            if (error == 0) {
                String points = response.getElementsByTagName("points").item(0).getTextContent();
                // The text is XML-unescaped first so escaped tags reach Html.fromHtml as real
                // markup.
                textViewPoints.setText(Html.fromHtml(StringEscapeUtils.unescapeXml(points)));

                String comment = response.getElementsByTagName("comment").item(0).getTextContent();
                textViewComment.setText(Html.fromHtml(StringEscapeUtils.unescapeXml(comment)));

            } else {
                String errMsgLocal = errorMsg;

                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(error)) {
                    errMsgLocal = Errors.BACKEND_ERRORS_DESCRIPTOR.get(error);
                }
                Toast.makeText(getActivity(), errMsgLocal, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            // The dialog and Toast need the UI thread, so both are posted through runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utilities.hideProgressDialog(getContext());
                    Toast.makeText(getActivity(), R.string.common_something_went_wrong_toast, Toast.LENGTH_LONG).show();
                }
            });
        }
    };
}
