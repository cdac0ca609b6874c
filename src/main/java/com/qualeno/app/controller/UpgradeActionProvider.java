/*
 * Shows an action-bar item while the current light can be upgraded and reacts to taps by starting
 * onboarding or an over-the-air update prompt. Callers pass the activity and light to update,
 * which derives two flags. visible means the light is unowned and either onboardable or on
 * OTA-compatible hardware; finalized means it is onboardable. applyState cross-fades the loading
 * view and the finalize icon when both views are bound, stores both flags, and on API 16+ asks the
 * framework to re-read isVisible. ButterKnife binds the views in onCreateActionView; before that,
 * applyState only records the flags.
 */
package com.qualeno.app.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.qualeno.app.list.OTADialogFragment;
import com.qualeno.app.onboarding.OnboardingActivity;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.beta.R;
import com.qualeno.ota.v1.LifxAndroidOTAv1;

import java.util.ArrayList;

public class UpgradeActionProvider extends ActionProvider {
    /**
     * Last applied visibility, returned by isVisible and changed only in applyState.
     */
    private boolean visible;
    private Light light;
    private Activity activity;
    private Context context;

    public UpgradeActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateActionView() {
        View actionView = LayoutInflater.from(context).inflate(R.layout.action_upgrade, null);
        ButterKnife.inject(this, actionView);
        // Uses the light stored by the last update call. A fresh provider has this.visible false,
        // so an upgradable light starts with the loading view shown and the icon hidden.
        applyState(isUpgradable(light), canOnboard(light));
        return actionView;
    }

    @Override
    public View onCreateActionView(MenuItem forItem) {
        return onCreateActionView();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean overridesItemVisibility() {
        // Returning true makes the menu use isVisible instead of the item's own visibility flag.
        return true;
    }

    /**
     * Example: an unowned legacy light on OTA-compatible hardware is visible but not finalized,
     * and an owned light is never visible.
     */
    private static boolean isUpgradable(Light light) {
        return light != null && !light.hasAnOwner() && (canOnboard(light) || LifxAndroidOTAv1.isCompatibleHardware(light));
    }

    private static boolean canOnboard(Light light) {
        return light != null && !light.isLegacy() && !light.hasAnOwner();
    }

    /**
     * Update the upgrade action view
     *
     * @return true if the visibility of the action item has changed, and it needs to appear or disappear
     */
    public final boolean update(Activity activity, Light light) {
        this.activity = activity;
        boolean visible = isUpgradable(light);
        boolean finalized = canOnboard(light);
        // Both comparisons are against the last applied state, so calling again with an unchanged
        // light changes nothing. Only a visibility change is reported; a finalized-only change
        // updates the views but returns false.
        boolean visibilityDidChange = visible != this.visible;
        boolean finalizedDidChange = finalized != this.finalized;
        if (visibilityDidChange || finalizedDidChange) {
            applyState(visible, finalized);
        }
        // Stored for onUpgradeClicked and for a later onCreateActionView.
        this.light = light;
        return visibilityDidChange;
    }

    @InjectView(R.id.loading)
    View loadingView;

    @InjectView(R.id.finalize)
    ImageButton finalizeIndicator;

    /**
     * Last applied onboardable state, written at the end of every applyState call.
     */
    boolean finalized;

    private void applyState(boolean visible, boolean finalized) {
        // Both views stay null until onCreateActionView injects them, and the animation code is
        // skipped until then.
        if (finalizeIndicator != null && loadingView != null) {
            // A newly visible item starts from a known state: loading view opaque, icon
            // transparent.
            if (!this.visible && visible) {
                loadingView.setAlpha(1);
                finalizeIndicator.setAlpha(0);
            }

            if (visible) {
                // When the item was already shown and finalized flipped, the loading view pulses 0
                // to 1 to 0 over 3600 ms. Meanwhile the icon fades out in 900 ms, swaps its image,
                // and fades back in 900 ms.
                if (this.visible && this.finalized != finalized) {
                    loadingView.clearAnimation();
                    finalizeIndicator.clearAnimation();
                    loadingView.setAlpha(0);
                    finalizeIndicator.setAlpha(1);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(loadingView, View.ALPHA, 0, 1, 0).setDuration(3600);
                    animator.start();

                    finalizeIndicator.animate()
                            .alpha(0)
                            .setDuration(900)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    finalizeIndicator.setImageResource(UpgradeActionProvider.this.finalized ? R.drawable.ic_menu_finalize : R.drawable.ic_menu_updating_noanim);
                                    finalizeIndicator.animate()
                                            .setListener(null)
                                            .alpha(1)
                                            .setDuration(900)
                                            .start();
                                }
                            })
                            .start();
                } else {
                    // Worked case, newly visible: the icon gets its image and fades from 0 to 1
                    // after 800 ms over 1000 ms. The loading view fades from 1 to 0 after 500 ms
                    // over 1300 ms.
                    finalizeIndicator.setImageResource(finalized ? R.drawable.ic_menu_finalize : R.drawable.ic_menu_updating_noanim);
                    finalizeIndicator.clearAnimation();
                    if (finalizeIndicator.getAlpha() < 0.999f) {
                        finalizeIndicator.animate()
                                .alpha(1)
                                .setDuration(1000)
                                .setStartDelay(800)
                                .start();
                    }

                    if (loadingView.getAlpha() > 0.001) {
                        loadingView.clearAnimation();
                        loadingView.animate().alpha(0).setStartDelay(500).setDuration(1300).start();
                    }
                }
            } else {
                finalizeIndicator.clearAnimation();
                // If the item was showing, the icon fades out in 200 ms; otherwise both views are
                // zeroed at once.
                if (this.visible) {
                    finalizeIndicator.animate().alpha(0).setDuration(200).start();
                } else {
                    finalizeIndicator.setAlpha(0);
                    loadingView.setAlpha(0);
                }
            }
        }

        if (this.visible != visible) {
            this.visible = visible;
            // refreshVisibility exists only from API 16.
            if (Build.VERSION.SDK_INT >= 16) {
                refreshVisibility();
            }
        }

        this.finalized = finalized;
    }

    @OnClick({R.id.loading, R.id.finalize})
    public final void onUpgradeClicked() {
        // Onboarding receives the light's ID in a one-element list. Without an activity, only a
        // toast is shown.
        if (canOnboard(light)) {
            ArrayList<String> lights = new ArrayList<>(1);
            lights.add(light.getID().toString());
            context.startActivity(new Intent(context, OnboardingActivity.class)
                    .putExtra(OnboardingActivity.CLAIM_EXTRA, lights));
        } else if (activity != null) {
            OTADialogFragment.showIfNeeded(activity, true);
        } else {
            Toast.makeText(context, R.string.updating_alert_message, Toast.LENGTH_SHORT).show();
        }
    }
}
