package com.kg.kgprotech;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.kg.kgprotech.firebase.FirebaseMessaging;
import com.kg.kgprotech.ui.general.ActivityLogin;
import com.kg.kgprotech.ui.student.StudentActivityHome;

import org.robolectric.Robolectric;

/** The seed student's ways into the app, and the pushes that reach the student's device. */
final class Student {

    private Student() {
    }

    static StudentActivityHome login() {
        ActivityLogin login = LoginTest.loginForm();
        LoginTest.submit(login, "sam.taylor@kgprotech.test", "student-password");
        return Flow.next(login, StudentActivityHome.class);
    }

    /**
     * Hands a push to the app's messaging service as the push service would: a RemoteMessage with
     * the data that FCMMessageController sends, the type and session id first, then pairs of
     * further keys and values.
     */
    static void push(String type, String sessionId, String... more) {
        Bundle data = new Bundle();
        data.putString("from", "123456789012");
        data.putString("type", type);
        data.putString("testSessionID", sessionId);
        for (int i = 0; i < more.length; i += 2) {
            data.putString(more[i], more[i + 1]);
        }
        Robolectric.buildService(FirebaseMessaging.class).create().get().onMessageReceived(new RemoteMessage(data));
        Flow.idle();
    }
}
