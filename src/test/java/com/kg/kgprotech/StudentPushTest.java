/*
 * Drives the student app under Robolectric through three push flows: a newly scheduled session, a
 * session that the instructor starts, updates and finishes, and an incoming call. Each test first
 * calls login, which schedules a session and fills sessionId, and most then call pushNewSession,
 * so the session is in the local database before later pushes name it. Pushes enter through
 * Student.push. The app's responses are read back from the shadow NotificationManager, the next
 * started activity, the local database and the messages recorded by StandInServers.fcm().
 * Notification ids tell the flows apart: 1 for a new session, 2 for a started one, and 0 for a
 * finished session or a cancelled call.
 */
package com.kg.kgprotech;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.google.gson.JsonObject;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.ui.student.StudentActivityHome;
import com.kg.kgprotech.ui.student.StudentActivityIncomingCall;
import com.kg.kgprotech.ui.student.StudentActivitySummaryCall;
import com.kg.kgprotech.ui.student.StudentActivityViewSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.List;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pushes that reach the student: a new session, a running session and an incoming call. */
@RunWith(RobolectricTestRunner.class)
public class StudentPushTest {

    /**
     * Set by login and used in every push and API path, so each test must call login before any of
     * them.
     */
    private String sessionId;

    @Before
    public void startProcess() throws Exception {
        Start.startProcess();
    }

    /**
     * Logs the student in, gives the device a default ringtone for calls, and then has the
     * instructor schedule a session at this time.
     */
    private StudentActivityHome login(Calendar at) throws Exception {
        StudentActivityHome home = Student.login();
        Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(home, RingtoneManager.TYPE_RINGTONE, ringtone);
        // Robolectric's ShadowMediaPlayer rejects a data source with no registered MediaInfo, so
        // the ringtone gets one: 1000 ms long, prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The scheduled time is passed through so that a test can check how a running session
        // shows it.
        sessionId = Instructor.schedule("Fuel pump relay", at);
        return home;
    }

    private static ShadowNotificationManager notifications() {
        // The shadow records every notification the app posts, keyed by id, so tests can look one
        // up without tapping the status bar.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification waitForNotification(int id) {
        // The notification is polled for rather than read at once, because the push is not assumed
        // to be handled before Student.push returns.
        Flow.waitUntil("notification " + id, () -> notifications().getNotification(id) != null);
        return notifications().getNotification(id);
    }

    /** What a tap on the notification opens. */
    private static Intent tap(Notification notification) {
        // Robolectric does not launch anything when a notification is tapped, so the Intent saved
        // in its PendingIntent is taken out, and tests start that activity themselves.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void pushNewSession(Context context) {
        Student.push("newTestSession", sessionId);
        Flow.waitUntil("the pushed session to be stored", () -> {
            Cursor stored = new DataBaseController(context).readTestSession(sessionId);
            // Exactly one row is required, so a duplicate stored for the same id keeps the wait
            // going.
            boolean found = stored.getCount() == 1;
            // The cursor is closed on every poll, found or not, so repeated polling does not leave
            // cursors open.
            stored.close();
            return found;
        });
    }

    private void addBoxScenario() throws Exception {
        // The tracks field is itself a JSON array sent as a string, which is why its quotes are
        // escaped twice inside the body.
        Flow.api("POST", "/api/v1/test-sessions/" + sessionId + "/box-scenarios/",
                "{\"box_id\":\"box-1\",\"cable_id\":\"cable-1\",\"instructor_notes\":\"\",\"student_notes\":\"\","
                        + "\"tracks\":\"[{\\\"index\\\":1,\\\"action\\\":2,\\\"value\\\":0.0}]\"}");
    }

