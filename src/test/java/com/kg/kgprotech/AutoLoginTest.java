/*
 * Robolectric tests of what happens when the login screen opens again after a successful login.
 * With network, the stored tokens lead through ActivitySplash, which syncs data again. Without
 * network, the stored account opens its home screen directly. Each test logs in through LoginTest
 * first, then relaunches and checks the screen reached, the local SQLite rows and the messages
 * shown.
 */
package com.kg.kgprotech;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.kg.kgprotech.controller.CreateDataBase;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.ui.general.ActivityLogin;
import com.kg.kgprotech.ui.general.ActivitySplash;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.kg.kgprotech.ui.student.StudentActivityHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Before
    public void startProcess() throws Exception {
        Start.startProcess();
    }

    /**
     * Reads AccessToken from the first Preferences row, so the test can compare the token before
     * and after a refresh.
     */
    private static String accessToken(Context context) {
        Cursor cursor = new DataBaseController(context).readAllPreferences();
        cursor.moveToFirst();
        String token = cursor.getString(cursor.getColumnIndex("AccessToken"));
        cursor.close();
        return token;
    }

    @Test
    public void storedTokensSyncAgainThroughTheSplashAndRefreshAfterADay() {
        ActivityLogin login = LoginTest.loginForm();
        LoginTest.submit(login, "alex.morgan@kgprotech.test", "instructor-password");
        Flow.next(login, ActivityHome.class);
        String firstToken = accessToken(login);
        // Moves the stored Timestamp back one day, 24 × 3600 × 1000 = 86,400,000 ms, which should
        // make the relaunch refresh the tokens; the value is written as a string of milliseconds.
        new CreateDataBase(login).getWritableDatabase().execSQL("UPDATE Preferences SET Timestamp = ?",
                new Object[]{String.valueOf(System.currentTimeMillis() - 24 * 3600 * 1000L)});
        Flow.addOnServer("sites", 1, "site-3", "Riverside Autos");

        ActivityLogin relaunch = LoginTest.loginForm();
        ActivitySplash splash = Flow.next(relaunch, ActivitySplash.class);
        Flow.next(splash, ActivityHome.class);
        assertEquals(splash.getString(R.string.checking_connector_update), Flow.text(splash, R.id.txtStatusAtSplash));
        Cursor sites = new DataBaseController(splash).readAllSite();
        // Three local sites means the sync picked up site-3, which was added only on the server
        // after the first login.
        assertEquals(3, sites.getCount());
        sites.close();
        assertNotEquals(firstToken, accessToken(splash));
    }

    @Test
    public void offlineTheStoredAccountOpensItsHomeWithAWarning() {
        ActivityLogin login = LoginTest.loginForm();
        LoginTest.submit(login, "sam.taylor@kgprotech.test", "student-password");
        Flow.next(login, StudentActivityHome.class);
        Cursor me = new DataBaseController(login).readMyAccount();
        assertEquals("student-1", me.getString(me.getColumnIndex(Account.UUID)));
        me.close();

        // With no active network, ConnectionTest.isConnected returns false for the relaunch.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityLogin relaunch = LoginTest.loginForm();
        Flow.next(relaunch, StudentActivityHome.class);
        Flow.waitForToast(relaunch, R.string.local_data_may_be_outdated);
    }

    @Test
    public void aSplashStartedWithoutTheRoleTakesTheStudentPath() {
        ActivityLogin login = LoginTest.loginForm();
        LoginTest.submit(login, "sam.taylor@kgprotech.test", "student-password");
        Flow.next(login, StudentActivityHome.class);
        // The Intent carries only a from extra and no role, so the splash screen has to choose the
        // student home by itself.
        Intent withoutRole = new Intent(login, ActivitySplash.class).putExtra("from", "a notification");
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, withoutRole).setup().get();
        Flow.next(splash, StudentActivityHome.class);
    }
}
