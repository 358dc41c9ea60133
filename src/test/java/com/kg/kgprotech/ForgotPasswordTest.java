/*
 * Checks the forgot-password link on the login screen. Tapped before the test types any email, it
 * shows the email-required toast. After a known address is typed, the same tap shows the toast
 * saying a reset mail was sent.
 */
package com.kg.kgprotech;

import com.kg.kgprotech.ui.general.ActivityLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Before
    public void startProcess() throws Exception {
        // Each test begins with this process start before it touches the app.
        Start.startProcess();
    }

    @Test
    public void anEmailIsNeededAndAKnownOneGetsTheResetMail() {
        ActivityLogin login = LoginTest.loginForm();
        Flow.tapText(login, R.string.forgot_password);
        Flow.waitForToast(login, R.string.email_are_required);
        Flow.type(login, R.id.txtEmailAtActivityLogin, "sam.taylor@kgprotech.test");
        Flow.tapText(login, R.string.forgot_password);
        Flow.waitForToast(login, R.string.we_sent_email_to_reset_password);
    }
}
