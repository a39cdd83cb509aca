/*
 * Stand-in for LoadingDots (com.eyalbira.loadingdots), which is not served here: a row of three
 * small round dots that bounce one after another while the view is visible.
 */
package com.eyalbira.loadingdots;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

public class LoadingDots extends LinearLayout {

    private static final int DOTS = 3;

    private final int dotsSize;
    // Runs from 0 to DOTS + 1: dot i is in the air while the value goes from i to i + 1.
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, DOTS + 1);

    public LoadingDots(Context context) {
        this(context, null);
    }

    public LoadingDots(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingDots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotsSize = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < DOTS; i++) {
            GradientDrawable oval = new GradientDrawable();
            oval.setShape(GradientDrawable.OVAL);
            oval.setColor(Color.GRAY);
            View dot = new View(context);
            dot.setBackground(oval);
            // Room above each dot for its bounce, and a gap between the dots.
            LayoutParams params = new LayoutParams(dotsSize, dotsSize);
            params.setMargins(dotsSize / 2, dotsSize, dotsSize / 2, 0);
            addView(dot, params);
        }
        animator.setDuration(400L * (DOTS + 1));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            float step = (Float) animation.getAnimatedValue();
            for (int i = 0; i < DOTS; i++) {
                float phase = step - i;
                float lift = phase > 0 && phase < 1 ? (float) Math.sin(Math.PI * phase) : 0f;
                getChildAt(i).setTranslationY(-lift * dotsSize);
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            stopAnimation();
        } else if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    public final void stopAnimation() {
        // Ending on the last value puts every dot back on the baseline.
        animator.end();
    }

    public int getDotsSize() {
        return dotsSize;
    }
}
