package com.qualeno.app.onboarding.tasks;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;

import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.standin.BulbStandIn;
import com.qualeno.standin.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The sign-in tasks, as the login and password pages run them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String EMAIL = "ada@example.com";

    /** Where the tasks report, as the login and password pages do. */
    public static class Page extends Fragment implements AuthenticateTask$AuthenticationListener,
            ResetPasswordTask.PasswordResetListener {
        final List<Object> reports = new ArrayList<>();

        @Override
        public void onAuthenticated() {
            reports.add("signed in");
        }

        @Override
        public void onAuthenticationFailed(CloudError error) {
            reports.add(error);
        }

        @Override
        public void onPasswordReset(CloudError error) {
            reports.add(error == null ? "reset sent" : error);
        }
    }

    private CloudStandIn cloud;
    private Application app;
    private ServiceController<LifxService> lifxService;
    private Page page;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(56780, BulbStandIn.DEFAULT_PORT);
        app = AppHost.onWifi();
        lifxService = AppHost.startLifxService(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new Page();
        activity.getFragmentManager().beginTransaction().add(page, "page").commitNow();
    }

    @After
    public void tearDown() {
        lifxService.destroy();
        cloud.close();
    }

    /** Runs a task as the pages do, and gives what it reported. */
    private Object run(Class<? extends ProgressDialog.ProgressTask> task, Bundle args) throws InterruptedException {
        int reported = page.reports.size();
        ProgressDialog.show(page, task, args, true);
        waitFor(task.getSimpleName(), () -> page.reports.size() > reported);
        return page.reports.get(reported);
    }

    @Test
    public void aNewEmailSignsUpResetsItsPasswordAndSignsIn() throws Exception {
        assertEquals("signed in", run(AuthenticateTask.class, AuthenticateTask.createArgs(EMAIL)));
        assertEquals(EMAIL, AndroidCloudConfiguration.loadCredentials(app).getEmail());
        // The login page asks for the password of an email that has an account.
        assertEquals(1003, ((CloudError) run(AuthenticateTask.class, AuthenticateTask.createArgs(EMAIL))).code);

        assertEquals("reset sent", run(ResetPasswordTask.class, ResetPasswordTask.createArguments(EMAIL)));
        assertTrue(cloud.resetPassword(cloud.getPasswordResetToken(EMAIL), "secret"));

        // A wrong password is the cloud's answer, not a failed request.
        CloudError wrong = (CloudError) run(AuthenticateTask.class, AuthenticateTask.createArgs(EMAIL, "guess"));
        assertNull(wrong.throwable);
        assertEquals("signed in", run(AuthenticateTask.class, AuthenticateTask.createArgs(EMAIL, "secret")));
        assertEquals(EMAIL, AndroidCloudConfiguration.loadCredentials(app).getEmail());
    }
}
