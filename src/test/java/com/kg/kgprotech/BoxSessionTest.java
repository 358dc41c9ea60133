/*
 * Robolectric tests that drive the instructor through a scheduled session. The instructor starts
 * it from the calendar, fills up to three box and cable slots, and adds faults by touching the
 * SeekArc of each box's tracks. The scenarios are then sent and the session is ended from
 * ActivityBoxHome. Results are checked on screen, in the local SQLite file, and in what
 * StandInServers recorded: its REST lists and the push messages returned by pushes(). The helpers
 * build on each other, from startTodaysSession through tracksOfBoxAOpened to
 * boxesWithAGroundedTrack.
 */
package com.kg.kgprotech;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.kg.kgprotech.components.SeekArc;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.Connector;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.ui.instructor.ActivityBoxHome;
import com.kg.kgprotech.ui.instructor.ActivityCalendar;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.kg.kgprotech.ui.instructor.ActivityIOutgoingCall;
import com.kg.kgprotech.ui.instructor.ActivitySelectBox;
import com.kg.kgprotech.ui.instructor.ActivitySelectConnector;
import com.kg.kgprotech.ui.instructor.ActivitySetupConfirmation;
import com.kg.kgprotech.ui.instructor.ActivitySetupTracks;
import com.kg.kgprotech.ui.instructor.ActivityViewSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.List;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting a session, choosing its boxes, setting their faults and running it. */
@RunWith(RobolectricTestRunner.class)
public class BoxSessionTest {

    /**
     * Id of the session scheduled before each test; session() looks it up on the server.
     */
    private String sessionId;

    @Before
    public void startProcess() throws Exception {
        Start.startProcess();
        sessionId = Instructor.scheduleSessionNow("Fuel pump relay");
    }

    private JsonObject session() {
        // Scans the server's test_sessions list for the matching id, so tests can read started_at
        // and ended_at as the server stored them; a missing session fails the test and names the
        // id.
        for (JsonObject session : StandInServers.rest().list("test_sessions")) {
            if (session.get("id").getAsString().equals(sessionId)) {
                return session;
            }
        }
        throw new AssertionError("no session " + sessionId);
    }

    private static List<JsonObject> pushes() {
        // Push messages in send order: sessionStarted, then testSessionUpdated, then
        // sessionFinished, which the tests check by waiting for counts of 1, 2 and 3.
        return StandInServers.fcm().messages();
    }

    /** From the calendar, opens today's session and starts it. */
    private static ActivitySetupConfirmation startTodaysSession() {
        ActivityHome home = Instructor.login();
        Flow.tap(home, R.id.btnStartASessionAtHomeActivity);
        ActivityCalendar calendar = Flow.next(home, ActivityCalendar.class);
        // Row 0 is the session scheduled before the test, confirmed by its name on the next
        // screen.
        Flow.tapRow(calendar, R.id.listEventsCalendar, 0);
        ActivityViewSession view = Flow.next(calendar, ActivityViewSession.class);
        assertEquals("Fuel pump relay", Flow.text(view, R.id.txtSessionNameAtViewSession));
        Flow.tapText(view, R.string.start_session);
        return Flow.next(view, ActivitySetupConfirmation.class);
    }

    private static void pickRow(Activity from, int slot, Class<? extends Activity> picker, int list, int row) {
        // Flow.pick runs the picker screen opened by the slot and taps the given row there; the
        // slot then shows the chosen item.
        Flow.tap(from, slot);
        Flow.pick(from, picker, screen -> Flow.tapRow(screen, list, row));
    }

    /** Taps a slot and answers its picker with this item, as if it had been picked there. */
    private static void answerPicker(Activity setup, int slot, Class<? extends Activity> picker, String key, Serializable item) {
        Flow.tap(setup, slot);
        // Delivers RESULT_OK with the item under key to the request that opened the picker,
        // bypassing its list, so a test can offer a box or cable that already fills another slot.
        shadowOf(setup).receiveResult(Flow.started(setup, picker), Activity.RESULT_OK, new Intent().putExtra(key, item));
    }

