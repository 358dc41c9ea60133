/*
 * Tests the instructor's dashboard reached by logging in: the drawer entries and user name, the
 * push token reaching the backend when the screen opens, and the two buttons leading to session
 * setup and the calendar. A second test seeds a started session through the backend and checks
 * that login then lands on the box screen, whose first box expands to its scenario rows.
 */
package com.kg.kgprotech;

import android.content.Context;
import android.widget.ListView;

import com.kg.kgprotech.ui.instructor.ActivityBoxHome;
import com.kg.kgprotech.ui.instructor.ActivityCalendar;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.kg.kgprotech.ui.instructor.ActivitySetupSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstructorHomeTest {

    @Before
    public void startProcess() throws Exception {
        Start.startProcess();
    }

    /**
     * Fetches the firebase_token field of the record that the backend returns for the instructor
     * id under the students path.
     */
    private static String serverToken() throws IOException {
        return Flow.api("GET", "/api/v1/students/" + Instructor.ID, null).getAsJsonObject().get("firebase_token").getAsString();
    }

    @Test
    public void theDashboardShowsTheDrawerSendsTheTokenAndOpensItsTwoJobs() throws Exception {
        ActivityHome home = Instructor.login();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Three entries with students first and logout at index 2. InstructorScreensTest opens the
        // middle one to reach the calendar.
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals(home.getString(R.string.students), drawer.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.logout), drawer.getAdapter().getItem(2));
        assertEquals("Alex Morgan", Flow.text(home, R.id.txtUsernameAtLeftMenu));

        // The server is given a stale token and the device token is stored locally. A newly built
        // ActivityHome is then the only step that can turn the server's value into device-token.
        Flow.api("PATCH", "/api/v1/instructors/" + Instructor.ID, "{\"firebase_token\":\"stale\"}");
        home.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("firebase_token", "device-token").commit();
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // This polls the server while background work runs. The IOException is rethrown as an
        // AssertionError because a BooleanSupplier cannot throw checked exceptions.
        Flow.waitUntil("the device token on the server", () -> {
            try {
                return serverToken().equals("device-token");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        // Each started screen is only checked, not opened, so both taps land on the same
        // dashboard.
        Flow.tap(home, R.id.btnNewSessionAtHomeActivity);
        Flow.started(home, ActivitySetupSession.class);
        Flow.tap(home, R.id.btnStartASessionAtHomeActivity);
        Flow.started(home, ActivityCalendar.class);
    }

    @Test
    public void aStartedSessionReopensItsBoxes() throws Exception {
        // Gives the seed session one scenario on box-1 and a started_at of now, so the login leads
        // on to ActivityBoxHome.
        Flow.api("POST", "/api/v1/test-sessions/test-session-1/box-scenarios/",
                "{\"box_id\":\"box-1\",\"cable_id\":\"cable-2\",\"instructor_notes\":\"\",\"student_notes\":\"\","
                        + "\"tracks\":\"[{\\\"index\\\":1,\\\"action\\\":2,\\\"value\\\":0.0}]\"}");
        Flow.api("PATCH", "/api/v1/test-sessions/test-session-1", "{\"started_at\":" + System.currentTimeMillis() / 1000 + "}");

        ActivityBoxHome boxes = Flow.next(Instructor.login(), ActivityBoxHome.class);
        assertEquals("Box A", Flow.text(boxes, R.id.txtLabelBox1));
        // With a single scenario, the second box panel is expected to be GONE.
        assertEquals(android.view.View.GONE, boxes.findViewById(R.id.box_2).getVisibility());
        ((android.view.View) boxes.findViewById(R.id.txtLabelBox1).getParent()).performClick();
        // Clicking the parent of the first box's label expands its drop-down. The first row's type
        // text is expected to be the pull-down string.
        assertTrue(((net.cachapa.expandablelayout.ExpandableLayout) boxes.findViewById(R.id.dropListeBox1AtBoxHome)).isExpanded());
        assertEquals(boxes.getString(R.string.pull_down), Flow.rowText(boxes, R.id.expandableBox1, 0, R.id.expandedListItemType));
    }
}
