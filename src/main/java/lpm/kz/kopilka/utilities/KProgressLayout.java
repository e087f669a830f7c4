/*
 * Drives an indeterminate progress bar by animating the width of a LinearLayout. start shows the
 * bar's parent and grows the bar quickly from one dp to 35% of the screen, then a Timer nudges it
 * wider every half second up to 65%. stop cancels the timer, sweeps the bar to full screen width
 * and hides the parent when that sweep ends. The shared resizeAnimation and layoutParams carry the
 * width from one phase to the next, and isStarted turns repeated start or stop calls into no-ops.
 * All view changes are posted to the UI thread because the timer ticks on its own thread.
 */
package lpm.kz.kopilka.utilities;

import android.app.Activity;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class KProgressLayout {

    private Activity activity;

    private Timer timer;

    private float oneDpInPixels;
    private int screenWidth;
    private LinearLayout progressLayout;
    private LinearLayout.LayoutParams layoutParams;
    private KResizeAnimation resizeAnimation;

    private boolean isStarted = false;

    /**
     * The view and its parent must both be LinearLayouts, because both are cast to that type. The
     * bar begins one dp wide, for example 3 px on a density-3 screen.
     */
    public KProgressLayout(View view, Activity activity) {
        this.progressLayout = (LinearLayout) view;
        this.activity = activity;
        this.layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        resizeAnimation = new KResizeAnimation(view);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        // Converts one density-independent pixel to screen pixels; this value is both the starting
        // width and the basis of each timer step.
        this.oneDpInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (int) oneDpInPixels;
        view.setLayoutParams(params);
    }

    public void start () {
        // isStarted flips at once while the real work waits on the UI thread, so a second start
        // that arrives before that work runs is still ignored.
        if (isStarted) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutParams.width = (int) oneDpInPixels;
                progressLayout.setLayoutParams(layoutParams);
                ((LinearLayout)progressLayout.getParent()).setVisibility(View.VISIBLE);
                resizeAnimation.setDuration(250);
                // Example: on a 1080 px wide screen the bar jumps from one dp to 378 px over 250
                // ms.
                resizeAnimation.setParams(layoutParams.width, screenWidth * 35 / 100);
                progressLayout.startAnimation(resizeAnimation);
                // The listener is replaced in each phase. Here its end hands over to the slow
                // timer growth, while stop installs a listener that hides the bar, so the stop
                // sweep never restarts the timer.
                resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Keep growing slowly once the initial jump has finished
                        KProgressLayout.this.run();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });
        isStarted = true;
    }

    public void stop () {
        if (!isStarted) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // timer is still null if stop arrives before the first jump has ended.
                if ( timer != null ) {
                    timer.cancel();
                }
                resizeAnimation.setDuration(350);
                // Sweeps from whatever width the bar has reached to the full screen width in 350
                // ms.
                resizeAnimation.setParams(layoutParams.width, screenWidth);
                progressLayout.startAnimation(resizeAnimation);
                resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((LinearLayout)progressLayout.getParent()).setVisibility(View.GONE);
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
     * A cancelled java.util.Timer cannot schedule again, so a fresh one is created each time; the
     * first tick comes after 250 ms and then every 500 ms.
     */
    private void run() {
        if (timer == null)
            timer = new Timer();
        else {
            timer.cancel();
            timer = new Timer();
        }
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Growth stops at 65% of the screen, for example 702 px on a 1080
                                // px screen, but the timer keeps ticking until stop cancels it.
                                if (layoutParams.width < (screenWidth * 65 / 100)) {
                                    ViewGroup.LayoutParams params = progressLayout.getLayoutParams();
                                    // The compound += truncates back to int. At density 3 the step
                                    // is 1.5 and adds 1 px, at density 4 it adds 2 px, and below
                                    // density 2 the floor of 1 keeps the step at 1 px.
                                    params.width += Math.max(1, oneDpInPixels / 2);
                                    progressLayout.setLayoutParams(params);
                                }
                            } catch (Exception e) {
                                // Any exception while resizing cancels the timer, so no further
                                // ticks run.
                                timer.cancel();
                            }
                        }
                    });
                } catch (Exception e) {
                    timer.cancel();
                }
            }
        }, (long) 250, (long) 500);
    }

    /**
     * A view animation that sets the layout width on each frame instead of scaling the drawing, so
     * the layout is redone as the bar grows.
     */
    class KResizeAnimation extends Animation {
        private int startWidth;
        private int deltaWidth;
        private View view;

        public KResizeAnimation(View view) {
            this.view = view;
        }

        @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Width moves linearly with interpolatedTime: setParams(3, 378) gives a delta of 375,
            // so halfway the width is 3 + 187.5, truncated to 190.
            view.getLayoutParams().width = (int)(startWidth + deltaWidth * interpolatedTime);
            view.requestLayout();
        }

        public void setParams(int startWidth, int newWidth) {
            this.startWidth = startWidth;
            this.deltaWidth = newWidth - this.startWidth;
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
