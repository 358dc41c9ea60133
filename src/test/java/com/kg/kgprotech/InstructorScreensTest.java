package com.kg.kgprotech;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.imanoweb.calendarview.DayView;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.ui.general.ActivityLogin;
import com.kg.kgprotech.ui.instructor.ActivityCalendar;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.kg.kgprotech.ui.instructor.ActivitySetupSession;
import com.kg.kgprotech.ui.instructor.ActivityStudentDetails;
import com.kg.kgprotech.ui.instructor.ActivityStudentListing;
import com.kg.kgprotech.ui.instructor.ActivityViewMyInstructorProfile;
import com.kg.kgprotech.ui.instructor.ActivityViewSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The instructor's calendar, students, profile and log out. */
@RunWith(RobolectricTestRunner.class)
public class InstructorScreensTest {

    @Before
    public void startProcess() throws Exception {
        Start.startProcess();
    }

    /**
     * Clicks a drawer entry as ListView would, passing a freshly built row view and using the
     * position as the row id. The tests below use 0 for students, 1 for the calendar and 2 for
     * logout.
     */
    static void openDrawerItem(android.app.Activity home, int position) {
        ListView drawer = home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        Flow.idle();
    }

    /**
     * Appends a semicolon after each row's label, so rows A and B give "A;B;" and one row can be
     * matched exactly. Flow.rows is re-read on every pass, and each read idles the main looper.
     */
    static String rowLabels(android.app.Activity screen, int list, int label) {
        StringBuilder labels = new StringBuilder();
        for (int row = 0; row < Flow.rows(screen, list); row++) {
            labels.append(Flow.rowText(screen, list, row, label)).append(';');
        }
        return labels.toString();
    }