    private static void pickBox(ActivitySetupConfirmation setup, int slot, int row) {
        pickRow(setup, slot, ActivitySelectBox.class, R.id.recyclerSitesAtSelectBox, row);
    }

    private static void pickConnector(ActivitySetupConfirmation setup, int slot, int row) {
        pickRow(setup, slot, ActivitySelectConnector.class, R.id.recyclerSitesAtSelectConnector, row);
    }

    /** Starts today's session with Box A on Cable 1 and opens its tracks. */
    private static ActivitySetupTracks tracksOfBoxA() {
        return tracksOfBoxAOpened().get();
    }

    /**
     * Returns the ActivityController rather than the activity, so a test can recreate the screen
     * as a device rotation would.
     */
    private static ActivityController<ActivitySetupTracks> tracksOfBoxAOpened() {
        ActivitySetupConfirmation setup = startTodaysSession();
        pickBox(setup, R.id.txtBox1AtSetupConfirmation, 0);
        pickConnector(setup, R.id.txtConnectorBox1AtSetupConfirmation, 0);
        Flow.tapText(setup, R.string.next);
        // Robolectric does not launch the next activity by itself, so the tracks screen is built
        // from the Intent the setup screen fired, and setup() takes it through its lifecycle.
        return Robolectric.buildActivity(ActivitySetupTracks.class, Flow.started(setup, ActivitySetupTracks.class)).setup();
    }

    /** Runs today's session with a grounded first track on Box A. */
    private static ActivityBoxHome boxesWithAGroundedTrack() {
        ActivitySetupTracks tracks = tracksOfBoxA();
        // Track 1 of Box A's 6 tracks gets a grounded fault, which takes no value.
        addFault(tracks, 1, 6, R.string.grounded, null);
        Flow.waitForToastEnding(tracks, R.string.was_added_box_1);
        Flow.tapText(tracks, R.string.continue_label);
        return Flow.next(tracks, ActivityBoxHome.class);
    }

    /** Touches the arc where it shows this track (its progress out of the box's track count), the last one just before the arc's end. */
    private static void chooseTrack(ActivitySetupTracks tracks, int track, int trackCount) {
        SeekArc arc = tracks.findViewById(R.id.seekRoundedAtBoxTrack);
        // Places the touch at track/trackCount along the 300-degree arc, so SeekArc's rounding
        // returns track when its max is trackCount. For track 1 of 6: 120 + 50 = 170 degrees, and
        // progress is round(50 / 300 × 6) = 1. For track 6 of 6, 5.7 is used instead: 405, i.e. 45
        // degrees, 285 from the start, and round(5.7) = 6. The exact end borders the opening,
        // where rounding in the coordinates could make SeekArc ignore the touch.
        double angle = Math.toRadians(120 + 300.0 * Math.min(track, trackCount - 0.3) / trackCount);
        // Any radius works because SeekArc uses only the angle; a third of the smaller side stays
        // within the view.
        float radius = Math.min(arc.getWidth(), arc.getHeight()) / 3f;
        float x = arc.getWidth() / 2f + (float) (radius * Math.cos(angle));
        float y = arc.getHeight() / 2f + (float) (radius * Math.sin(angle));
        long now = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(track, arc.getProgress());
    }

    /**
     * Selects the track, taps the fault, types value into the fault's dialog when one is given
     * (null for faults without a value), and confirms with add_track. The caller checks the
     * outcome through the toast that follows.
     */
    private static void addFault(ActivitySetupTracks tracks, int track, int trackCount, int fault, String value) {
        chooseTrack(tracks, track, trackCount);
        Flow.tapText(tracks, fault);
        if (value != null) {
            Flow.answerDialog(value);
        }
        Flow.tapText(tracks, R.string.add_track);
    }

