/*
 * Sends Firebase Cloud Messaging data messages between instructor and student devices to announce
 * test-session events. When a student accepts a call, it also loads the session's box scenarios
 * and opens the student summary screen. Each public method starts its own AsyncTask whose
 * doInBackground builds a JSON body of the form {"to": token, "data": {...}}, where data always
 * holds a type and a testSessionID, and posts it to the FCM_SERVER resource URL with the
 * FIREBASE_SERVER_KEY header. It returns the HTTP status as text, and onPostExecute, on the main
 * thread, compares that text to show a Toast or open the next screen. The only state shared across
 * methods is the Context given to the constructor, which supplies resources, Toasts, the database
 * and activity launching; calls are independent and may overlap.
 */
package com.kg.kgprotech.firebase;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.ui.student.StudentActivitySummaryCall;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

/**
 * Holds no per-call state, so one instance can issue any number of notifications, each on a
 * separate background task.
 */
public class FCMMessageController {
    /**
     * Read on both threads: getString inside doInBackground, and Toast, DataBaseController and
     * startActivity in onPostExecute; every anonymous task reaches it through this field, so the
     * Context stays referenced while any task runs.
     */
    private Context mContext;

    public FCMMessageController(Context c) {
        mContext = c;
    }

    /**
     * Tells the student's device that a new test session exists. The token and id go through
     * execute in that order, so the task reads them as params[0] and params[1]; swapping them in
     * execute would address the message to the session id.
     */
    public void notifyStudentAboutNewSession(String firebaseUserToken, String testSessionID) {
        // A new task is built per call because an AsyncTask instance can be executed only once.
        new AsyncTask<String, String, String>() {
            // Runs on a worker thread, which is required because OkHttp's execute() blocks on the
            // network and Android rejects network I/O on the main thread.
            @Override
            protected String doInBackground(String... params) {

                OkHttpClient client = new OkHttpClient(); //create new HTTP Client

                // Stays empty if anything in the try block throws (JSON building, resource lookup
                // or network failure), so onPostExecute then receives "" and reports failure.
                String result = "";

                try {
                    JSONObject json = new JSONObject();

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", "newTestSession");
                    dataJson.put("testSessionID", params[1]);

                    json.put("data", dataJson); // Set data JSON as the body's JSON object
                    json.put("to", params[0]); // Set to : user

                    // RequestBody.create encodes the JSON string with the charset named here,
                    // UTF-8.
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8"); // set media type

                    String url = mContext.getString(R.string.FCM_SERVER);
                    String jsonString = json.toString();
                    RequestBody body = RequestBody.create(JSON, jsonString);
                    // Sent as key=<server key> in the Authorization header, the form FCM's HTTP
                    // endpoint takes for server-key authentication.
                    final String SERVER_KEY = mContext.getString(R.string.FIREBASE_SERVER_KEY);

                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authorization", "key=" + (SERVER_KEY))
                            .post(body)
                            .build(); // add request headers

                    // Synchronous call; any HTTP status, including 4xx and 5xx, returns normally
                    // here, and only I/O failures throw.
                    Response response = client.newCall(request).execute();
                    // Appending the int to "" turns status 200 into "200", the exact text
                    // onPostExecute compares against; a 401 becomes "401" and leads to the failure
                    // Toast.
                    result = result + (response.code()); // Response code, checked in onPostExecute
                    Log.d("ecgfs", "Sent notification: " + result);
                } catch (Exception ex) {
                    // Exceptions are only printed, not rethrown, so the task always reaches
                    // onPostExecute with whatever result holds.
                    ex.printStackTrace();
                }

                return result;
            }

            // Runs on the main thread after doInBackground returns, which is why showing a Toast
            // here is allowed.
            @Override
            protected void onPostExecute(String result) {
                // Only an exact "200" counts as delivered; any other status, or the empty string
                // left by an exception, shows the failure text.
                if (result.equals("200")) {
                    Toast.makeText(mContext, R.string.student_duly_notified, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.failed_to_notify_student, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(firebaseUserToken, testSessionID);
    }


    /**
     * Same request shape as notifyStudentAboutNewSession but with type testSessionUpdated, so the
     * payload differs only in that type string.
     */
    public void notifyStudentAboutUpdate(String studentFirebaseToken, String testSessionID) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                OkHttpClient client = new OkHttpClient(); //create new HTTP Client

                String result = "";

                try {
                    JSONObject json = new JSONObject();

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", "testSessionUpdated");
                    dataJson.put("testSessionID", params[1]);

                    json.put("data", dataJson); // Set data JSON as the body's JSON object
                    json.put("to", params[0]); // Set to : user

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8"); // set media type

                    String url = mContext.getString(R.string.FCM_SERVER);
                    String jsonString = json.toString();
                    RequestBody body = RequestBody.create(JSON, jsonString);
                    final String SERVER_KEY = mContext.getString(R.string.FIREBASE_SERVER_KEY);

                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authorization", "key=" + (SERVER_KEY))
                            .post(body)
                            .build(); // add request headers

                    Response response = client.newCall(request).execute();
                    result = result + (response.code()); // Response code, checked in onPostExecute
                    Log.d("ecgfs", "Sent notification: " + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result.equals("200")) {
                    Toast.makeText(mContext, R.string.student_duly_notified, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.failed_to_notify_student, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(studentFirebaseToken, testSessionID);
    }

    /**
     * Notifies the student that the session has started. Three values go through execute; the
     * message is addressed to params[1], the student token, and carries params[2] as the session
     * id.
     */
    public void instructorStartsTestSession(String instructorFirebaseToken, String studentFirebaseToken, String testSessionID) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                OkHttpClient client = new OkHttpClient(); //create new HTTP Client

                String result = "";

                try {
                    JSONObject json = new JSONObject();

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", "sessionStarted");
                    dataJson.put("testSessionID", params[2]);

                    json.put("data", dataJson); // Set data JSON as the body's JSON object
                    json.put("to", params[1]); // Set to : user

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8"); // set media type

                    String url = mContext.getString(R.string.FCM_SERVER);
                    String jsonString = json.toString();
                    RequestBody body = RequestBody.create(JSON, jsonString);
                    final String SERVER_KEY = mContext.getString(R.string.FIREBASE_SERVER_KEY);

                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authorization", "key=" + (SERVER_KEY))
                            .post(body)
                            .build(); // add request headers

                    Response response = client.newCall(request).execute();
                    result = result + (response.code()); // Response code, checked in onPostExecute
                    Log.d("ecgfs", "Sent notification: " + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result.equals("200")) {
                    Toast.makeText(mContext, R.string.student_duly_notified, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.failed_to_notify_student, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(instructorFirebaseToken, studentFirebaseToken, testSessionID);
    }

    /**
     * Calls the student into a session. Besides the session id, the data carries the instructor's
     * token and the scenario count, the same two extra inputs that studentAnswerTheCall takes.
     */
    public void instructorCallStudentToTestSession(String instructorFirebaseToken,
                                                   String studentFirebaseToken,
                                                   String testSessionID,
                                                   String numberOfScenarios) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                OkHttpClient client = new OkHttpClient(); //create new HTTP Client

                String result = "";

                try {
                    JSONObject json = new JSONObject();

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", "callToSession");
                    dataJson.put("testSessionID", params[2]);
                    dataJson.put("instructorFirebaseToken", params[0]);
                    // Stays a string as it arrived; studentAnswerTheCall turns such a count into a
                    // number with Integer.parseInt.
                    dataJson.put("numberOfScenarios", params[3]);

                    json.put("data", dataJson); // Set data JSON as the body's JSON object
                    // The recipient is params[1], the student token, while params[0] travels
                    // inside data rather than as the address.
                    json.put("to", params[1]); // Set to : user

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8"); // set media type

                    String url = mContext.getString(R.string.FCM_SERVER);
                    String jsonString = json.toString();
                    RequestBody body = RequestBody.create(JSON, jsonString);
                    final String SERVER_KEY = mContext.getString(R.string.FIREBASE_SERVER_KEY);

                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authorization", "key=" + (SERVER_KEY))
                            .post(body)
                            .build(); // add request headers

                    Response response = client.newCall(request).execute();
                    result = result + (response.code()); // Response code, checked in onPostExecute
                    Log.d("ecgfs", "Sent notification: " + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result.equals("200")) {
                    Toast.makeText(mContext, R.string.student_duly_notified, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.failed_to_notify_student, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(instructorFirebaseToken, studentFirebaseToken, testSessionID, numberOfScenarios);
    }

    /**
     * Student side of a call: first tells the instructor the call was answered, then fetches the
     * session's box scenarios from the API. If both steps report 200, it opens the summary screen
     * with up to three scenarios.
     */
    public void studentAnswerTheCall(String instructorFirebaseToken, String testSessionID, String numberOfScenarios) {
        new AsyncTask<String, String, String>() {
            // Written in doInBackground; mTestSessionID is read again in onPostExecute, which
            // AsyncTask runs only after doInBackground completes, so the worker thread's value is
            // visible there.
            private String mInstructorFirebaseToken = "";
            private String mTestSessionID = "";
            // Shadows the enclosing method's parameter of the same name, so numberOfScenarios
            // inside this task means this field; both hold the same value once params[2] is copied
            // in.
            private String numberOfScenarios = "";

            // Three slots for the first three fetched scenarios, in response order.
            BoxScenario boxScenario1;
            BoxScenario boxScenario2;
            BoxScenario boxScenario3;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Created up front so each slot holds an empty BoxScenario rather than null when
                // fewer than three scenarios come back; for example, a count of 1 leaves slots 2
                // and 3 as these empty objects in the intent.
                boxScenario1 = new BoxScenario();
                boxScenario2 = new BoxScenario();
                boxScenario3 = new BoxScenario();

            }

            @Override
            protected String doInBackground(String... params) {
                mInstructorFirebaseToken = params[0];
                mTestSessionID = params[1];
                this.numberOfScenarios = params[2];

                OkHttpClient client = new OkHttpClient(); //create new HTTP Client

                // Both codes start at 0, so the returned text shows how far the task got: an
                // exception before any push response gives "0.0", and one during the scenario
                // fetch after a successful push gives "200.0".
                int pushCode = 0;

                int scenarioCode = 0;

                try {
                    JSONObject json = new JSONObject();

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", "studentAnswerTheCall");
                    dataJson.put("testSessionID", mTestSessionID);

                    json.put("data", dataJson); // Set data JSON as the body's JSON object
                    json.put("to", mInstructorFirebaseToken); // Set to : user

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8"); // set media type

                    String url = mContext.getString(R.string.FCM_SERVER);
                    String jsonString = json.toString();
                    RequestBody body = RequestBody.create(JSON, jsonString);
                    final String SERVER_KEY = mContext.getString(R.string.FIREBASE_SERVER_KEY);

                    // Retry until the notification is accepted, at most MAX_ATTEMPTS times
                    int pushAttempts = 0;
                    // The same body object is posted on each pass. The loop condition is pushCode
                    // != 200, and anything thrown, whether by countAttempt or the network call,
                    // leaves through the catch block.
                    do {
                        // Post-increment passes the count before this pass: 0 on the first pass
                        // and 1 on the second.
                        ServerController.countAttempt(pushAttempts++);
                        Request request = new Request.Builder()
                                .url(url)
                                .header("Content-Type", "application/json")
                                .header("Authorization", "key=" + (SERVER_KEY))
                                .post(body)
                                .build(); // add request headers

                        Response response = client.newCall(request).execute();
                        pushCode = response.code();

                    } while (pushCode != 200);

                    // Reached only after the loop sees a 200, so this logs 200.
                    Log.d("ecgfs", "Sent notification: " + pushCode);

                    Auth0Controller auth0Controller = new Auth0Controller(mContext);
                    // Fetched once and reused for every scenario retry below.
                    String accessToken = auth0Controller.getAccessToken();
                    String responseString = "";


                    // Retry until the box scenarios are fetched, at most MAX_ATTEMPTS times
                    int scenarioAttempts = 0;
                    do {
                        ServerController.countAttempt(scenarioAttempts++);
                        // GET request, since no .post is set, to
                        // <com_api_domain>/api/v1/test-sessions/<session id>/box-scenarios with
                        // the access token as a Bearer value.
                        Request request = new Request.Builder()
                                .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mTestSessionID + "/box-scenarios")
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .build();

                        Response response = client.newCall(request).execute();
                        // The body is read before the status is checked, so error responses are
                        // consumed as well; an OkHttp response body can be read only once.
                        responseString = response.body().string();
                        scenarioCode = response.code();

                        // Only a 200 body is parsed; any other status loops back and requests
                        // again.
                        if(scenarioCode == 200) {
                            JsonParser parse = new JsonParser();
                            // Expects the top-level JSON to be an array; any other shape throws
                            // and ends the task through the catch block.
                            JsonArray jsonScenarioArray = parse.parse(responseString).getAsJsonArray();

                            // Requested count, capped at the array size: with numberOfScenarios
                            // "3" and a two-element array, quantity becomes 2, so only slots 1 and
                            // 2 are replaced.
                            int quantity = Integer.parseInt(numberOfScenarios);

                            if(jsonScenarioArray.size() < quantity) {
                                quantity = jsonScenarioArray.size();
                            }

                            for (int i = 0; i < quantity; i++) {
                                JsonObject scenarioJson = jsonScenarioArray.get(i).getAsJsonObject();

                                // Every field is read with getAsString, so a numeric JSON value
                                // such as 4 arrives as "4"; a missing key makes get return null,
                                // and the chained call then throws.
                                String id = scenarioJson.get("id").getAsString();
                                String box_id = scenarioJson.get("box_id").getAsString();
                                String box_template_id = scenarioJson.get("box_template_id").getAsString();
                                String cable_id = scenarioJson.get("cable_id").getAsString();
                                String box_label = scenarioJson.get("box_label").getAsString();
                                String cable_label = scenarioJson.get("cable_label").getAsString();

                                String number_of_fault_tracks = scenarioJson.get("number_of_fault_tracks").getAsString();

                                BoxScenario b = new BoxScenario();
                                b.setBoxScenarioID(id);
                                // testSessionID here is the enclosing method's parameter, the same
                                // value passed as params[1] and held in mTestSessionID.
                                b.setTestSessionID(testSessionID);
                                b.setBoxID(box_id);
                                b.setBoxTemplateID(box_template_id);
                                b.setCableID(cable_id);
                                b.setBoxLabel(box_label);
                                b.setCableLabel(cable_label);
                                b.setNumberOfFaultTracks(number_of_fault_tracks);

                                // Index i fills slot i+1; when both the requested count and the
                                // array exceed three, objects built for i >= 3 are not kept.
                                if (i == 0) {
                                    boxScenario1 = b;
                                }

                                if (i == 1) {
                                    boxScenario2 = b;
                                }

                                if (i == 2) {
                                    boxScenario3 = b;

                                }

                            }
                        }

                    } while (scenarioCode != 200);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Joins both statuses with a dot, so 200 and 200 give "200.200", the only value
                // onPostExecute treats as success.
                return pushCode + "." + scenarioCode;

            }

            @Override
            protected void onPostExecute(String result) {

                // On success the summary opens from the main thread with all three slots, empty
                // placeholders included; any other pair of codes shows the failure Toast.
                if (result.equals("200.200")) {
                    openSessionDetails(mTestSessionID, boxScenario1, boxScenario2, boxScenario3);
                } else {
                    Toast.makeText(mContext, R.string.failed_to_notify_student, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(instructorFirebaseToken, testSessionID, numberOfScenarios);
    }

    /**
     * Sends type declineCall to the first token passed, using the same body, headers and result
     * handling as the single-recipient notifications.
     */
    public void declineCall(String instructorFirebaseToken, String testSessionID) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                OkHttpClient client = new OkHttpClient(); //create new HTTP Client

                String result = "";

                try {
                    JSONObject json = new JSONObject();

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", "declineCall");
                    dataJson.put("testSessionID", params[1]);

                    json.put("data", dataJson); // Set data JSON as the body's JSON object
                    json.put("to", params[0]); // Set to : user

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8"); // set media type

                    String url = mContext.getString(R.string.FCM_SERVER);
                    String jsonString = json.toString();
                    RequestBody body = RequestBody.create(JSON, jsonString);
                    final String SERVER_KEY = mContext.getString(R.string.FIREBASE_SERVER_KEY);

                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authorization", "key=" + (SERVER_KEY))
                            .post(body)
                            .build(); // add request headers

                    Response response = client.newCall(request).execute();
                    result = result + (response.code()); // Response code, checked in onPostExecute
                    Log.d("ecgfs", "Sent notification: " + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Only the success text differs from the other methods; the failure text is the
                // same failed_to_notify_student resource.
                if (result.equals("200")) {
                    Toast.makeText(mContext, R.string.instructor_duly_notified, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.failed_to_notify_student, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(instructorFirebaseToken, testSessionID);
    }

    /**
     * Ends a call by sending type cancelCall, with the session id, to the token passed first.
     */
    public void instructorFinishTheCall(String instructorFirebaseToken, String testSessionID) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                OkHttpClient client = new OkHttpClient(); //create new HTTP Client

                String result = "";

                try {
                    JSONObject json = new JSONObject();

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", "cancelCall");
                    dataJson.put("testSessionID", params[1]);

                    json.put("data", dataJson); // Set data JSON as the body's JSON object
                    json.put("to", params[0]); // Set to : user

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8"); // set media type

                    String url = mContext.getString(R.string.FCM_SERVER);
                    String jsonString = json.toString();
                    RequestBody body = RequestBody.create(JSON, jsonString);
                    final String SERVER_KEY = mContext.getString(R.string.FIREBASE_SERVER_KEY);

                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authorization", "key=" + (SERVER_KEY))
                            .post(body)
                            .build(); // add request headers

                    Response response = client.newCall(request).execute();
                    result = result + (response.code()); // Response code, checked in onPostExecute
                    Log.d("ecgfs", "Sent notification: " + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result.equals("200")) {
                    Toast.makeText(mContext, R.string.student_duly_notified, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.failed_to_notify_student, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(instructorFirebaseToken, testSessionID);
    }

    /**
     * Tells the student the session is over with type sessionFinished; body, headers and result
     * handling match notifyStudentAboutNewSession.
     */
    public void instructorFinishTheTestSession(String studentFirebaseToken, String testSessionID) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                OkHttpClient client = new OkHttpClient(); //create new HTTP Client

                String result = "";

                try {
                    JSONObject json = new JSONObject();

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("type", "sessionFinished");
                    dataJson.put("testSessionID", params[1]);

                    json.put("data", dataJson); // Set data JSON as the body's JSON object
                    json.put("to", params[0]); // Set to : user

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8"); // set media type

                    String url = mContext.getString(R.string.FCM_SERVER);
                    String jsonString = json.toString();
                    RequestBody body = RequestBody.create(JSON, jsonString);
                    final String SERVER_KEY = mContext.getString(R.string.FIREBASE_SERVER_KEY);

                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authorization", "key=" + (SERVER_KEY))
                            .post(body)
                            .build(); // add request headers

                    Response response = client.newCall(request).execute();
                    result = result + (response.code()); // Response code, checked in onPostExecute
                    Log.d("ecgfs", "Sent notification: " + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result.equals("200")) {
                    Toast.makeText(mContext, R.string.student_duly_notified, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.failed_to_notify_student, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(studentFirebaseToken, testSessionID);
    }

    /**
     * Called from onPostExecute, so it runs on the main thread. It rebuilds the TestSession from
     * the first row the local database returns for the id and launches StudentActivitySummaryCall
     * with it and the three scenarios; a null or empty cursor means nothing is shown.
     */
    private void openSessionDetails(String testSessionID, BoxScenario b1, BoxScenario b2, BoxScenario b3) {
        DataBaseController db = new DataBaseController(mContext);
        Cursor cursor = db.readTestSession(testSessionID);

        if (cursor != null && cursor.getCount() > 0) {
            // Needed because a fresh cursor is positioned before its first row, and reading a
            // column before moving would throw.
            cursor.moveToFirst();

            TestSession newPreviousTest = new TestSession();

            // getColumnIndex returns -1 for a column the cursor lacks, and getString then throws,
            // so the cursor must include every column read here.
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


            // putExtra accepts these objects only if they are Parcelable or Serializable. The
            // scenario keys are BoxScenario.EXTRA with "1", "2" or "3" appended, so any reader
            // must use the same suffixes.
            Intent it = new Intent(mContext, StudentActivitySummaryCall.class);
            it.putExtra(TestSession.EXTRA, newPreviousTest);
            it.putExtra(BoxScenario.EXTRA + "1", b1);
            it.putExtra(BoxScenario.EXTRA + "2", b2);
            it.putExtra(BoxScenario.EXTRA + "3", b3);
            // The intent sets no FLAG_ACTIVITY_NEW_TASK, so mContext must be an Activity for
            // Android to accept this launch.
            mContext.startActivity(it);

        }

    }

}
