/*
 * Drives the instructor's side of a call to a student for a test session, from the moment the call
 * screen opens until the student answers, declines or the instructor hangs up. onCreate reads the
 * session and three box scenarios from the intent, shows the student's details and starts
 * BoxScenarioAsync through callStudent. That task posts each box scenario and stamps the session's
 * started_at, then sends the student a Firebase message. A local broadcast receiver waits for the
 * student's reply and either opens ActivitySummaryCall or runs UndoCallAsync, which writes the
 * session's original starts_at back. cancelCall runs the same undo when the instructor ends the
 * call first.
 */
package com.kg.kgprotech.ui.instructor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.firebase.FCMMessageController;
import com.kg.kgprotech.firebase.FirebaseMessaging;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.TestSession;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import jp.wasabeef.blurry.Blurry;

public class ActivityIOutgoingCall extends AppCompatActivity {

    /**
     * Taken from the launching intent. Its student ID, UUID and starts_at feed every database
     * lookup and server request in this class, and it is passed on unchanged to
     * ActivitySummaryCall.
     */
    private TestSession mPickedTestSession;
    /**
     * The three scenarios come from the extras. A scenario whose box ID is null is skipped, so one
     * call creates anywhere from zero to three scenarios on the server.
     */
    private BoxScenario mNewScenarioBox1;
    private BoxScenario mNewScenarioBox2;
    private BoxScenario mNewScenarioBox3;
    private CircleImageView profileImageAtOutgoingCall;
    private TextView instructorNameAtOutgoingCall;
    private TextView sessionNameAtOutgoingCall;
    private TextView garageAtOutgoingCall;
    private ImageView bg;
    /**
     * This is written by BoxScenarioAsync on its background thread and read afterwards in
     * onPostExecute, which builds the count sent to the student.
     */
    private int numberOfScenarios = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing_call);

        bg =(ImageView)findViewById(R.id.bgIncomingCall);
        // The drawable is cast to BitmapDrawable, so this resource must be a bitmap, not a shape
        // or vector. Blurry then draws a blurred copy of it into the background view.
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(this,R.drawable.bg_button_start_session)).getBitmap();
        Blurry.with(this)
                .from(bitmap)
                .into(bg);

        Bundle bundle = getIntent().getExtras();
        // Without extras none of the views are filled, no call is placed and no receiver is
        // registered, so the screen only shows its blurred background.
        if(bundle != null){
            Log.e("ecgfs","Outgoing call ...");
            mPickedTestSession = (TestSession)getIntent().getExtras().getSerializable("mPickedTestSession");
            mNewScenarioBox1 = (BoxScenario) getIntent().getExtras().getSerializable("mNewScenarioBox1");
            mNewScenarioBox2 = (BoxScenario) getIntent().getExtras().getSerializable("mNewScenarioBox2");
            mNewScenarioBox3 = (BoxScenario) getIntent().getExtras().getSerializable("mNewScenarioBox3");

            profileImageAtOutgoingCall = (CircleImageView)findViewById(R.id.profileImageAtOutgoingCall);
            instructorNameAtOutgoingCall = (TextView)findViewById(R.id.instructorNameAtOutgoingCall);
            sessionNameAtOutgoingCall = (TextView)findViewById(R.id.sessionNameAtOutgoingCall);
            garageAtOutgoingCall = (TextView)findViewById(R.id.garageAtOutgoingCall);

            DataBaseController db = new DataBaseController(this);
            // The student's local account row supplies the profile picture. If no row is found,
            // the image view keeps whatever the layout gives it.
            Cursor cAccounts = db.readAccount(mPickedTestSession.getStudentId());

            if(cAccounts != null){
                cAccounts.moveToFirst();
                if(cAccounts.getCount()>0){
                    String url = cAccounts.getString(cAccounts.getColumnIndex(Account.PICTURE));
                    // An empty picture URL means there is no picture, so Picasso is only asked to
                    // load a non-empty address.
                    if (!url.equals("")) {
                        Picasso.with(this).load(url).into(profileImageAtOutgoingCall);
                    }
                }
            }
            // The view whose name mentions the instructor is filled with the student's name, since
            // this screen shows who is being called.
            instructorNameAtOutgoingCall.setText(mPickedTestSession.getStudentName());
            sessionNameAtOutgoingCall.setText(mPickedTestSession.getLabel());
            garageAtOutgoingCall.setText(mPickedTestSession.getSiteName());

            // callStudent only starts an async task, and the student is messaged later in that
            // task's onPostExecute. By the time a reply can come back, the receivers below are
            // already registered.
            callStudent();

            // One receiver listens for both actions. It tells an answer from a decline by the
            // "message" extra, not by the intent action.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(FirebaseMessaging.ANSWERED_CALL));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(FirebaseMessaging.DECLINE_CALL));
        }
    }

    /**
     * Handles the student's reply to the call. "started" hands the session and all three scenarios
     * to the summary screen. "declineCall" posts a notification and rolls the session back. Both
     * branches close this screen.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if ( message.equals("started")){
                Log.d("ecgfs", "Student accepted call: " + message);
                Toast.makeText(ActivityIOutgoingCall.this,
                        R.string.session_started,
                        Toast.LENGTH_SHORT)
                        .show();
                // The same four extras this activity received are forwarded under the same keys,
                // so the summary screen reads them exactly as onCreate does here.
                Intent it = new Intent(ActivityIOutgoingCall.this, ActivitySummaryCall.class);
                it.putExtra("mPickedTestSession", mPickedTestSession);
                it.putExtra("mNewScenarioBox1", mNewScenarioBox1);
                it.putExtra("mNewScenarioBox2", mNewScenarioBox2);
                it.putExtra("mNewScenarioBox3", mNewScenarioBox3);

                startActivity(it);
                // finish removes the call screen, so pressing back from the summary does not
                // return to a call that is already answered.
                finish();
            }
            if ( message.equals("declineCall")){
                Log.d("ecgfs", "Student declined the call: " + message);


                String title = getResources().getString(R.string.kg_protech_call);
                String content = getResources().getString(R.string.student_declined_the_call);
                // A system notification tells the instructor about the decline, because the screen
                // closes right after this branch.
                Notification noti = new Notification.Builder(ActivityIOutgoingCall.this)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setLargeIcon(BitmapFactory.decodeResource(ActivityIOutgoingCall.this.getBaseContext().getResources(),
                                R.mipmap.icon_kg))
                        .setSmallIcon(R.mipmap.icon_kg)
                        .build();
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // With FLAG_AUTO_CANCEL the notification goes away once it is tapped.
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                // The fixed ID 0 means a later decline replaces this notification rather than
                // adding another.
                notificationManager.notify(0, noti);

                // The decline undoes the start on the server. UndoCallAsync restores the starts_at
                // value the session had before this call.
                UndoCallAsync undoTask = new UndoCallAsync(ActivityIOutgoingCall.this);
                undoTask.execute();

                finish();
            }
        }
    };

    /**
     * Looks up the student's Firebase token and starts the server work that precedes messaging the
     * student. If the student has no local account row, nothing happens and no toast is shown.
     */
    private void callStudent(){
        DataBaseController db = new DataBaseController(this);
        Cursor cAccounts = db.readAccount(mPickedTestSession.getStudentId());
        if (cAccounts != null && cAccounts.getCount()>0){
            cAccounts.moveToFirst();
            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
            SharedPreferences pref = getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            // The stored "firebase_token" preference wins. The device's current Firebase instance
            // token is used only when that preference is missing.
            String instructorFirebaseToken = pref.getString("firebase_token", firebaseToken);
            String studentFirebaseToken = cAccounts.getString(cAccounts.getColumnIndex(Account.FIREBASE_TOKEN));

            // Only the instructor token is checked, for being absent or empty. The student token is passed
            // on exactly as read from the account row.
            if (instructorFirebaseToken != null && !instructorFirebaseToken.equals("")){
                //make Api calls update TestSession and create BoxScenarios.
                BoxScenarioAsync task = new BoxScenarioAsync(this);
                // The argument order matters: doInBackground reads params[0] as the instructor
                // token and params[1] as the student token.
                task.execute(instructorFirebaseToken, studentFirebaseToken);
            } else {
                Toast.makeText(this,
                        R.string.failed_to_notify_student,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Ends the call from the instructor's side. Its single View parameter is the signature Android
     * requires for a layout onClick handler.
     */
    public void cancelCall (View v){

        DataBaseController db = new DataBaseController(this);
        Cursor cAccounts = db.readAccount(mPickedTestSession.getStudentId());
        if (cAccounts != null && cAccounts.getCount() > 0) {
            cAccounts.moveToFirst();
            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
            SharedPreferences pref = getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            pref.getString("firebase_token", firebaseToken);
            String studentFirebaseToken = cAccounts.getString(cAccounts.getColumnIndex(Account.FIREBASE_TOKEN));
            // The student can only be told the call ended when their account row holds a non-empty
            // Firebase token. Otherwise a toast reports the failure and the server session is left
            // as it is.
            if (!studentFirebaseToken.equals("")) {
                FCMMessageController fcmController = new FCMMessageController(this);
                // The student is told the call is finished for this session UUID, and then the
                // session's starts_at is restored, just as in the decline path.
                fcmController.instructorFinishTheCall(studentFirebaseToken, mPickedTestSession.getUuid());
                UndoCallAsync undoTask = new UndoCallAsync(this);
                undoTask.execute();

            } else {
                Toast.makeText(this,
                        R.string.failed_to_notify_student,
                        Toast.LENGTH_SHORT)
                        .show();
            }

            // The screen closes whether or not the student could be notified, but only when the
            // student's account row was found.
            finish();

        }
    }

    @Override
    protected void onDestroy(){
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Runs the network work of placing a call off the main thread: it creates the box scenarios,
     * marks the session started and then messages the student. It is an inner class, so it reads
     * and writes the activity's scenarios and numberOfScenarios directly.
     */
    class BoxScenarioAsync extends AsyncTask<String, Void, String> {
        private Context mContext;
        private String instructorFirebaseToken ="";
        private String studentFirebaseToken ="";
        /**
         * Each status field starts at 0, which is never 201, so each create loop sends at least
         * one request. The fields keep the last status for the checks in doInBackground.
         */
        private int codeBox1 =0, codeBox2 = 0,codeBox3 = 0;

        public BoxScenarioAsync(Context c) {
            mContext = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            // Both tokens are kept in fields because onPostExecute, not doInBackground, sends the
            // Firebase message that needs them.
            instructorFirebaseToken = params[0];
            studentFirebaseToken = params[1];
            boolean fault = false;
            Auth0Controller mAuth0Controller = new Auth0Controller(mContext);
            String accessToken = mAuth0Controller.getAccessToken();
            // The count is reset before each run. For example, if box 1 and box 3 have IDs and box
            // 2 does not, two POSTs are sent and the student later receives "2".
            numberOfScenarios =0;
            try {
                //Create Box Scenario 1
                if(mNewScenarioBox1.getBoxID() != null){
                    createBoxScenario1(accessToken);
                    numberOfScenarios++;
                }

                //Create Box Scenario 2
                if(mNewScenarioBox2.getBoxID() != null) {
                    createBoxScenario2(accessToken);
                    numberOfScenarios++;
                }

                //Create Box Scenario 3
                if(mNewScenarioBox3.getBoxID() != null) {
                    createBoxScenario3(accessToken);
                    numberOfScenarios++;
                }

                // Only boxes that were actually sent are checked. Their create loops return
                // normally only after a 201, so a box that reaches this check has already received
                // 201.
                if(mNewScenarioBox1.getBoxID() != null){
                    if(codeBox1 != 201){
                        fault = true;
                    }
                }
                if(mNewScenarioBox2.getBoxID() != null){
                    if(codeBox2 != 201){
                        fault = true;
                    }
                }
                if(mNewScenarioBox3.getBoxID() != null){
                    if(codeBox3 != 201){
                        fault = true;
                    }
                }

                // started_at is set only after every scenario that was sent succeeded, so the
                // session is never marked started while it is missing a requested box.
                if(fault){
                    Toast.makeText(mContext,
                            R.string.error_try_again,
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    //Update Test Session with started at
                    updateTestSession(accessToken, numberOfScenarios);
                }


            } catch (IOException e) {
                e.printStackTrace();
                fault = true;
            }
            // The result travels as the string "true" or "false" because onPostExecute compares it
            // against "true". An IOException, or a request that kept failing, makes it "true".
            return String.valueOf(fault);
        }

        @Override
        protected void onPostExecute(final String fault) {
            super.onPostExecute(fault);
            // The string "true" means the call could not be set up, so the instructor sees an
            // error and the call screen closes without messaging the student.
            if(fault.equals("true")) {
                Toast.makeText(mContext,
                        R.string.error_try_again,
                        Toast.LENGTH_SHORT)
                        .show();
                finish();
            } else {
                //The FireBase message lets the student know how many scenarios have been created
                FCMMessageController fcmController = new FCMMessageController(ActivityIOutgoingCall.this);
                // The student gets both tokens, the session UUID and the number of scenarios as a
                // decimal string, for example "3" when all three boxes had IDs.
                fcmController.instructorCallStudentToTestSession(instructorFirebaseToken, studentFirebaseToken, mPickedTestSession.getUuid(), String.valueOf(numberOfScenarios));

            }
        }

        /**
         * Marks the test session started on the server with a PATCH of started_at to the session's
         * URL.
         */
        private void updateTestSession (String token, int numberOfScenarios) throws IOException {
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String responseString = "";
            String url = mContext.getString(R.string.com_api_domain);
            JsonObject jObject = new JsonObject();
            // The timestamp is in whole seconds. For example, 5,250 ms after the epoch becomes 5
            // because of the integer division.
            jObject.addProperty("started_at", System.currentTimeMillis()/1000);
            RequestBody body = RequestBody.create(JSON, jObject.toString());
            int code = 0;
            // The same PATCH is sent again until the server answers 200, at most MAX_ATTEMPTS
            // times. An IOException ends the loop and propagates to doInBackground.
            int attempts = 0;
            while (code != 200) {
                // ServerController.countAttempt is given the number of the attempt about to be
                // made, starting at 0.
                ServerController.countAttempt(attempts++);
                Request request = new Request.Builder()
                        .url(url + "/api/v1/test-sessions/" + mPickedTestSession.getUuid())
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + token)
                        .patch(body)
                        .build();
                // Only the status code is read. A non-200 answer just sends the same body again.
                code = client.newCall(request).execute().code();
                responseString = "" + code;
            }
            Log.e("", "TestSession updated: " + responseString);
        }

        /**
         * Creates the first box scenario under the session's box-scenarios collection.
         * createBoxScenario2 and createBoxScenario3 are the same apart from the box and status
         * field they use.
         */
        private void createBoxScenario1 (String token) throws IOException {
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            // The JSON body is built once and the same RequestBody is sent again on each retry.
            String stringBody =generateBody(mNewScenarioBox1);
            RequestBody body = RequestBody.create(JSON,stringBody);

            // The POST is repeated until the server answers 201, at most MAX_ATTEMPTS times.
            // codeBox1 is a field, so the final status is still there for the check in
            // doInBackground.
            int attempts = 0;
            while (codeBox1 != 201) {
                ServerController.countAttempt(attempts++);
                Request request = new Request.Builder()
                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" +
                                mPickedTestSession.getUuid() + "/box-scenarios/")
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + token)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                // The response body is read in full each time, even though only the status code
                // decides whether the loop goes on.
                String responseString = response.body().string();
                codeBox1 = response.code();
            }
            Log.e("", "boxscenario 1:"+ codeBox1);
        }

        /**
         * Builds the JSON for one box scenario: its box and cable IDs, empty instructor and
         * student notes, and its tracks.
         */
        private String generateBody(BoxScenario mbox) {
            Gson gson = new Gson();
            JsonObject jObject = new JsonObject();
            jObject.addProperty("box_id", mbox.getBoxID());
            jObject.addProperty("cable_id", mbox.getCableID());
            jObject.addProperty("instructor_notes", "");
            jObject.addProperty("student_notes","");
            // Gson turns the tracks into JSON text, which is then stored as a string property. The
            // server therefore gets "tracks" as escaped JSON inside a string, not as a nested
            // array.
            jObject.addProperty("tracks", gson.toJson(mbox.getTracks()));
            return jObject.toString();
        }

        /**
         * Same retry and body handling as createBoxScenario1, but for the second box and the
         * codeBox2 status field.
         */
        private void createBoxScenario2 (String token) throws IOException {
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            String stringBody =generateBody(mNewScenarioBox2);
            RequestBody body = RequestBody.create(JSON,stringBody);

            int attempts = 0;
            while (codeBox2 != 201) {
                ServerController.countAttempt(attempts++);
                Request request = new Request.Builder()
                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" +
                                mPickedTestSession.getUuid() + "/box-scenarios/")
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + token)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                String responseString = response.body().string();
                codeBox2 = response.code();
            }
            Log.e("", "boxscenario 2:"+ codeBox2);
        }

        /**
         * Same retry and body handling as createBoxScenario1, but for the third box and the
         * codeBox3 status field.
         */
        private void createBoxScenario3 (String token) throws IOException {
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String stringBody =generateBody(mNewScenarioBox3);
            RequestBody body = RequestBody.create(JSON,stringBody);
            int attempts = 0;
            while (codeBox3 != 201) {
                ServerController.countAttempt(attempts++);
                Request request = new Request.Builder()
                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" +
                                mPickedTestSession.getUuid() + "/box-scenarios/")
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + token)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                String responseString = response.body().string();
                codeBox3 = response.code();
            }
            Log.e("", "boxscenario 3:"+ codeBox3);
        }
    }

    /**
     * Puts a session back to its state before the call by writing its original starts_at. Both the
     * decline path and cancelCall use it, and each then finishes the activity without waiting for
     * the result.
     */
    class UndoCallAsync extends AsyncTask<String, Void, String> {
        private Context mContext;

        public UndoCallAsync(Context c) {
            mContext = c;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // The undo can still run after the activity has finished, because the task keeps its
            // own context and the activity's mPickedTestSession.
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String responseString = "";
            String url = mContext.getString(R.string.com_api_domain);
            JsonObject jObject = new JsonObject();

            Auth0Controller mAuth0Controller = new Auth0Controller(mContext);

            // A fresh access token is fetched here for this task, separately from the one
            // BoxScenarioAsync fetched.
            String token = mAuth0Controller.getAccessToken();
            try {
                // Undoing a call writes the session's original starts_at back to the server. The
                // PATCH repeats until it gets 200, at most MAX_ATTEMPTS times, and an IOException
                // only prints the stack trace.
                jObject.addProperty("starts_at", mPickedTestSession.getStartsAt());
                RequestBody body = RequestBody.create(JSON, jObject.toString());
                int code = 0;
                int attempts = 0;
                while (code != 200) {
                    ServerController.countAttempt(attempts++);
                    Request request = new Request.Builder()
                            .url(url + "/api/v1/test-sessions/" + mPickedTestSession.getUuid())
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + token)
                            .patch(body)
                            .build();
                    code = client.newCall(request).execute().code();
                    responseString = "" + code;
                }
                Log.e("ecgfs", "Undo TestSession: " + responseString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is the last status as a string, for example "200", or "" if an
            // IOException happened before any response.
            return responseString;
        }

        /**
         * Nothing is done with the result, so a failed undo leaves no trace apart from the logged
         * stack trace.
         */
        @Override
        protected void onPostExecute(final String fault) {
            super.onPostExecute(fault);

        }
    }

}