    @Test
    public void startingASessionNotifiesTheStudentAndTakesUpToThreeBoxes() {
        ActivitySetupConfirmation setup = startTodaysSession();
        // Starting the session sets started_at on the server and sends exactly one push, of type
        // sessionStarted.
        Flow.waitUntil("started_at on the server", () -> !session().get("started_at").isJsonNull());
        Flow.waitUntil("the session-started push", () -> pushes().size() == 1);
        assertEquals("sessionStarted", pushes().get(0).getAsJsonObject("data").get("type").getAsString());

        pickBox(setup, R.id.txtBox1AtSetupConfirmation, 0);
        pickConnector(setup, R.id.txtConnectorBox1AtSetupConfirmation, 0);
        // Two boxes are added on the server while the setup screen is open. The picker lists 3
        // rows at first and 4 only after pull-to-refresh, and its row 0 is then Box B.
        Flow.addOnServer("boxes", 2, "box-5", "Box E");
        Flow.addOnServer("boxes", 2, "box-6", "Box F");
        Flow.tap(setup, R.id.txtBox2AtSetupConfirmation);
        Flow.pick(setup, ActivitySelectBox.class, boxes -> {
            assertEquals(3, Flow.rows(boxes, R.id.recyclerSitesAtSelectBox));
            Flow.refreshTo(boxes, R.id.refreshLayoutAtSelectBox, R.id.recyclerSitesAtSelectBox, 4);
            Flow.tapRow(boxes, R.id.recyclerSitesAtSelectBox, 0);
        });
        Flow.tap(setup, R.id.txtConnectorBox2AtSetupConfirmation);
        Flow.pick(setup, ActivitySelectConnector.class, cables -> {
            // The cable list is refreshed to 3 rows in the same way, and its row 0 is Cable 2.
            Flow.refreshTo(cables, R.id.refreshLayoutAtSelectConnector, R.id.recyclerSitesAtSelectConnector, 3);
            Flow.tapRow(cables, R.id.recyclerSitesAtSelectConnector, 0);
        });
        assertEquals("Box A", Flow.text(setup, R.id.txtBox1AtSetupConfirmation));
        assertEquals("Box B", Flow.text(setup, R.id.txtBox2AtSetupConfirmation));
        assertEquals("Cable 2", Flow.text(setup, R.id.txtConnectorBox2AtSetupConfirmation));

        Box boxA = new Box();
        boxA.setUuid("box-1");
        boxA.setLabel("Box A");
        // Box A already fills slot 1, so offering it to slot 3 is refused with
        // box_already_selected and the slot keeps its box_nos placeholder; cable-1 is refused the
        // same way.
        answerPicker(setup, R.id.txtBox3AtSetupConfirmation, ActivitySelectBox.class, Box.EXTRA, boxA);
        Flow.waitForToast(setup, R.string.box_already_selected);
        assertEquals(setup.getString(R.string.box_nos), Flow.text(setup, R.id.txtBox3AtSetupConfirmation));
        Connector cable1 = new Connector();
        cable1.setUuid("cable-1");
        cable1.setLabel("Cable 1");
        answerPicker(setup, R.id.txtConnectorBox3AtSetupConfirmation, ActivitySelectConnector.class, Connector.EXTRA, cable1);
        Flow.waitForToast(setup, R.string.connector_already_selected);

        // Closing slot 1 moves slot 2's box and cable up into it and empties slot 2.
        Flow.tap(setup, R.id.closeBox1AtSetupConfirmation);
        assertEquals("Box B", Flow.text(setup, R.id.txtBox1AtSetupConfirmation));
        assertEquals("Cable 2", Flow.text(setup, R.id.txtConnectorBox1AtSetupConfirmation));
        assertEquals(setup.getString(R.string.box_nos), Flow.text(setup, R.id.txtBox2AtSetupConfirmation));
        Flow.tapText(setup, R.string.next);
        Flow.started(setup, ActivitySetupTracks.class);
    }