    /**
     * Depth-first search for an enabled DayView that has a date. It compares only DAY_OF_YEAR, not
     * the year, and returns the first match or null.
     */
    static DayView day(View root, Calendar date) {
        if (root instanceof DayView && ((DayView) root).getDate() != null && root.isEnabled()) {
            Calendar shown = Calendar.getInstance();
            shown.setTime(((DayView) root).getDate());
            if (shown.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                return (DayView) root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                DayView found = day(((ViewGroup) root).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Finds the forward arrow by its content description "Next month" and clicks the first view
     * found. An empty result throws IndexOutOfBoundsException.
     */
    static void nextMonth(android.app.Activity screen) {
        ArrayList<View> next = new ArrayList<>();
        screen.findViewById(R.id.calendar_view).findViewsWithText(next, "Next month", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        next.get(0).performClick();
        Flow.idle();
    }

    /** Today, another day of this month, and the first day of next month. */
    static Calendar[] sessionDays() {
        Calendar today = Calendar.getInstance();
        Calendar otherDay = (Calendar) today.clone();
        // The other day is the 2nd when today is the 1st and the 1st otherwise, so it never equals
        // today but stays in this month. For example, 15 March gives 1 March.
        otherDay.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        Calendar nextMonth = (Calendar) today.clone();
        // Setting the day to 1 before adding a month always yields the first of next month. 15
        // March gives 1 April, and 1 December rolls over to 1 January of the next year.
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        return new Calendar[]{today, otherDay, nextMonth};
    }

    @Test
    public void theCalendarListsTheMonthMarksItsDaysAndFiltersToday() throws Exception {
        Calendar[] days = sessionDays();
        // All three sessions exist on the backend before login, so the calendar screen loads them
        // when it opens.
        Instructor.schedule("Today's session", days[0]);
        Instructor.schedule("Other day's session", days[1]);
        Instructor.schedule("Next month's session", days[2]);
        ActivityHome home = Instructor.login();
        openDrawerItem(home, 1);
        ActivityCalendar calendar = Flow.next(home, ActivityCalendar.class);

        // Two rows are expected, one for today and one for the other day of this month. The
        // next-month session is not counted here.
        assertEquals(2, Flow.rows(calendar, R.id.listEventsCalendar));
        // The cell of a day with a session is expected to have the solid colour 0xFF00C600 as its
        // background.
        assertEquals(0xFF00C600, ((ColorDrawable) day(calendar.findViewById(R.id.calendar_view), days[1]).getBackground()).getColor());
        // The first Today tap leaves only today's session. The second tap restores both rows.
        Flow.tapText(calendar, R.string.today);
        assertEquals("Today's session;", rowLabels(calendar, R.id.listEventsCalendar, R.id.txtNameAtListCalendar));
        Flow.tapText(calendar, R.string.today);
        assertEquals(2, Flow.rows(calendar, R.id.listEventsCalendar));

        nextMonth(calendar);
        // After paging forward, the test only checks that the next-month session is among the
        // labels.
        assertTrue(rowLabels(calendar, R.id.listEventsCalendar, R.id.txtNameAtListCalendar).contains("Next month's session;"));
        // Tapping the first row must start ActivityViewSession.
        Flow.tapRow(calendar, R.id.listEventsCalendar, 0);
        Flow.started(calendar, ActivityViewSession.class);
    }

    @Test
    public void theStudentsAreListedFilteredRefreshedAndAddedToASession() throws Exception {
        ActivityHome home = Instructor.login();
        openDrawerItem(home, 0);
        ActivityStudentListing students = Flow.next(home, ActivityStudentListing.class);
        // The seed has two students. A third is copied on the server from index 1 under the id
        // student-4, and the refresh must bring the count to 3.
        assertEquals(2, Flow.rows(students, R.id.list_students_student_listing));
        Flow.addOnServer("students", 1, "student-4", "Casey Wood");
        Flow.refreshTo(students, R.id.refreshLayoutAtStudentListing, R.id.list_students_student_listing, 3);
        // Searching for "sam" leaves one row, the seed student whose details are checked next.
        Flow.search(students, R.id.actionBarAtStudentListing, "sam");
        assertEquals(1, Flow.rows(students, R.id.list_students_student_listing));

        Flow.tapRow(students, R.id.list_students_student_listing, 0);
        ActivityStudentDetails details = Flow.next(students, ActivityStudentDetails.class);
        assertEquals("Sam Taylor", Flow.text(details, R.id.txtStudentAtStudentDetails));
        assertEquals("Northside Garage", Flow.text(details, R.id.txtGarageAtStudentListing));
        // One carousel item for this student. The add-to-session action passes the student's name
        // into ActivitySetupSession.
        assertEquals(1, Flow.rows(details, R.id.recyclerCarousel));
        Flow.tapText(details, R.string.add_to_session);
        ActivitySetupSession setup = Flow.next(details, ActivitySetupSession.class);
        assertEquals("Sam Taylor", Flow.text(setup, R.id.txt_user_name_setup_session_activity));
    }

    @Test
    public void theStudentListSwitchesBetweenMyAndAllStudents() {
        ActivityHome home = Instructor.login();
        openDrawerItem(home, 0);
        ActivityStudentListing students = Flow.next(home, ActivityStudentListing.class);
        // Each tapped filter button is expected to turn its text white.
        Flow.tap(students, R.id.btnAllStudentsAtStudentListing);
        assertEquals(students.getColor(R.color.white), ((android.widget.Button) students.findViewById(R.id.btnAllStudentsAtStudentListing)).getCurrentTextColor());
        Flow.tap(students, R.id.btnMyStudentsAtStudentListing);
        assertEquals(students.getColor(R.color.white), ((android.widget.Button) students.findViewById(R.id.btnMyStudentsAtStudentListing)).getCurrentTextColor());
    }

    @Test
    public void myProfileShowsMySitesContactAndSessionsAndOpensTheDialerAndMail() {
        ActivityHome home = Instructor.login();
        ((NavigationView) home.findViewById(R.id.nav_view_home)).getHeaderView(0).performClick();
        // Clicking the navigation drawer's header view opens the instructor's own profile with two
        // sites and one carousel item.
        ActivityViewMyInstructorProfile profile = Flow.next(home, ActivityViewMyInstructorProfile.class);
        assertEquals("Alex Morgan", Flow.text(profile, R.id.txtInstructorAtInstructorDetails));
        assertEquals(2, Flow.rows(profile, R.id.recyclerSitesAtInstructorDetails));
        assertEquals(1, Flow.rows(profile, R.id.recyclerCarouselAtInstructorDetails));

        // The phone tap starts ACTION_DIAL with a tel: URI. The mail tap starts a wrapping intent,
        // so the SENDTO intent is read from its EXTRA_INTENT extra.
        Flow.tap(profile, R.id.txtPhoneAtInstructorDetails);
        Intent dial = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+44 7700 900001", dial.getData().toString());
        Flow.tap(profile, R.id.txtEmailAtInstructorDetails);
        Intent mail = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("alex.morgan@kgprotech.test", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void logOutClearsTheTokenTheAccountAndTheTables() throws Exception {
        ActivityHome home = Instructor.login();
        // A token is stored on the server first, so logout has a non-empty value to clear.
        Flow.api("PATCH", "/api/v1/instructors/" + Instructor.ID, "{\"firebase_token\":\"device-token\"}");
        openDrawerItem(home, 2);
        Flow.started(home, ActivityLogin.class);
        // The instructor is checked as the first record of the backend's instructors list.
        Flow.waitUntil("the cleared token", () -> StandInServers.rest().list("instructors").get(0).get("firebase_token").getAsString().isEmpty());
        // The user_info preferences must hold no entries after logout.
        assertTrue(home.getSharedPreferences("user_info", 0).getAll().isEmpty());
        DataBaseController db = new DataBaseController(home);
        // Every local table read must return zero rows, and each cursor is closed after its count
        // is checked.
        for (Cursor table : new Cursor[]{db.readAllPreferences(), db.readMyAccount(), db.readAllAccount(), db.readAllSite(),
                db.readAllBox(), db.readAllTestSession(), db.readAllConnector()}) {
            assertEquals(0, table.getCount());
            table.close();
        }
    }
}
