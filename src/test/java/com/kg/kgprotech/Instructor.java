package com.kg.kgprotech;

import com.google.gson.JsonObject;
import com.kg.kgprotech.ui.general.ActivityLogin;
import com.kg.kgprotech.ui.instructor.ActivityHome;

import java.io.IOException;

/** The seed instructor's ways into the app, for the tests of the instructor's jobs. */
final class Instructor {

    static final String ID = "instructor-1";

    private Instructor() {
    }

    static ActivityHome login() {
        ActivityLogin login = LoginTest.loginForm();
        LoginTest.submit(login, "alex.morgan@kgprotech.test", "instructor-password");
        return Flow.next(login, ActivityHome.class);
    }

    /** Schedules, through the backend, a session of the seed student that starts now; returns its id. */
    static String scheduleSessionNow(String label) throws IOException {
        JsonObject session = new JsonObject();
        session.addProperty("site_id", "site-1");
        session.addProperty("instructor_id", ID);
        session.addProperty("student_id", "student-1");
        session.addProperty("label", label);
        session.addProperty("vehicle_type", "Vauxhall Astra");
        session.addProperty("vehicle_vin", "W0L0AHL3555247231");
        session.addProperty("estimated_duration", "30");
        session.addProperty("starts_at", System.currentTimeMillis() / 1000);
        session.addProperty("started_at", "");
        return Flow.api("POST", "/api/v1/test-sessions/", session.toString()).getAsJsonObject().get("id").getAsString();
    }
}
