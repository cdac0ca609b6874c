package com.qualeno.app.onboarding;

import android.app.Fragment;
import android.widget.TextView;

import com.qualeno.lifx.beta.R;

/** The onboarding pages as a user meets them. */
final class Pages {

    private Pages() {
    }

    /** The page on show. */
    static Fragment page(OnboardingActivity onboarding) {
        return onboarding.fragmentAdapter.getItem(onboarding.pager.getCurrentItem());
    }

    /** Whether a page of this type is on show, with its views. */
    static boolean showing(OnboardingActivity onboarding, Class<? extends Fragment> type) {
        return type.isInstance(page(onboarding)) && page(onboarding).getView() != null;
    }

    /** Types the text in the page's field and taps its continue button. */
    static void enter(Fragment page, int field, String text) {
        ((TextView) page.getView().findViewById(field)).setText(text);
        page.getView().findViewById(R.id.btn_continue).performClick();
    }
}
