/*
 * Covers the student's side after login. The home drawer and calendar are filled by pushed
 * sessions, the device's messaging token is sent to the server, and launching again keeps the
 * stored sessions and opens a running one. The test also covers the toolbar's update item, the
 * instructor list with search, refresh and offline handling, the student's own profile, and log
 * out. Sessions reach the app through Student.push, and the local table's count is read with
 * storedSessions while the server is queried through Flow.api. Each test starts fresh through
 * Start.startProcess, which is why one seed session is always counted.
 */
package com.kg.kgprotech;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.ui.general.ActivityLogin;
import com.kg.kgprotech.ui.general.ActivitySplash;
import com.kg.kgprotech.ui.student.StudentActivityHome;
import com.kg.kgprotech.ui.student.StudentActivityInstructorDetails;
import com.kg.kgprotech.ui.student.StudentActivityInstructorListing;
import com.kg.kgprotech.ui.student.StudentActivitySummaryCall;
import com.kg.kgprotech.ui.student.StudentActivityViewMyStudentProfile;
import com.kg.kgprotech.ui.student.StudentActivityViewSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Calendar;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student's home and calendar, instructors, profile and log out. */
@RunWith(RobolectricTestRunner.class)
public class StudentHomeTest {

    @Before
    public void startProcess() throws Exception {
        Start.startProcess();
    }