    @Test
    public void aNewSessionIsStoredAnnouncedAndListed() throws Exception {
        StudentActivityHome home = login(Calendar.getInstance());
        pushNewSession(home);
        Notification announced = waitForNotification(1);
        assertEquals(home.getString(R.string.new_test_session), shadowOf(announced).getContentTitle().toString());
        Intent open = tap(announced);
        assertEquals(StudentActivityViewSession.class.getName(), open.getComponent().getClassName());
        // The activity is built from the tapped Intent, so the view only shows the session if the
        // notification carried its id.
        StudentActivityViewSession view = Robolectric.buildActivity(StudentActivityViewSession.class, open).setup().get();
        assertEquals("Fuel pump relay", Flow.text(view, R.id.txtSessionNameAtViewSession));
        assertEquals("Alex Morgan", Flow.text(view, R.id.txtStudentNameAtStudentListing));

        // A fresh home screen is built to show that the pushed session was stored and is listed,
        // not merely announced.
        StudentActivityHome again = Robolectric.buildActivity(StudentActivityHome.class).setup().get();
        assertEquals(1, Flow.rows(again, R.id.listEventsCalendar));
    }

    @Test
    public void aRunningSessionShowsItsBoxesUntilTheInstructorEndsIt() throws Exception {
        StudentActivityHome home = login(Calendar.getInstance());
        pushNewSession(home);
        Student.push("sessionStarted", sessionId);
        Intent open = tap(waitForNotification(2));
        StudentActivitySummaryCall running = Robolectric.buildActivity(StudentActivitySummaryCall.class, open).setup().get();
        assertEquals("Fuel pump relay", Flow.text(running, R.id.txtSessionNameAtStudentSummaryCall));
        // Back is pressed on a running session, and the screen must only show a toast and stay
        // open, since only the instructor may end it.
        running.onBackPressed();
        Flow.waitForToast(running, R.string.only_instructor_can_finish);
        assertTrue(!running.isFinishing());

        addBoxScenario();
        Student.push("testSessionUpdated", sessionId);
        // The box appears only after the update push, not after the POST alone, which shows the
        // screen reloads on that push.
        Flow.waitUntil("the box of the session", () -> running.findViewById(R.id.viewGroupbox1).getVisibility() == android.view.View.VISIBLE);
        assertEquals("Box A", Flow.text(running, R.id.txtBox1AtStudentSummaryCall));
        assertEquals("Cable 1", Flow.text(running, R.id.txtConnectorBox1AtStudentSummaryCall));
        // The id of the first box scenario on the REST side is needed to address the PATCH that
        // ends it.
        String scenario = StandInServers.rest().list("box_scenarios").get(0).get("id").getAsString();
        Flow.api("PATCH", "/api/v1/test-sessions/" + sessionId + "/box-scenarios/" + scenario,
                "{\"ended_at\":" + System.currentTimeMillis() / 1000 + "}");
        Student.push("testSessionUpdated", sessionId);
        // Ending the box scenario hides its group entirely (GONE), not just making it invisible.
        Flow.waitUntil("the ended box to be hidden", () -> running.findViewById(R.id.viewGroupbox1).getVisibility() == android.view.View.GONE);

        Student.push("sessionFinished", sessionId);
        assertEquals(running.getString(R.string.call_was_finished_by_instructor),
                shadowOf(waitForNotification(0)).getContentText().toString());
        // The finish push closes the screen by itself, unlike the back press earlier in this test.
        assertTrue(running.isFinishing());
        Cursor stored = new DataBaseController(running).readTestSession(sessionId);
        assertNotEquals("", stored.getString(stored.getColumnIndex(TestSession.ENDED_AT)));
        stored.close();
        // The in-progress session id is cleared to an empty string, its default, once the session
        // has finished.
        assertEquals("", running.getSharedPreferences("sessionInProgress", 0).getString("id", ""));
    }

