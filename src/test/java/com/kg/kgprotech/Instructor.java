package com.kg.kgprotech;

import com.google.gson.JsonObject;
import com.kg.kgprotech.ui.general.ActivityLogin;
import com.kg.kgprotech.ui.instructor.ActivityHome;

import java.io.IOException;
import java.util.Calendar;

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

    /** Schedules, through the backend, a session of the seed student at this time; returns its id. */
    static String schedule(String label, Calendar at) throws IOException {
        JsonObject session = Flow.api("GET", "/api/v1/test-sessions/test-session-1", null).getAsJsonObject();
        session.addProperty("label", label);
        session.addProperty("starts_at", at.getTimeInMillis() / 1000);
        return Flow.api("POST", "/api/v1/test-sessions/", session.toString()).getAsJsonObject().get("id").getAsString();
    }

    static String scheduleSessionNow(String label) throws IOException {
        return schedule(label, Calendar.getInstance());
    }
}