    @Test
    public void faultsAreSetOnTheTracksThatSupportThemWithinTheirRange() {
        ActivitySetupTracks tracks = tracksOfBoxA();
        // On Box A, track 1 takes a grounded fault. Track 6, with resistance and a cancelled
        // dialog, has no value and is refused as outside the range. Track 2 accepts a resistance
        // of 470, listed as 470.0.
        addFault(tracks, 1, 6, R.string.grounded, null);
        Flow.waitForToastEnding(tracks, R.string.was_added_box_1);
        chooseTrack(tracks, 6, 6);
        Flow.tapText(tracks, R.string.resistance);
        ShadowDialog.getLatestDialog().cancel();
        Flow.tapText(tracks, R.string.add_track);
        Flow.waitForToast(tracks, R.string.value_outside_the_range);
        addFault(tracks, 2, 6, R.string.resistance, "470");
        Flow.waitForToastEnding(tracks, R.string.was_added_box_1);
        Flow.tapText(tracks, R.string.box_1);
        RecyclerView list = tracks.findViewById(R.id.recyclerBoxAtSetBoxHome);
        Flow.waitUntil("the faults of box 1", () -> list.getChildCount() == 2);
        assertEquals("470.0", Flow.rowText(tracks, R.id.recyclerBoxAtSetBoxHome, 1, R.id.expandedListItemLevel2));

        // These faults are refused: track 1 already carries one (track_in_use), track 4 does not
        // support grounding, and 150 is outside track 3's PWM range.
        addFault(tracks, 1, 6, R.string.short_circuit, null);
        Flow.waitForToast(tracks, R.string.track_in_use);
        Flow.tapText(tracks, R.string.short_circuit);
        addFault(tracks, 4, 6, R.string.grounded, null);
        Flow.waitForToast(tracks, R.string.fault_not_supported_in_track);
        addFault(tracks, 3, 6, R.string.pwm, "150");
        Flow.waitForToast(tracks, R.string.value_outside_the_range);

        // The row has to be swiped open before its delete entry can be tapped; afterwards one
        // fault remains.
        swipeOpen(list.getChildAt(0));
        list.getChildAt(0).findViewById(R.id.txt_delete_track).performClick();
        Flow.waitUntil("the fault to be removed", () -> list.getAdapter().getItemCount() == 1);

        Flow.tapText(tracks, R.string.continue_label);
        ActivityBoxHome boxes = Flow.next(tracks, ActivityBoxHome.class);
        assertEquals("Box A", Flow.text(boxes, R.id.txtLabelBox1));
    }

    @Test
    public void closingTheFirstSlotMovesTheFaultsUpWithTheirBoxes() {
        ActivitySetupConfirmation setup = startTodaysSession();
        // Each picker's row 0 is taken in turn for each slot; the labels checked at the end show
        // that slots 2 and 3 held Box B and Box C.
        int[][] slots = {{R.id.txtBox1AtSetupConfirmation, R.id.txtConnectorBox1AtSetupConfirmation},
                {R.id.txtBox2AtSetupConfirmation, R.id.txtConnectorBox2AtSetupConfirmation},
                {R.id.txtBox3AtSetupConfirmation, R.id.txtConnectorBox3AtSetupConfirmation}};
        for (int[] slot : slots) {
            pickBox(setup, slot[0], 0);
            pickConnector(setup, slot[1], 0);
        }
        Flow.tapText(setup, R.string.next);
        ActivitySetupTracks tracks = Flow.next(setup, ActivitySetupTracks.class);
        // Box 1 has 6 tracks and boxes 2 and 3 have 4, so chooseTrack gets those counts; each box
        // gets one fault on track 1.
        addFault(tracks, 1, 6, R.string.grounded, null);
        Flow.tap(tracks, R.id.btnBox2AtSetBoxTrack);
        addFault(tracks, 1, 4, R.string.open_circuit, null);
        Flow.tap(tracks, R.id.btnBox3AtSetBoxTrack);
        addFault(tracks, 1, 4, R.string.short_circuit, null);

        // The home (up) menu item goes back to ActivitySetupConfirmation with the slots still
        // filled; closing slot 1 there drops Box A together with its fault.
        shadowOf(tracks).clickMenuItem(android.R.id.home);
        ActivitySetupConfirmation again = Flow.next(tracks, ActivitySetupConfirmation.class);
        Flow.tap(again, R.id.closeBox1AtSetupConfirmation);
        Flow.tapText(again, R.string.next);
        ActivitySetupTracks moved = Flow.next(again, ActivitySetupTracks.class);
        Flow.tapText(moved, R.string.continue_label);
        Flow.tapText(Flow.next(moved, ActivityBoxHome.class), R.string.update);
        Flow.waitUntil("the update push", () -> pushes().size() == 2);
        // Collects label:action for each posted scenario in server order: Box B keeps open circuit
        // (3), Box C keeps short circuit (1), and no scenario for Box A remains.
        String faults = "";
        for (JsonObject scenario : StandInServers.rest().list("box_scenarios")) {
            faults += scenario.get("box_label").getAsString() + ":"
                    + scenario.getAsJsonArray("tracks").get(0).getAsJsonObject().get("action").getAsInt() + ";";
        }
        assertEquals("Box B:3;Box C:1;", faults);
    }