    @Test
    public void aRunningSessionShowsTheDayAndTimeItWasSetFor() throws Exception {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 7);
        // Hour 7 and minute 40 are set while seconds stay as they are, so the expected ", 07:40"
        // checks that the hour is zero-padded.
        at.set(Calendar.MINUTE, 40);
        StudentActivityHome home = login(at);
        pushNewSession(home);
        Student.push("sessionStarted", sessionId);
        StudentActivitySummaryCall running = Robolectric.buildActivity(StudentActivitySummaryCall.class, tap(waitForNotification(2))).setup().get();
        // Only the year suffix is checked, so the test does not depend on the locale's day and
        // month names.
        assertTrue(Flow.text(running, R.id.txtDateAtStudentSummaryCall).endsWith(" " + at.get(Calendar.YEAR)));
        assertEquals(", 07:40", Flow.text(running, R.id.txtTimeAtStudentSummaryCall));
    }

    /** Pushes a call from the instructor and opens the call screen that it starts. */
    private StudentActivityIncomingCall call() {
        // The extra key and value pairs give the instructor's FCM token, to which the student's
        // reply is sent, and the number of scenarios.
        Student.push("callToSession", sessionId, "instructorFirebaseToken", "fcm-token-instructor", "numberOfScenarios", "1");
        // A call starts its activity directly rather than through a notification, so it is taken
        // from the application's queue of started activities.
        Intent ringing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StudentActivityIncomingCall.class.getName(), ringing.getComponent().getClassName());
        return Robolectric.buildActivity(StudentActivityIncomingCall.class, ringing).setup().get();
    }

    private static JsonObject lastPush() {
        List<JsonObject> pushes = StandInServers.fcm().messages();
        // The most recent message is the one just sent; with no messages at all, get(-1) throws.
        return pushes.get(pushes.size() - 1);
    }

    @Test
    public void anIncomingCallRingsAndIsAnsweredDeclinedOrCancelled() throws Exception {
        StudentActivityHome home = login(Calendar.getInstance());
        pushNewSession(home);
        addBoxScenario();

        StudentActivityIncomingCall incoming = call();
        assertEquals("Alex Morgan", Flow.text(incoming, R.id.instructorNameAtIncomingCall));
        assertEquals("Fuel pump relay", Flow.text(incoming, R.id.sessionNameAtIncomingCall));
        assertEquals("Northside Garage", Flow.text(incoming, R.id.garageAtIncomingCall));
        // The incoming call must vibrate the device as it rings.
        assertTrue(shadowOf((Vibrator) incoming.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Flow.tapText(incoming, R.string.answer);
        Flow.started(incoming, StudentActivitySummaryCall.class);
        assertEquals("studentAnswerTheCall", lastPush().getAsJsonObject("data").get("type").getAsString());
        // The answer goes to the token carried by the call push, showing that the app replies to
        // the caller.
        assertEquals("fcm-token-instructor", lastPush().get("to").getAsString());

        // A new call is pushed for the same session, so each of the three outcomes starts from a
        // fresh ringing screen.
        incoming = call();
        Flow.tapText(incoming, R.string.decline);
        StudentActivityIncomingCall declined = incoming;
        // The decline message is waited for, because it is not assumed to be sent before the tap
        // returns.
        Flow.waitUntil("the decline push", () -> lastPush().getAsJsonObject("data").get("type").getAsString().equals("declineCall"));
        assertTrue(declined.isFinishing());

        incoming = call();
        // Here the instructor cancels instead of the student acting, and the ringing screen must
        // close and post notification 0.
        Student.push("cancelCall", sessionId);
        assertEquals(incoming.getString(R.string.instructor_canceled_the_call),
                shadowOf(waitForNotification(0)).getContentText().toString());
        assertTrue(incoming.isFinishing());
    }

    @Test
    public void answeringACallOpensTheSessionWithItsBoxes() throws Exception {
        pushNewSession(login(Calendar.getInstance()));
        addBoxScenario();
        StudentActivityIncomingCall incoming = call();
        Flow.tapText(incoming, R.string.answer);
        StudentActivitySummaryCall summary = Flow.next(incoming, StudentActivitySummaryCall.class);
        // Answering must open the summary with the box scenario added before the call already
        // visible, with no update push needed.
        assertEquals(android.view.View.VISIBLE, summary.findViewById(R.id.viewGroupbox1).getVisibility());
        assertEquals("Box A", Flow.text(summary, R.id.txtBox1AtStudentSummaryCall));
    }
}
