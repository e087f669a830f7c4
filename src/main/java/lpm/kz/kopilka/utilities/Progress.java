/*
 * Drives a thin horizontal bar whose width grows to show that work is going on. start() shows the
 * bar's parent and animates the bar from one dp to 35% of the screen width; when that animation
 * ends, a Timer widens it a pixel or two every 500 ms, up to 65%. stop() cancels the timer,
 * animates the bar to full screen width and then hides the parent. View changes are posted to the
 * activity's UI thread, while isStarted is flipped on the calling thread so repeated start or stop
 * calls are ignored.
 */
package lpm.kz.kopilka.utilities;

import android.app.Activity;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class Progress {

    /**
     * Layout params read from the bar in the constructor; start() resets their width, and run()
     * compares their width against the 65% ceiling.
     */
    private LinearLayout.LayoutParams layoutParams;
    private LinearLayout progressLayout;
    private KResizeAnimation resizeAnimation;

    /**
     * Display width in pixels, read once in the constructor; the 35%, 65% and 100% targets are all
     * fractions of it.
     */
    private int screenWidth;
    private Activity activity;
    /**
     * Pixel size of one density-independent pixel, e.g. 3.0 on a density-3 screen; used as the
     * starting width and to size each timer step.
     */
    private float oneDpInPixels;

    /**
     * Created by run() and replaced on each later run so only one schedule is active; cancelled by
     * stop() and on any exception inside a tick.
     */
    private Timer timer;

    private boolean isStarted = false;

    /**
     * Both the view and its parent must be LinearLayouts, because both are cast. The bar is
     * collapsed to one dp here so it starts narrow before start() is called.
     */
    public Progress(View progressLayout, Activity activity) {
        this.progressLayout = (LinearLayout) progressLayout;
        this.activity = activity;
        layoutParams = (LinearLayout.LayoutParams) progressLayout.getLayoutParams();
        resizeAnimation = new KResizeAnimation(progressLayout);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        oneDpInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                activity.getResources().getDisplayMetrics());

        // The width is truncated to int, so a density of 2.625 gives a 2-pixel starting width.
        ViewGroup.LayoutParams layoutParams = progressLayout.getLayoutParams();
        layoutParams.width = (int) oneDpInPixels;
        progressLayout.setLayoutParams(layoutParams);
    }

    public void start() {
        if (isStarted)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resetting to one dp makes each start animate from the left edge, even after a
                // previous stop() left the bar at full width.
                layoutParams.width = (int) oneDpInPixels;
                progressLayout.setLayoutParams(layoutParams);
                ((LinearLayout) progressLayout.getParent()).setVisibility(View.VISIBLE);
                resizeAnimation.setDuration(250);
                // Animates from the reset width to 35% of the screen, e.g. from 3 to 378 pixels on
                // a 1080-pixel-wide display at density 3.
                resizeAnimation.setParams(layoutParams.width, (screenWidth * 35) / 100);
                progressLayout.startAnimation(resizeAnimation);
                // The single KResizeAnimation is shared with stop(), so this listener replaces
                // whatever listener stop() installed.
                resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Progress.this.run();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
        // Set at once rather than inside the posted runnable, so a second start() made before the
        // UI thread runs is still ignored.
        isStarted = true;
    }

    public void stop() {
        if (!isStarted)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // timer is null if stop() comes before the first growth animation has finished and
                // run() was never reached.
                if (timer != null)
                    timer.cancel();
                resizeAnimation.setDuration(350);
                // Grows from whatever width the bar has reached to the full screen width over 350
                // ms; the listener below then hides the parent.
                resizeAnimation.setParams(layoutParams.width, screenWidth);
                progressLayout.startAnimation(resizeAnimation);
                resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((LinearLayout) progressLayout.getParent()).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
        isStarted = false;
    }

    /**
     * Starts the slow creep phase; any earlier Timer is cancelled first so two schedules never run
     * at once.
     */
    private void run() {
        if (timer == null)
            timer = new Timer();
        else {
            timer.cancel();
            timer = new Timer();
        }

        // First tick after 250 ms, then every 500 ms; each tick only posts work to the UI thread,
        // because views must be changed there.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Growth stops at 65% of the screen width, e.g. 702 pixels on a
                                // 1080-pixel display; ticks keep firing but do nothing until
                                // stop() cancels the timer.
                                if (layoutParams.width < (screenWidth * 65) / 100) {
                                    ViewGroup.LayoutParams viewGroupParams = progressLayout.getLayoutParams();
                                    // Step is half a dp truncated to int but never below one
                                    // pixel: density 3 gives 1 pixel per tick, density 4 gives 2.
                                    viewGroupParams.width = progressLayout.getLayoutParams().width +=
                                            Math.max(1, (int) (oneDpInPixels / 2));
                                    progressLayout.setLayoutParams(viewGroupParams);
                                }
                            } catch (Exception e) {
                                // A failure while resizing ends the creep instead of repeating on
                                // every tick.
                                timer.cancel();
                            }
                        }
                    });
                } catch (Exception e) {
                    timer.cancel();
                }
            }
        }, 250, 500);
    }

    /**
     * Animates a view's width linearly between two pixel values by rewriting its layout params on
     * each frame; setParams must be called before each start.
     */
    class KResizeAnimation extends Animation {
        private int startWidth;
        private int deltaWidth;
        private View view;

        public KResizeAnimation(View v) {
            view = v;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // With a start of 3 and a delta of 375, interpolatedTime 0.5 gives 3 + 187.5,
            // truncated to 190 pixels.
            view.getLayoutParams().width = (int) (startWidth + deltaWidth * interpolatedTime);
            view.requestLayout();
        }

        public void setParams(int startWidth, int endWidth) {
            this.startWidth = startWidth;
            deltaWidth = endWidth - this.startWidth;
        }

        @Override
        public void setDuration(long durationMillis) {
            super.setDuration(durationMillis);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