    /**
     * Drags leftward from 10 px inside the right edge in ten 30 px steps, 10 ms apart, 300 px in
     * all; on a 1000 px row the touch moves from 990 to 690. The row's second child shifting left
     * shows that the row opened.
     */
    private static void swipeOpen(View row) {
        long now = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() - 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            row.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, row.getWidth() - 10 - step * 30, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, row.getWidth() - 310, y, 0));
        assertTrue(((android.view.ViewGroup) row).getChildAt(1).getTranslationX() < 0);
    }

    @Test
    public void turningTheDeviceKeepsTheFaultsAddedOnTheTracks() {
        ActivityController<ActivitySetupTracks> turning = tracksOfBoxAOpened();
        addFault(turning.get(), 1, 6, R.string.grounded, null);
        Flow.waitForToastEnding(turning.get(), R.string.was_added_box_1);
        // recreate() destroys and rebuilds the activity as a configuration change would; the fault
        // added before must still be listed under box 1.
        ActivitySetupTracks tracks = turning.recreate().get();
        Flow.tapText(tracks, R.string.box_1);
        RecyclerView list = tracks.findViewById(R.id.recyclerBoxAtSetBoxHome);
        Flow.waitUntil("the fault of box 1", () -> list.getChildCount() == 1);
    }

    @Test
    public void runningTheSessionSendsTheBoxesAndEndingItClosesEverything() {
        ActivityBoxHome boxes = boxesWithAGroundedTrack();

        // Update posts one scenario for box-1 whose first track has action 2, the grounded fault,
        // and sends a testSessionUpdated push.
        Flow.tapText(boxes, R.string.update);
        Flow.waitUntil("the update push", () -> pushes().size() == 2);
        assertEquals("testSessionUpdated", pushes().get(1).getAsJsonObject("data").get("type").getAsString());
        List<JsonObject> scenarios = StandInServers.rest().list("box_scenarios");
        assertEquals(1, scenarios.size());
        assertEquals("box-1", scenarios.get(0).get("box_id").getAsString());
        assertEquals(2, scenarios.get(0).getAsJsonArray("tracks").get(0).getAsJsonObject().get("action").getAsInt());

        // Ending sends sessionFinished and closes the screen. It also stamps ended_at on the
        // session and on every scenario, writes EndedAt locally, and clears the id stored under
        // sessionInProgress.
        Flow.tapText(boxes, R.string.end_session);
        Flow.waitUntil("the session-finished push", () -> pushes().size() == 3);
        assertEquals("sessionFinished", pushes().get(2).getAsJsonObject("data").get("type").getAsString());
        Flow.waitUntil("the screen to close", boxes::isFinishing);
        // Ten characters is an epoch time in seconds, the same form as started_at.
        assertEquals("seconds, like started_at", 10, session().get("ended_at").getAsString().length());
        for (JsonObject scenario : StandInServers.rest().list("box_scenarios")) {
            assertTrue(!scenario.get("ended_at").isJsonNull());
        }
        Cursor stored = new DataBaseController(boxes).readTestSession(sessionId);
        assertNotEquals("", stored.getString(stored.getColumnIndex(TestSession.ENDED_AT)));
        stored.close();
        assertEquals("", boxes.getSharedPreferences("sessionInProgress", 0).getString("id", ""));
    }

    @Test
    public void aServerThatKeepsRefusingGetsAFewTriesAndTheSessionStaysOpen() {
        ActivityBoxHome boxes = boxesWithAGroundedTrack();
        // Every POST to test-sessions now answers 500; after MAX_ATTEMPTS tries the app shows
        // error_try_again, and the session stays open.
        StandInServers.fail("POST /api/v1/test-sessions/", 500);
        Flow.tapText(boxes, R.string.update);
        Flow.waitForToast(boxes, R.string.error_try_again);
        assertEquals(ServerController.MAX_ATTEMPTS, StandInServers.failed("POST /api/v1/test-sessions/"));

        // Clears the earlier toast, so the next wait can only match the toast that ending
        // produces.
        ShadowToast.reset();
        StandInServers.fail("PATCH /api/v1/test-sessions/", 500);
        Flow.tapText(boxes, R.string.end_session);
        Flow.waitForToast(boxes, R.string.error_try_again);
        assertEquals(ServerController.MAX_ATTEMPTS, StandInServers.failed("PATCH /api/v1/test-sessions/"));
        assertFalse(boxes.isFinishing());
        Cursor stored = new DataBaseController(boxes).readTestSession(sessionId);
        assertEquals("", stored.getString(stored.getColumnIndex(TestSession.ENDED_AT)));
        stored.close();
    }

    @Test
    public void callingTheStudentWithoutADeviceTokenOrWhileTheServerRefusesTellsTheInstructor() {
        ActivityHome home = Instructor.login();
        TestSession session = new TestSession();
        session.setUuid(sessionId);
        session.setStudentId("student-1");
        BoxScenario boxA = new BoxScenario();
        boxA.setBoxID("box-1");
        boxA.setCableID("cable-1");
        // The call screen gets the session under mPickedTestSession and three scenarios, with
        // empty BoxScenario objects for slots 2 and 3. No firebase_token is stored yet, so the
        // student cannot be notified.
        Intent call = new Intent(home, ActivityIOutgoingCall.class).putExtra("mPickedTestSession", session)
                .putExtra("mNewScenarioBox1", boxA).putExtra("mNewScenarioBox2", new BoxScenario())
                .putExtra("mNewScenarioBox3", new BoxScenario());
        ActivityIOutgoingCall calling = Robolectric.buildActivity(ActivityIOutgoingCall.class, call).setup().get();
        Flow.waitForToast(calling, R.string.failed_to_notify_student);

        // commit() writes synchronously, so the token is in place when the next call screen
        // starts.
        home.getSharedPreferences("user_info", 0).edit().putString("firebase_token", "device-token").commit();
        StandInServers.fail("POST /api/v1/test-sessions/", 500);
        ActivityIOutgoingCall refused = Robolectric.buildActivity(ActivityIOutgoingCall.class, call).setup().get();
        Flow.waitUntil("the call to end", refused::isFinishing);
        Flow.waitForToast(refused, R.string.error_try_again);
        assertEquals(ServerController.MAX_ATTEMPTS, StandInServers.failed("POST /api/v1/test-sessions/"));
        // With a token present but the server refusing, the call screen finishes after
        // MAX_ATTEMPTS tries and no push goes out.
        assertEquals(0, pushes().size());
    }
}
