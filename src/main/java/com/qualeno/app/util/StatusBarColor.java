/*
 * Animates a window's status bar color. An animator drives phase from 0 to 1 through
 * PHASE_PROPERTY, whose setter blends animColor over startColor channel by channel and writes the
 * result to the window. As an AnimatorListener, the class resets startColor to the current bar
 * color when an animation ends or is cancelled. It also clears animator when that animator is the
 * one that finished.
 */
package com.qualeno.app.util;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.util.Property;
import android.view.Window;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StatusBarColor implements Animator.AnimatorListener {

    public static final Property<StatusBarColor, Float> PHASE_PROPERTY =
            new Property<StatusBarColor, Float>(Float.class, "PHASE") {
                @Override
                public final Float get(StatusBarColor object) {
                    return object.phase;
                }

                @Override
                public final void set(StatusBarColor object, Float value) {
                    object.phase = value;
                    // At phase 0.25 each channel takes 25% of animColor and 75% of startColor; a
                    // red of 200 over 0 gives 50. Alpha is fixed at 255.
                    float invPhase = 1.0f - value;
                    int mixColor = Color.argb(
                            255,
                            (int) (Color.red(object.animColor) * value + invPhase * Color.red(object.startColor)),
                            (int) (Color.green(object.animColor) * value + invPhase * Color.green(object.startColor)),
                            (int) (Color.blue(object.animColor) * value + invPhase * Color.blue(object.startColor)));
                    object.window.setStatusBarColor(mixColor);
                }
            };

    final Window window;
    public final int endColor;

    public int animColor;
    public int startColor;
    public float phase;

    public Animator animator;

    public StatusBarColor(Window window, int endColor) {
        this.window = window;
        this.endColor = endColor;

        startColor = window.getStatusBarColor();
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        startColor = window.getStatusBarColor();

        // The field is cleared only when the finished animation is the stored one, so a newer
        // animator assigned in the meantime is kept.
        if (animator == animation) {
            animator = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Cancelling counts as ending, so the color where the animation stopped becomes the next
        // start color.
        onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
