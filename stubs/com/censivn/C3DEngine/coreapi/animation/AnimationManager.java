// Stand-in for the C3DEngine 3D engine (com.censivn.C3DEngine): runs one animation per object, on
// a ValueAnimator of the main looper. The animation's own duration, when set, wins over the one
// given to start.
package com.censivn.C3DEngine.coreapi.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import java.util.HashMap;
import java.util.Map;

public class AnimationManager {
    private static final Map<Object, ValueAnimator> running = new HashMap<Object, ValueAnimator>();

    public static void start(final Object object, int duration, final Animation animation) {
        stop(object);
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animation.getDuration() > 0 ? animation.getDuration() : duration);
        if (animation.getEasing() == null) {
            animator.setInterpolator(new LinearInterpolator());
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                animation.step((Float) a.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator a) {
                animation.onStart();
            }

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (running.get(object) == animator) {
                    running.remove(object);
                }
                if (!cancelled) {
                    animation.onComplete();
                }
            }
        });
        running.put(object, animator);
        animation.begin(object);
        animator.start();
    }

    public static void stop(Object object) {
        ValueAnimator animator = running.remove(object);
        if (animator != null) {
            animator.cancel();
        }
    }

    public static void pause(Object object) {
        ValueAnimator animator = running.get(object);
        if (animator != null) {
            animator.pause();
        }
    }

    public static void resume(Object object) {
        ValueAnimator animator = running.get(object);
        if (animator != null) {
            animator.resume();
        }
    }
}
