/*
 * Plays a gift-box opening animation and activates the gift on the backend. On first creation it
 * requests the item's animations; their response builds a GiftAnimation, loads its three JSON
 * strings into Lottie views and attaches the box click listener, so the box cannot be opened
 * before that response arrives. A click plays the opening animation with sound on the UI thread
 * and sends the activation request for the first possession id. The activation response enables
 * the back button, marks the gift as activated and shows the returned title and wish text. Once
 * activated, detaching the fragment pops the back stack.
 */
package lpm.kz.kopilka.fragments;

import android.animation.ValueAnimator;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.analytics.HitBuilders;

import java.io.StringReader;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.objects.GiftAnimation;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GiftActivateFragment extends KFragment {

    private LottieAnimationView boxStateEnabled;
    private LottieAnimationView boxStateDisabled;
    private LottieAnimationView boxBackground;
    private JsonReader disabledAnimation;
    private JsonReader enabledAnimation;
    private JsonReader activateAnimation;
    private TextView giftWishText;
    private TextView titleWishText;
    private RelativeLayout conLayout;
    private Animation out;
    private Animation in;
    private Button buttonBack;
    private String textWish;
    private MediaPlayer mediaPlayer;
    private String textWishTitle;
    private View view;
    private GiftAnimation giftAnimation;
    private String sessionId;
    private String posessionId;
    private Typeface gardensc;
    private Typeface bubbleBuddy;
    /**
     * Set only by a successful activation response; onDetach reads it to decide whether to pop the
     * back stack.
     */
    private boolean isActivated = false;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.isMinorPageOpened = true;
        MainActivity.textViewTitle.setText("Активация Подарка");

        if(view==null) {
            MainActivity.mTracker.setScreenName("GiftActivated");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            view = inflater.inflate(R.layout.fragment_gift_activated, container, false);

            sessionId = Preferences.getString("cookie", "", getContext());
            // Only the first id in the list is activated.
            posessionId = getArguments().getStringArrayList("posessionId").get(0);

            getAnimate(sessionId, getArguments().getInt("itemId"));
            titleWishText = (TextView) view.findViewById(R.id.textTitleWish);
            conLayout = (RelativeLayout) view.findViewById(R.id.show_background);
            giftWishText = (TextView) view.findViewById(R.id.textViewWish);
            buttonBack = (Button) view.findViewById(R.id.back_from_activated_fragment);
            // Stays disabled until the activation request returns a parsed response, whether it
            // succeeds or carries an error code.
            buttonBack.setEnabled(false);
            AssetManager am = getContext().getApplicationContext().getAssets();
            gardensc = Typeface.createFromAsset(am, String.format("fonts/%s", "gardensc.otf"));
            giftWishText.setTypeface(gardensc);
            bubbleBuddy = Typeface.createFromAsset(am, String.format("fonts/%s", "bubble_buddy.ttf"));
            titleWishText.setTypeface(bubbleBuddy);

            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transactBack();
                }
            });
        }

        return view;
    }


    /**
     * Needs giftAnimation to be set, which holds because getAnimationRequest calls this only from
     * its success branch after creating it.
     */
    private void initializeAnimation() {
        // Variables given inside String into JsonReader object
        activateAnimation = new JsonReader(new StringReader(giftAnimation.getActivateAnimation()));
        enabledAnimation = new JsonReader(new StringReader(giftAnimation.getEnabledAnimation()));
        disabledAnimation = new JsonReader(new StringReader(giftAnimation.getDisabledAnimation()));

        // Find view with animation on page
        boxStateEnabled = (LottieAnimationView) view.findViewById(R.id.gift_animated_box);
        boxStateDisabled = (LottieAnimationView) view.findViewById(R.id.gift_show_up_animated_box);
        boxBackground = (LottieAnimationView) view.findViewById(R.id.background_animation);

        // Set animation
        boxStateDisabled.setAnimation(enabledAnimation);
        // The clickable closed box (boxStateEnabled) plays the JSON from getDisabledAnimation,
        // while boxStateDisabled, revealed on click, plays getEnabledAnimation.
        boxStateEnabled.setAnimation(disabledAnimation);
        boxBackground.setAnimation(activateAnimation);

        // Create animation to view transition
        in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(1200);
        out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(1200);

        // Listener to identify when box be cliked
        boxStateEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UI animation and the backend request start together; the request does not
                // wait for the animation to finish.
                boxClicked();
                boxOpened(sessionId, posessionId);

            }
        });
    }
    @Override
    public void onDestroy() {
        MainActivity.isMinorPageOpened = false;
        if (mediaPlayer != null){
            // Releases the player for the first sound; the player for the second sound releases
            // itself on completion.
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Set again on each resume because the flag is shared through MainActivity, and onDestroy
        // of fragments such as GetGiftFragment sets it to false.
        MainActivity.isMinorPageOpened = true;
        super.onResume();
    }

    @Override
    public void onDetach() {
        // After a successful activation, the back-stack entry is popped as the fragment detaches.
        if(isActivated){
            getActivity().getSupportFragmentManager().popBackStack();
        }
        super.onDetach();
    }
    private void boxClicked(){
        // Posting through a main-looper Handler makes the view and animator work run on the UI
        // thread whichever thread calls boxClicked.
        Handler handler = new Handler(getContext().getMainLooper()); // connect to UI Thread
        handler.post(new Runnable() { // use it to change layout and reach code from UI
            @Override
            public void run() {
            boxStateEnabled.setVisibility((View.INVISIBLE));
            boxStateDisabled.setVisibility((View.VISIBLE));

            boxStateEnabled.pauseAnimation();
            boxStateDisabled.playAnimation();

            // Kept in the field so onDestroy can release it.
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.tada);
            mediaPlayer.start();

            // The animator drives boxStateDisabled's progress by hand from 0.3 to 1.0 over 2200
            // ms, so the visible playback starts part-way into the animation.
            final ValueAnimator animator = ValueAnimator.ofFloat(0.3f, 1.0f).setDuration(2200);
            // A one-element array lets the anonymous listener change the flag, which a captured
            // local could not; it makes the second sound play once even though many updates pass
            // 0.8.
            final boolean[] secondSoundPlayed = {false};
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    boxStateDisabled.setProgress((float) animator.getAnimatedValue());
                    if (!secondSoundPlayed[0] && (float) animator.getAnimatedValue() >= 0.8f) { // повторный звук ближе к концу анимации подарка
                        secondSoundPlayed[0] = true;
                        MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), R.raw.tada);
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        mediaPlayer.start();
                      }
                    // At the final value 1.0 the background layout becomes visible and the
                    // background animation plays.
                    if(animator.getAnimatedValue().equals(1.0f)) {
                        conLayout.setAnimation(out);
                        conLayout.setVisibility((View.VISIBLE));
                        boxBackground.playAnimation();
                        conLayout.setAnimation(in);
                    }

                }
            });
                // The animator starts only when boxStateDisabled's progress reads 0; otherwise the
                // progress is reset to 0 and the animator is not started.
                if (boxStateDisabled.getProgress() == 0) {
                    animator.start();
                }else {
                    boxStateDisabled.setProgress(0);
                }
            }
        });
    }

    private void transactBack(){
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Shows a progress dialog that getAnimationRequest hides in onResponse or onError.
     */
    private void getAnimate(String sessionId, int itemId) {
        Utilities.showProgressDialog(getActivity(), "Загрузка анимации...");
        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", sessionId);
        params.put("itemId", itemId);
        getAnimationRequest.execute(getContext(), params);
    }

    private void boxOpened(String sessionId, String posessionId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", sessionId);
        params.put("posessionId", posessionId);
        Log.e("POSESSION_ID", posessionId);

        boxOpenedRequest.execute(getContext(), params);
    }
    // Request that activates the gift
    AbstractRequest boxOpenedRequest = new AbstractRequest("/j/LS/site/posessions/cli_ActivatePosession") {
        @Override
        public void onResponse(Document response) {
            // get parameter result
            int error = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String errorMsg = response.getDocumentElement().getAttribute("resultDescr");

            // Enabled before the result is checked, so the user can leave after any parsed
            // response, success or error.
            buttonBack.setEnabled(true);

            if (error == 0) {
                isActivated = true;
                textWish = response.getElementsByTagName("oracle").item(0).getTextContent();
                textWishTitle = response.getElementsByTagName("title").item(0).getTextContent();
                // Both texts must be non-empty for either to be shown; otherwise the views keep
                // their layout text and only a log line is written.
                if(!textWish.isEmpty() && !textWishTitle.isEmpty()) {
                    Log.e("Text wish: ",textWish);
                    giftWishText.setText(textWish);
                    titleWishText.setText(textWishTitle);
                }
                else{
                    Log.e("Text wish: ","textWish or titleWish empty");
                }
            } else {

                String errMsgLocal = errorMsg;

                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(error)) {
                    errMsgLocal = Errors.BACKEND_ERRORS_DESCRIPTOR.get(error);
                }
                // Guarded because the response can arrive after the fragment is detached.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), errMsgLocal, Toast.LENGTH_LONG).show();
                }
            }

        }

        @Override
        public void onError(Exception exception) {
            // When the fragment has no activity the dialog hide and Toast are skipped; the back
            // button stays disabled in this path either way.
            if(getActivity() != null) {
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
    private AbstractRequest getAnimationRequest = new AbstractRequest("/j/LS/site/posessions/cli_GetAnimations") {
        @Override
        public void onResponse(Document response) {
            // get parameter result
            Utilities.hideProgressDialog(getContext());
            int error = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String errorMsg = response.getDocumentElement().getAttribute("resultDescr");

            if (error == 0) {
                // Takes the first animations element; GiftAnimation reads the three JSON strings
                // from it.
                Element elem = (Element) response.getElementsByTagName("animations").item(0);

                giftAnimation = new GiftAnimation(elem);

                initializeAnimation();
            } else {

                String errMsgLocal = errorMsg;

                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(error)) {
                    errMsgLocal = Errors.BACKEND_ERRORS_DESCRIPTOR.get(error);
                }
                // On a backend error only a log line is written; initializeAnimation is not
                // called, so the box gets no click listener.
                Log.e("ERROR BACKEND: ", errMsgLocal);
            }
        }

        @Override
        public void onError(Exception exception) {
            // Transport errors only hide the dialog and log, and like backend errors they leave
            // the box without a click listener.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.hideProgressDialog(getContext());
                        Log.e("ERROR BACKEND LINK: ", "ЧТО-ТО ПОШЛО НЕ ТАК!");
                    }
                });
            }
        }
    };
}
