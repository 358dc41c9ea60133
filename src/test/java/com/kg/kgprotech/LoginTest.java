/*
 * Runs the login screen against the servers that StandInServers starts. It covers an instructor
 * login that fills the local tables, a student login, refused input, a refused profile request and
 * a refused sync request. Every test starts with Start.startProcess, so each one begins with fresh
 * servers and Firebase. The helpers loginForm and submit are package-visible because other tests
 * reuse them to log in.
 */
package com.kg.kgprotech;

import android.database.Cursor;

import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.ui.general.ActivityLogin;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.kg.kgprotech.ui.student.StudentActivityHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void startProcess() throws Exception {
        Start.startProcess();
    }

    /**
     * Builds the login activity from the same intent the launcher sends, so a test starts where a
     * real launch would.
     */
    static ActivityLogin loginForm() {
        return Robolectric.buildActivity(ActivityLogin.class, Start.launcherIntent()).setup().get();
    }

    static void submit(ActivityLogin login, String email, String password) {
        Flow.type(login, R.id.txtEmailAtActivityLogin, email);
        Flow.type(login, R.id.txtPasswordAtActivityLogin, password);
        Flow.tap(login, R.id.buttonLogin);
    }

    /**
     * Closes the cursor after reading its size, so the assertions below leave no cursor open.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void instructorLoginSyncsTheSiteAndOpensTheDashboard() {
        ActivityLogin login = loginForm();
        submit(login, "alex.morgan@kgprotech.test", "instructor-password");
        Flow.next(login, ActivityHome.class);

        DataBaseController db = new DataBaseController(login);
        // These counts are the rows the instructor's sync stores in each local table, so they
        // change whenever the server's seed data changes.
        assertEquals(2, count(db.readAllSite()));
        assertEquals(2, count(db.readAllAccount()));
        assertEquals(4, count(db.readAllBox()));
        assertEquals(1, count(db.readAllTestSession()));
        assertEquals(4, count(db.readAllConnector()));
        assertTrue(login.isFinishing());
    }

    @Test
    public void studentLoginOpensTheStudentHome() {
        ActivityLogin login = loginForm();
        submit(login, "sam.taylor@kgprotech.test", "student-password");
        Flow.next(login, StudentActivityHome.class);
    }

    @Test
    public void wrongPasswordAndMissingEmailAreRefused() {
        ActivityLogin login = loginForm();
        submit(login, "alex.morgan@kgprotech.test", "not-the-password");
        Flow.waitForToast(login, R.string.wrong_email_or_password);
        // The same form is reused after the failed try, which shows that a refused login leaves
        // the screen usable and that an empty email is caught before any request.
        submit(login, "", "instructor-password");
        Flow.waitForToast(login, R.string.username_required);
    }

    @Test
    public void aFailedProfileRequestEndsTheLoginWithAnError() {
        // The failure is registered before the form is built, so the first profile request of the
        // login gets the 401.
        StandInServers.fail("GET /userinfo", 401);
        ActivityLogin login = loginForm();
        submit(login, "alex.morgan@kgprotech.test", "instructor-password");
        Flow.waitForToast(login, R.string.error_try_again);
        // After the error, the progress dialog must be dismissed rather than left on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSyncThatTheServerKeepsRefusingGetsAFewTriesAndEndsWithAnError() {
        // This request is refused with 500 on every try, so each retry fails as well.
        StandInServers.fail("GET /api/v1/test-sessions", 500);
        ActivityLogin login = loginForm();
        submit(login, "alex.morgan@kgprotech.test", "instructor-password");
        Flow.waitForToast(login, R.string.error_try_again);
        // The refused request is counted exactly MAX_ATTEMPTS times, which ties this test to the
        // retry limit in ServerController, and the login stays open.
        assertEquals(ServerController.MAX_ATTEMPTS, StandInServers.failed("GET /api/v1/test-sessions"));
        assertFalse(login.isFinishing());
    }
}
