/*
 * Drives the instructor's new-session form from the home screen. The test fills each field through
 * the pickers and dialogs the form opens, then confirms and checks what the server stored and what
 * push went out. The helpers share one order: newForm logs in and opens the form, the pick helpers
 * open a selection screen and tap a row there, and fill runs all of them. Each test begins with a
 * fresh server through Start.startProcess, so the server holds one session before each test.
 */
package com.kg.kgprotech;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.google.gson.JsonObject;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.ui.instructor.ActivitySelectSite;
import com.kg.kgprotech.ui.instructor.ActivitySelectStudent;
import com.kg.kgprotech.ui.instructor.ActivitySetupSession;
import com.kg.kgprotech.ui.instructor.ActivityViewSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;
import java.util.List;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupSessionTest {

    @Before
    public void startProcess() throws Exception {
        Start.startProcess();
    }

    /**
     * Returns the controller rather than the activity, so a test can recreate the form as a device
     * rotation would.
     */
    private static ActivityController<ActivitySetupSession> newForm() {
        com.kg.kgprotech.ui.instructor.ActivityHome home = Instructor.login();
        Flow.tap(home, R.id.btnNewSessionAtHomeActivity);
        // Builds the form from the intent the home screen started, so the form receives whatever
        // extras home passes.
        return Robolectric.buildActivity(ActivitySetupSession.class, Flow.started(home, ActivitySetupSession.class)).setup();
    }

    private static ActivitySetupSession openForm() {
        return newForm().get();
    }

    private static void pickSite(ActivitySetupSession form, int row) {
        Flow.tap(form, R.id.chooseSiteSetupSession);
        // Flow.pick runs the lambda on the selection screen the tap opened, and the chosen row is
        // meant to come back to the form.
        Flow.pick(form, ActivitySelectSite.class, sites -> Flow.tapRow(sites, R.id.recyclerSitesAtSelectSite, row));
    }

    private static void pickStudent(ActivitySetupSession form, int row) {
        Flow.tap(form, R.id.chooseStudentSetupSession);
        Flow.pick(form, ActivitySelectStudent.class, students -> Flow.tapRow(students, R.id.listStudentsAtSelectStudent, row));
    }

    private static void pickDateTime(ActivitySetupSession form) {
        Flow.tap(form, R.id.chooseDateTimeAtSetupSession);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 here is shown as month 3 in the form's date
        // text.
        date.updateDate(2027, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets queued work run after the click, before the next dialog is read with
        // getLatestDialog.
        Flow.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle();
    }

    private static void answer(ActivitySetupSession form, int row, String text) {
        // The row is a view id; tapping it opens a text dialog that Flow.answerDialog fills and
        // confirms.
        Flow.tap(form, row);
        Flow.answerDialog(text);
    }

    /** Fills every field of a remote session with the first site and the first student. */
    private static void fill(ActivitySetupSession form) {
        Flow.type(form, R.id.txtSessionNameAtSetupSession, "Injector wiring");
        pickSite(form, 0);
        pickStudent(form, 0);
        pickDateTime(form);
        answer(form, R.id.chooseCarModelAtSetupSession, "Ford Fiesta");
        answer(form, R.id.chooseCarVinAtSetupSession, "WF0DXXGAKDE123456");
        answer(form, R.id.estimatedDurationAtSetupSession, "60");
    }

    private static int sessionsOnServer() {
        return StandInServers.rest().list("test_sessions").size();
    }

    @Test
    public void aRemoteSessionIsCreatedStoredAndAnnouncedToTheStudent() {
        ActivitySetupSession form = openForm();
        fill(form);
        // The date shows month 3 because the picker was given zero-based month 2, and the time
        // follows the time picker's 14 and 30.
        assertEquals("15/3/2027, 14:30", Flow.text(form, R.id.txtDateTimeAtSetupSession));
        Flow.tapText(form, R.string.confirm);

        ActivityViewSession view = Flow.next(form, ActivityViewSession.class);
        assertEquals("Injector wiring", Flow.text(view, R.id.txtSessionNameAtViewSession));
        List<JsonObject> sessions = StandInServers.rest().list("test_sessions");
        // The newest session is taken as the last element of the server's list.
        JsonObject created = sessions.get(sessions.size() - 1);
        assertEquals("student-1", created.get("student_id").getAsString());
        assertEquals("WF0DXXGAKDE123456", created.get("vehicle_vin").getAsString());
        assertEquals("60", created.get("estimated_duration").getAsString());
        // The push is awaited with waitUntil rather than checked at once, and exactly one message
        // is expected.
        Flow.waitUntil("the new-session push", () -> StandInServers.fcm().messages().size() == 1);
        JsonObject push = StandInServers.fcm().messages().get(0);
        assertEquals("fcm-token-student-1", push.get("to").getAsString());
        assertEquals("newTestSession", push.getAsJsonObject("data").get("type").getAsString());
        // The push carries the id of the session the server just stored, which links the
        // notification to that session.
        assertEquals(created.get("id").getAsString(), push.getAsJsonObject("data").get("testSessionID").getAsString());
    }

    @Test
    public void turningTheDeviceKeepsThePickedDate() {
        ActivityController<ActivitySetupSession> turning = newForm();
        fill(turning.get());
        // Recreating the activity repeats what a rotation does; the confirm below must still send
        // the date picked before it.
        ActivitySetupSession form = turning.recreate().get();
        Flow.tapText(form, R.string.confirm);
        Flow.next(form, ActivityViewSession.class);
        List<JsonObject> sessions = StandInServers.rest().list("test_sessions");
        // GregorianCalendar also takes month 2 as the third month, and the value is divided by
        // 1000 because starts_at holds seconds while getTimeInMillis gives milliseconds.
        assertEquals(new GregorianCalendar(2027, 2, 15, 14, 30).getTimeInMillis() / 1000,
                sessions.get(sessions.size() - 1).get("starts_at").getAsLong());
    }

    @Test
    public void anInPersonSessionNeedsNoStudent() {
        ActivitySetupSession form = openForm();
        fill(form);
        Flow.tap(form, R.id.inPersonTestSession);
        // Switching to in person hides the student chooser, even though fill has already picked a
        // student.
        assertEquals(android.view.View.GONE, form.findViewById(R.id.chooseStudentSetupSession).getVisibility());
        Flow.tapText(form, R.string.confirm);

        ActivityViewSession view = Flow.next(form, ActivityViewSession.class);
        assertEquals(view.getString(R.string.in_person_test_session), Flow.text(view, R.id.txtStudentNameAtStudentListing));
        List<JsonObject> sessions = StandInServers.rest().list("test_sessions");
        // An in-person session is stored with the instructor's own ID as student_id, and no push
        // is sent.
        assertEquals(Instructor.ID, sessions.get(sessions.size() - 1).get("student_id").getAsString());
        assertEquals(0, StandInServers.fcm().messages().size());
    }

    @Test
    public void aShortNameOrVinOrAMissingFieldSendsNothing() {
        ActivitySetupSession form = openForm();
        fill(form);
        // "Wire" has 4 characters, one fewer than the 5 the form requires.
        Flow.type(form, R.id.txtSessionNameAtSetupSession, "Wire");
        Flow.tapText(form, R.string.confirm);
        Flow.waitForToast(form, R.string.at_least_5_char);
        // This VIN has 16 characters; the refusal resets the VIN text to its prompt, which leaves
        // the VIN missing, so the next confirm fails with error_all_attributes.
        answer(form, R.id.chooseCarVinAtSetupSession, "WF0DXXGAKDE12345");
        Flow.waitForToast(form, R.string.error_vin_17_char);
        assertEquals(form.getString(R.string.define_car_vin), Flow.text(form, R.id.txtCarVinAtSetupSession));
        Flow.tapText(form, R.string.confirm);
        Flow.waitForToast(form, R.string.error_all_attributes);
        // One session remains on the server, the one it held before the test, so none of the
        // refused confirms sent anything.
        assertEquals(1, sessionsOnServer());
    }

    @Test
    public void anEmptiedDurationCountsAsMissing() {
        ActivitySetupSession form = openForm();
        fill(form);
        // An empty answer in the duration dialog clears the duration, and the form then treats it
        // as missing.
        answer(form, R.id.estimatedDurationAtSetupSession, "");
        Flow.tapText(form, R.string.confirm);
        Flow.waitForToast(form, R.string.error_all_attributes);
        assertEquals(1, sessionsOnServer());
    }

    @Test
    public void theListsRefreshAndAPickMadeDuringASearchReturnsTheRowShown() throws Exception {
        ActivitySetupSession form = openForm();
        // The third site is added on the server after the form opens, so the list still shows 2
        // rows until it is refreshed to 3.
        Flow.addOnServer("sites", 1, "site-3", "Riverside Autos");

        Flow.tap(form, R.id.chooseSiteSetupSession);
        Flow.pick(form, ActivitySelectSite.class, sites -> {
            assertEquals(2, Flow.rows(sites, R.id.recyclerSitesAtSelectSite));
            Flow.refreshTo(sites, R.id.refreshLayoutAtSelectSite, R.id.recyclerSitesAtSelectSite, 3);
            // Only the site whose name contains "river" remains, so row 0 of the filtered list is
            // that site and not row 0 of the full list.
            Flow.search(sites, R.id.actionBarAtSelectSite, "river");
            assertEquals(1, Flow.rows(sites, R.id.recyclerSitesAtSelectSite));
            Flow.tapRow(sites, R.id.recyclerSitesAtSelectSite, 0);
        });
        assertEquals("Riverside Autos", Flow.text(form, R.id.txtSiteAtSessionActivity));

        Flow.addOnServer("students", 1, "student-4", "Casey Wood");
        Flow.tap(form, R.id.chooseStudentSetupSession);
        Flow.pick(form, ActivitySelectStudent.class, students -> {
            Flow.refreshTo(students, R.id.refreshLayoutAtSelectStudent, R.id.listStudentsAtSelectStudent, 3);
            // The search is in upper case, so it only matches if the filter ignores case; the
            // tapped row 0 must be the filtered student.
            Flow.search(students, R.id.actionBarAtSelectStudent, "JORDAN");
            Flow.tapRow(students, R.id.listStudentsAtSelectStudent, 0);
        });
        assertEquals("Jordan Lee", Flow.text(form, R.id.txt_user_name_setup_session_activity));
    }
}
