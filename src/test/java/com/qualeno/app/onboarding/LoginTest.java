/*
 * Goes through the onboarding login pages, starting from the welcome screen's add-bulb button,
 * with a UserHome and a Launcher that try-with-resources closes. The first test creates an account
 * with a password through the client and the cloud, then clears the session. It then checks the
 * email page's rejections, the wrong-password alert, the forgot-password toast and sign-in with
 * the right password. The second shows an unknown email signing up straight away. Both end on
 * MainActivity with credentials stored for the email that was entered.
 */
package com.qualeno.app.onboarding;

import static com.qualeno.app.onboarding.Pages.enter;
import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;

import com.qualeno.app.Launcher;
import com.qualeno.app.MainActivity;
import com.qualeno.app.UserHome;
import com.qualeno.lifx.beta.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in through the onboarding pages, from the welcome screen's add-a-bulb. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String EMAIL = "ada@example.com";

    /**
     * Waits until onboarding shows a page of the given fragment class, then returns that page cast
     * to the class; the cast throws if the shown page changes between the wait and the read.
     */
    private static <F extends Fragment> F waitForPage(OnboardingActivity onboarding, Class<F> type) throws InterruptedException {
        waitFor("the page " + type.getSimpleName(), () -> Pages.showing(onboarding, type));
        return type.cast(Pages.page(onboarding));
    }

    /**
     * Launches the welcome screen, taps add bulb, and returns the activity the launcher follows to
     * as an OnboardingActivity.
     */
    private static OnboardingActivity loginPage(Launcher launcher) {
        launcher.launch().findViewById(R.id.btn_add_bulb).performClick();
        return (OnboardingActivity) launcher.follow();
    }

    @Test
    public void anAccountsEmailAsksForItsPasswordWhichSignsIn() throws Exception {
        try (UserHome home = new UserHome(false); Launcher launcher = new Launcher(home.app)) {
            // An account with a password, from another phone.
            UserHome.result(home.client.getAuthenticationManager().signUp(EMAIL));
            UserHome.result(home.client.getAuthenticationManager().resetPassword(EMAIL));
            assertTrue(home.cloud.resetPassword(home.cloud.getPasswordResetToken(EMAIL), "secret"));
            AndroidCloudConfiguration.clearSession(home.app);

            OnboardingActivity onboarding = loginPage(launcher);
            LoginFragment login = waitForPage(onboarding, LoginFragment.class);
            // An empty email and one ending at the @ each raise their own toast, and only the full
            // address moves on to the password page.
            enter(login, R.id.email, "");
            assertEquals(home.app.getString(R.string.onboard_login_no_email), ShadowToast.getTextOfLatestToast());
            enter(login, R.id.email, "ada@");
            assertEquals(home.app.getString(R.string.onboard_login_invalid_email), ShadowToast.getTextOfLatestToast());
            enter(login, R.id.email, EMAIL);

            PasswordFragment password = waitForPage(onboarding, PasswordFragment.class);
            // A wrong password raises an alert whose message names the email; the alert is
            // dismissed before the page is used again.
            enter(password, R.id.password, "guess");
            waitFor("the incorrect password message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.app.getString(R.string.onboard_incorrect_password_message, EMAIL),
                    shadowOf(wrong).getMessage().toString());
            wrong.dismiss();

            // Forgot password waits for the sent toast, and the cloud then holds a reset token for
            // the email.
            password.getView().findViewById(R.id.forgot_password).performClick();
            String sent = home.app.getString(R.string.onboard_login_password_sent_email, EMAIL);
            waitFor("the reset sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
            assertNotNull(home.cloud.getPasswordResetToken(EMAIL));

            // The right password signs in, so launcher.follow() reaches MainActivity and the
            // stored credentials carry the email.
            enter(password, R.id.password, "secret");
            waitFor("signed in", () -> launcher.follow() instanceof MainActivity);
            assertEquals(EMAIL, AndroidCloudConfiguration.loadCredentials(home.app).getEmail());
        }
    }

    @Test
    public void aNewEmailSignsUp() throws Exception {
        try (UserHome home = new UserHome(false); Launcher launcher = new Launcher(home.app)) {
            OnboardingActivity onboarding = loginPage(launcher);
            // Nothing is stored before the email is entered, so the email stored afterwards comes
            // from this sign-up.
            assertNull(AndroidCloudConfiguration.loadCredentials(home.app));
            enter(waitForPage(onboarding, LoginFragment.class), R.id.email, "new@example.com");
            waitFor("signed up", () -> launcher.follow() instanceof MainActivity);
            assertEquals("new@example.com", AndroidCloudConfiguration.loadCredentials(home.app).getEmail());
        }
    }
}