    /**
     * Turns the IOException into an AssertionError so this can be called inside the waitUntil
     * lambdas, which do not declare the checked exception.
     */
    private static String serverToken() {
        try {
            return Flow.api("GET", "/api/v1/students/student-1", null).getAsJsonObject().get("firebase_token").getAsString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Schedules a session at this time through the backend and pushes it to the student. */
    private static void pushSession(String label, Calendar at) throws Exception {
        // The session is created on the server first and its returned id is then pushed, so the
        // app can fetch the session the push names.
        Student.push("newTestSession", Instructor.schedule(label, at));
    }

    private static int storedSessions(Context context) {
        // Counts the sessions in the local table and closes the cursor before returning.
        Cursor sessions = new DataBaseController(context).readAllTestSession();
        int count = sessions.getCount();
        sessions.close();
        return count;
    }

    @Test
    public void theHomeShowsTheDrawerSendsTheTokenAndTheCalendarOfSessions() throws Exception {
        StudentActivityHome home = Student.login();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // The drawer holds 4 items; items 0 and 2 are checked by their string resources.
        assertEquals(4, drawer.getAdapter().getCount());
        assertEquals(home.getString(R.string.instructors), drawer.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.help), drawer.getAdapter().getItem(2));
        assertEquals("Sam Taylor", Flow.text(home, R.id.txtUsernameAtLeftMenu));

        Calendar[] days = InstructorScreensTest.sessionDays();
        pushSession("Today's session", days[0]);
        pushSession("Other day's session", days[1]);
        pushSession("Next month's session", days[2]);
        // 4 is the seed session plus the three pushed ones.
        Flow.waitUntil("the seed session and the pushed ones", () -> storedSessions(home) == 4);
        // The server's token is made stale and the device's token is written to the user_info
        // preferences, so the next home launch must send the device's token to be seen on the
        // server.
        Flow.api("PATCH", "/api/v1/students/student-1", "{\"firebase_token\":\"stale\"}");
        home.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("firebase_token", "device-token").commit();

        // A second home activity is built, because the token is sent when the activity is created.
        StudentActivityHome calendar = Robolectric.buildActivity(StudentActivityHome.class).setup().get();
        Flow.waitUntil("the device token on the server", () -> serverToken().equals("device-token"));
        assertEquals(2, Flow.rows(calendar, R.id.listEventsCalendar));
        // The day of the second session is compared by its background's ARGB color value.
        assertEquals(0xFF00C600, ((ColorDrawable) InstructorScreensTest.day(calendar.findViewById(R.id.calendar_view), days[1]).getBackground()).getColor());
        // The first tap filters the list to today's session; the second tap turns the filter off
        // before moving to the next month.
        Flow.tap(calendar, R.id.filterTodayCalendar);
        assertEquals("Today's session;", InstructorScreensTest.rowLabels(calendar, R.id.listEventsCalendar, R.id.txtNameAtListCalendar));
        Flow.tap(calendar, R.id.filterTodayCalendar);
        InstructorScreensTest.nextMonth(calendar);
        assertTrue(InstructorScreensTest.rowLabels(calendar, R.id.listEventsCalendar, R.id.txtNameAtListCalendar).contains("Next month's session;"));
        Flow.tapRow(calendar, R.id.listEventsCalendar, 0);
        Flow.started(calendar, StudentActivityViewSession.class);
    }

    @Test
    public void mySessionsAreKeptAtEachLaunchAndARunningOneOpens() throws Exception {
        Student.login();
        String running = Instructor.scheduleSessionNow("Running session");
        // started_at is given in seconds, marking the session as already running.
        Flow.api("PATCH", "/api/v1/test-sessions/" + running, "{\"started_at\":\"" + System.currentTimeMillis() / 1000 + "\"}");
        // Opening the login form again while logged in goes through the splash screen to the
        // student home.
        ActivitySplash splash = Flow.next(LoginTest.loginForm(), ActivitySplash.class);
        StudentActivityHome home = Flow.next(splash, StudentActivityHome.class);
        // 2 is the seed session plus the running one; the splash keeps the stored sessions rather
        // than clearing them.
        assertEquals(2, storedSessions(home));
        Flow.started(home, StudentActivitySummaryCall.class);
    }

    @Test
    public void theUpdateItemReloadsMySessionsFromTheServerOnce() throws Exception {
        StudentActivityHome home = Student.login();
        Instructor.scheduleSessionNow("Today's session");
        // A copy of the first server session is re-added with another id and another student; the
        // update must not store it, which keeps the count at 2.
        JsonObject otherStudents = StandInServers.rest().list("test_sessions").get(0);
        otherStudents.addProperty("id", "test-session-9");
        otherStudents.addProperty("student_id", "student-2");
        StandInServers.rest().add("test_sessions", otherStudents);

        Menu menu = ((Toolbar) home.findViewById(R.id.app_toolbar)).getMenu();
        assertEquals(home.getString(R.string.update), menu.findItem(R.id.action_update_test_sessions).getTitle().toString());
        menu.performIdentifierAction(R.id.action_update_test_sessions, 0);
        // The refresh shows a dialog, so the test waits until it is gone before counting rows.
        Flow.waitUntil("the refresh to end", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, Flow.rows(home, R.id.listEventsCalendar));
        assertEquals(2, storedSessions(home));
    }

    @Test
    public void theInstructorsAreListedFilteredRefreshedAndShown() throws Exception {
        StudentActivityHome home = Student.login();
        InstructorScreensTest.openDrawerItem(home, 0);
        StudentActivityInstructorListing instructors = Flow.next(home, StudentActivityInstructorListing.class);
        assertEquals(1, Flow.rows(instructors, R.id.list_students_student_listing));
        // The second instructor is added on the server after the list is shown, so it appears only
        // after the refresh to 2 rows.
        Flow.addOnServer("instructors", 0, "instructor-2", "Pat Quinn");
        Flow.refreshTo(instructors, R.id.refreshLayoutAtInstructorListing, R.id.list_students_student_listing, 2);
        Flow.search(instructors, R.id.actionBarAtInstructorListing, "alex");
        assertEquals(1, Flow.rows(instructors, R.id.list_students_student_listing));
        // A null active network makes the device look offline to the listing.
        shadowOf((ConnectivityManager) instructors.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout offline = instructors.findViewById(R.id.refreshLayoutAtInstructorListing);
        // Refreshing is set on before the pull, so the assertion below shows that the offline path
        // turns it off again.
        offline.setRefreshing(true);
        Flow.pullToRefresh(instructors, R.id.refreshLayoutAtInstructorListing);
        Flow.waitForToast(instructors, R.string.no_internet_connection);
        assertFalse(offline.isRefreshing());

        Flow.tapRow(instructors, R.id.list_students_student_listing, 0);
        StudentActivityInstructorDetails details = Flow.next(instructors, StudentActivityInstructorDetails.class);
        assertEquals("Alex Morgan", Flow.text(details, R.id.txtStudentAtStudentDetails));
        assertEquals("Northside Garage", Flow.text(details, R.id.txtGarageAtStudentListing));
        Flow.tap(details, R.id.txtPhoneAtStudentDetails);
        // Tapping the phone number starts an activity with a tel: URI built from the instructor's
        // phone.
        assertEquals("tel:+44 7700 900001", shadowOf(details).getNextStartedActivity().getData().toString());
        Flow.tap(details, R.id.txtEmailAtStudentDetails);
        assertEquals("mailto:alex.morgan@kgprotech.test", shadowOf(details).getNextStartedActivity().getData().toString());
    }

    @Test
    public void myProfileShowsMySiteContactAndSessions() throws Exception {
        StudentActivityHome home = Student.login();
        pushSession("Today's session", Calendar.getInstance());
        // 2 is the seed session plus the pushed one; the profile carousel below shows both.
        Flow.waitUntil("the seed session and the pushed one", () -> storedSessions(home) == 2);
        ((NavigationView) home.findViewById(R.id.nav_view_home)).getHeaderView(0).performClick();
        StudentActivityViewMyStudentProfile profile = Flow.next(home, StudentActivityViewMyStudentProfile.class);
        assertEquals("Northside Garage", Flow.text(profile, R.id.txtGarageAtMyStudentProfile));
        assertEquals("Sam Taylor", Flow.text(profile, R.id.txtInstructorAtMyStudentProfile));
        assertEquals("sam.taylor@kgprotech.test", Flow.text(profile, R.id.txtEmailAtMyStudentProfile));
        assertEquals(2, Flow.rows(profile, R.id.recyclerCarouselAtMyStudentProfile));
    }

    @Test
    public void logOutClearsTheTokenAndTheTables() throws Exception {
        StudentActivityHome home = Student.login();
        // A token is set on the server first, so the wait below can see log out clear it to an
        // empty string.
        Flow.api("PATCH", "/api/v1/students/student-1", "{\"firebase_token\":\"device-token\"}");
        InstructorScreensTest.openDrawerItem(home, 3);
        Flow.started(home, ActivityLogin.class);
        Flow.waitUntil("the cleared token", () -> serverToken().isEmpty());
        DataBaseController db = new DataBaseController(home);
        // Each of these five local tables must be empty after log out, and each cursor is closed
        // after its check.
        for (Cursor table : new Cursor[]{db.readAllPreferences(), db.readMyAccount(), db.readAllAccount(), db.readAllSite(), db.readAllTestSession()}) {
            assertEquals(0, table.getCount());
            table.close();
        }
        assertTrue(home.isFinishing());
    }
}
