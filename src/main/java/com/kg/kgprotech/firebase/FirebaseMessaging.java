/*
 * Handles push messages by reading the "type" entry of the data payload and calling the matching
 * handler. A new session is fetched from the server on a background task, stored in the local
 * database and announced with a notification that opens the session view. A started session is
 * read back from that database and announced with a notification that opens the summary screen. An
 * incoming call opens the incoming-call screen directly. Update, finish, answer, cancel and
 * decline messages become in-process broadcasts whose action is one of the constants below, each
 * carrying the session id. A start notification only appears if a newTestSession fetch for the
 * same id stored the row earlier.
 */
package com.kg.kgprotech.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.ui.student.StudentActivityIncomingCall;
import com.kg.kgprotech.ui.student.StudentActivitySummaryCall;
import com.kg.kgprotech.ui.student.StudentActivityViewSession;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

public class FirebaseMessaging extends FirebaseMessagingService {

    /**
     * Action names for the local broadcasts sent by the handlers below. A receiver registered for
     * one of them gets the extras "message" and "testSessionID".
     */
    public static String ANSWERED_CALL = "ANSWERED_CALL";
    public static String FINISH_CALL = "FINISH_CALL";
    public static String UPDATED_CALL = "UPDATED_CALL";
    public static String CANCEL_CALL = "CANCEL_CALL";
    public static String DECLINE_CALL = "DECLINE_CALL";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.e("ecgfs", "" + remoteMessage.toString());
        // Only the data map drives handling, so a message with an empty data payload passes
        // through without any effect here.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();
            String type = data.get("type");
            // A String switch compares with equals, so the type must match a case exactly,
            // including letter case. Any other value hits default and is ignored.
            switch (type) {

                case "newTestSession":
                    //Add new test session to DB
                    newTestSession(data);
                    break;
                case "sessionStarted":
                    //A Summary of the current test session is sent. Send Notification
                    sessionStarted(data);
                    break;
                case "testSessionUpdated":
                    //When the session gets updated
                    testSessionUpdated(data);
                    break;
                case "sessionFinished":
                    sessionFinished(data);
                    break;
                case "callToSession":
                    callToSession(data);
                    break;
                case "studentAnswerTheCall":
                    answerCall(data);
                    break;
                case "declineCall":
                    declineCall(data);
                    break;
                case "cancelCall":
                    cancelCall(data);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * The session id comes from the message. The full session is then loaded from the API off the
     * main thread, because a network call on the main thread is not allowed.
     */
    private void newTestSession(Map<String,String> data) {

        String sessionID  = data.get("testSessionID");

        // The token is read on the calling thread and passed to the task with the session id, as
        // params[1] and params[0].
        Auth0Controller mAuth0Controller = new Auth0Controller(getBaseContext());
        String auth0Token = mAuth0Controller.getAccessToken();

        new AsyncTask<String, String, TestSession>() {

            protected TestSession doInBackground(String... params) {

                // The database controller is created inside doInBackground, so the insert below
                // also runs off the main thread.
                DataBaseController db = new DataBaseController(getBaseContext());

                OkHttpClient client = new OkHttpClient();
                // Starting at 0, which is never 200, makes the loop send at least one request.
                int code = 0;
                TestSession newPreviousTest = null;
                // The loop exits only on a 200 response or an IOException, which includes a
                // request sent MAX_ATTEMPTS times. A 429 waits 800 ms before the next attempt, and
                // any other status code is retried straight away.
                int attempts = 0;
                while (code != 200) {
                    try {
                        // The post-increment passes the count before this attempt, so the first
                        // call receives 0.
                        ServerController.countAttempt(attempts++);
                        Request request = new Request.Builder()
                                .url(getBaseContext().getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + params[0])
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + params[1])
                                .build();
                        Response response = client.newCall(request).execute();
                        // The body is read as a string before the status is checked, so it is
                        // consumed on every pass, including 429 and other non-200 replies.
                        String responseString = response.body().string();
                        code = response.code();
                        if (code == 429) {
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only a 200 reply is parsed and stored; any other code leaves
                        // newPreviousTest unchanged and the loop runs again.
                        if (code == 200) {
                            JsonParser parse = new JsonParser();
                            JsonObject sessionJsonObject = parse.parse(responseString).getAsJsonObject();

                            //Save into DB
                            String uuid = sessionJsonObject.get("id").getAsString();
                            String label = sessionJsonObject.get("label").getAsString();
                            String siteID = sessionJsonObject.get("site_id").getAsString();
                            String instructorID = sessionJsonObject.get("instructor_id").getAsString();
                            String studentID = sessionJsonObject.get("student_id").getAsString();
                            String vehicleType = getNullAsEmptyString(sessionJsonObject.get("vehicle_type"));
                            String vin = getNullAsEmptyString(sessionJsonObject.get("vehicle_vin"));
                            String estimatedDuration = getNullAsEmptyString(sessionJsonObject.get("estimated_duration"));
                            String startsAt = getNullAsEmptyString(sessionJsonObject.get("starts_at"));
                            String startedAt = getNullAsEmptyString(sessionJsonObject.get("started_at"));
                            String endedAt = getNullAsEmptyString(sessionJsonObject.get("ended_at"));
                            String score = getNullAsEmptyString(sessionJsonObject.get("score"));
                            String numberOfScenarios = getNullAsEmptyString(sessionJsonObject.get("number_of_scenarios"));


                            // The display names come from the nested "resources" object and each
                            // defaults to "" in the same way.
                            JsonObject jsonResources = sessionJsonObject.get("resources").getAsJsonObject();
                            //Save into DB
                            String siteName = getNullAsEmptyString(jsonResources.get("site_name"));
                            String instructorName = getNullAsEmptyString(jsonResources.get("instructor_name"));
                            String studentName = getNullAsEmptyString(jsonResources.get("student_name"));
                            //end save into DB

                            db.insertTestSession(uuid,
                                    label,
                                    siteID,
                                    instructorID,
                                    studentID,
                                    vehicleType,
                                    vin,
                                    estimatedDuration,
                                    startsAt,
                                    startedAt,
                                    endedAt,
                                    score,
                                    siteName,
                                    instructorName,
                                    studentName,
                                    numberOfScenarios);

                            // The row is in the database at this point; sessionStarted later reads
                            // it back by the same uuid.
                            Log.d("ecgfs", "Session saved: " + label);

                            // The same values are copied into a TestSession so that onPostExecute
                            // can put it in the notification's intent without querying the
                            // database again.
                            newPreviousTest = new TestSession();
                            newPreviousTest.setUuid(uuid);
                            newPreviousTest.setLabel(label);
                            newPreviousTest.setSiteId(siteID);
                            newPreviousTest.setInstructorId(instructorID);
                            newPreviousTest.setStudentId(studentID);
                            newPreviousTest.setVehicleType(vehicleType);
                            newPreviousTest.setVin(vin);
                            newPreviousTest.setEstimatedDuration(estimatedDuration);
                            newPreviousTest.setStartsAt(startsAt);
                            newPreviousTest.setStartedAt(startedAt);
                            newPreviousTest.setEndedAt(endedAt);
                            newPreviousTest.setScore(score);
                            newPreviousTest.setSiteName(siteName);
                            newPreviousTest.setInstructorName(instructorName);
                            newPreviousTest.setStudentName(studentName);
                            newPreviousTest.setNumberOfScenarios(numberOfScenarios);

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // This stays null when the loop ended through an IOException before any 200 reply,
                // and that case suppresses the notification.
                return newPreviousTest;
            }

            // onPostExecute runs on the main thread after doInBackground returns. A null result
            // means nothing was saved, so no notification is posted.
            @Override
            protected void onPostExecute(TestSession result) {

                Log.d("ecgfs", "Scheduled session: " + (result != null ? result.getLabel() : null));

                if (result != null) {
                    // The id is fixed at 1, so a second new-session notification replaces the
                    // first instead of adding another.
                    int mNotificationId = 1;
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(getBaseContext())
                                    .setSmallIcon(R.mipmap.icon_kg)
                                    .setLargeIcon(BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.icon_kg))
                                    .setContentTitle(getBaseContext().getString(R.string.new_test_session))
                                    .setContentText(getBaseContext().getString(R.string.you_are_scheduled_to_a_test_session))
                                    .setOngoing(true);

                    // The whole TestSession travels as an extra, so the view screen can show it
                    // without a lookup.
                    Intent it = new Intent(getBaseContext(), StudentActivityViewSession.class);
                    it.putExtra(TestSession.EXTRA, result);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent
                    // and overwrites its extras with this session.
                    PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(contentIntent);
                    // The notification is set as ongoing, so it cannot be swiped away. Auto-cancel
                    // still removes it when the user taps it.
                    mBuilder.setAutoCancel(true);
                    // Gets an instance of the NotificationManager service//
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Builds the notification and issues it.
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                }
            }
        }.execute(sessionID, auth0Token);
    }

    /**
     * Builds the session only from the local row stored by newTestSession; no network call is made
     * here.
     */
    private void sessionStarted(Map<String,String> data) {

        String testSessionID  = data.get("testSessionID");

        DataBaseController db = new DataBaseController(getBaseContext());
        Cursor cursor = db.readTestSession(testSessionID);

        // If the row is missing, for example because the earlier fetch failed, the message is
        // dropped without a notification.
        if (cursor != null && cursor.getCount() > 0) {
            // Only the first matching row is used. Every column is read by its name constant from
            // TestSession, so the column names must match the ones the insert writes.
            cursor.moveToFirst();
            TestSession newPreviousTest = new TestSession();
            newPreviousTest.setUuid(cursor.getString(cursor.getColumnIndex(TestSession.UUID)));
            newPreviousTest.setLabel(cursor.getString(cursor.getColumnIndex(TestSession.LABEL)));
            newPreviousTest.setSiteId(cursor.getString(cursor.getColumnIndex(TestSession.SITE_ID)));
            newPreviousTest.setInstructorId(cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_ID)));
            newPreviousTest.setStudentId(cursor.getString(cursor.getColumnIndex(TestSession.STUDENT_ID)));
            newPreviousTest.setVehicleType(cursor.getString(cursor.getColumnIndex(TestSession.VEHICLE_TYPE)));
            newPreviousTest.setVin(cursor.getString(cursor.getColumnIndex(TestSession.VIN)));
            newPreviousTest.setEstimatedDuration(cursor.getString(cursor.getColumnIndex(TestSession.ESTIMATED_DURATION)));
            newPreviousTest.setStartsAt(cursor.getString(cursor.getColumnIndex(TestSession.STARTS_AT)));
            newPreviousTest.setStartedAt(cursor.getString(cursor.getColumnIndex(TestSession.STARTED_AT)));
            newPreviousTest.setEndedAt(cursor.getString(cursor.getColumnIndex(TestSession.ENDED_AT)));
            newPreviousTest.setScore(cursor.getString(cursor.getColumnIndex(TestSession.SCORE)));
            newPreviousTest.setSiteName(cursor.getString(cursor.getColumnIndex(TestSession.SITE_NAME)));
            newPreviousTest.setInstructorName(cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_NAME)));
            newPreviousTest.setStudentName(cursor.getString(cursor.getColumnIndex(TestSession.STUDENT_NAME)));
            newPreviousTest.setNumberOfScenarios(cursor.getString(cursor.getColumnIndex(TestSession.NUMBER_SCENARIOS)));

            // Id 2 differs from the new-session id 1, so this notification shows beside the
            // scheduled one, while a repeated start for any session replaces it.
            int mNotificationId = 2;
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getBaseContext())
                            .setSmallIcon(R.mipmap.icon_kg)
                            .setLargeIcon(BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.icon_kg))
                            .setContentTitle(getBaseContext().getString(R.string.session_started))
                            .setContentText(getString(R.string.session_scheduled_started))
                            .setOngoing(true);

            // The tap opens the summary screen rather than the view screen, and it carries the
            // rebuilt session.
            Intent it = new Intent(getBaseContext(), StudentActivitySummaryCall.class);
            it.putExtra(TestSession.EXTRA, newPreviousTest);
            PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setAutoCancel(true);
            // Gets an instance of the NotificationManager service//
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }

    }

    /**
     * Forwards the session id to in-process listeners so an open screen can react to the change.
     */
    private void testSessionUpdated(Map<String,String> data){
        String testSessionID  = data.get("testSessionID");
        Intent intent = new Intent(UPDATED_CALL);
        intent.putExtra("message", "updated");
        intent.putExtra("testSessionID", testSessionID);
        // LocalBroadcastManager delivers only within this app's process and only to receivers
        // registered for UPDATED_CALL at that moment. If none is registered, the message is lost.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Opens the incoming-call screen at once, without a notification. The three values are passed
     * as strings, and a key missing from the payload becomes a null extra.
     */
    private void callToSession(Map<String, String> data) {

        String testSessionID  = data.get("testSessionID");
        String instructorFirebaseToken  = data.get("instructorFirebaseToken");
        String numberOfScenarios  = data.get("numberOfScenarios");

        Intent it = new Intent(getBaseContext(), StudentActivityIncomingCall.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context, not from an activity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("testSessionID", testSessionID);
        it.putExtra("instructorFirebaseToken", instructorFirebaseToken);
        it.putExtra("numberOfScenarios", numberOfScenarios);
        startActivity(it);

    }

    /**
     * Tells listeners that the session ended, with the "message" extra set to "finished".
     */
    private void sessionFinished(Map<String, String> data) {
        String testSessionID  = data.get("testSessionID");
        Intent intent = new Intent(FINISH_CALL);
        intent.putExtra("message", "finished");
        intent.putExtra("testSessionID", testSessionID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent for the "studentAnswerTheCall" type. Its "message" extra is "started", not a word taken
     * from the type name.
     */
    private void answerCall(Map<String, String> data){
        String testSessionID  = data.get("testSessionID");
        Intent intent = new Intent(ANSWERED_CALL);
        intent.putExtra("message", "started");
        intent.putExtra("testSessionID", testSessionID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Tells listeners that the call was cancelled, with the "message" extra set to "cancelCall".
     */
    private void cancelCall(Map<String, String> data) {

        String testSessionID  = data.get("testSessionID");
        Intent intent = new Intent(CANCEL_CALL);
        intent.putExtra("message", "cancelCall");
        intent.putExtra("testSessionID", testSessionID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Tells listeners that the call was declined, with the "message" extra set to "declineCall".
     */
    private void declineCall(Map<String, String> data) {
        String testSessionID  = data.get("testSessionID");
        Intent intent = new Intent(DECLINE_CALL);
        intent.putExtra("message", "declineCall");
        intent.putExtra("testSessionID", testSessionID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Gives "" in three cases: an absent key (Java null), a JSON null, or the literal text "null".
     * Any other primitive is returned through getAsString, so the number 45 becomes "45" and the
     * text "Bus" stays "Bus".
     */
    private String getNullAsEmptyString(JsonElement json) {
        String result;
        if (json == null) {
            result =  "";
        } else if(json.isJsonNull()){
            result = "";
        }else if(json.getAsString().equals("null")){
            result = "";
        }
        else {
            result =json.getAsString();
        }
        return result;
    }

}
