/*
 * Shows a splash screen while a background task wipes the cached server data, renews the sign-in
 * tokens at most once per calendar day, and downloads sites, accounts, boxes, test sessions and
 * connector types again. The Account.EXTRA string on the launching intent picks the role:
 * doInBackground sets isInstructor from it, and onProgressUpdate and onPostExecute read that field
 * afterwards. Before each sync step a step number from 1 to 5 is published and shown as a status
 * line. When the task ends, the instructor or student home screen opens and the splash finishes.
 */
package com.kg.kgprotech.ui.general;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.async.SynchronizeBoxes;
import com.kg.kgprotech.async.SynchronizeConnectors;
import com.kg.kgprotech.async.SynchronizeInstructorAccount;
import com.kg.kgprotech.async.SynchronizeSites;
import com.kg.kgprotech.async.SynchronizeStudentAccounts;
import com.kg.kgprotech.async.SynchronizeTestSessions;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.kg.kgprotech.ui.student.StudentActivityHome;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;

public class ActivitySplash extends AppCompatActivity {

    private TextView txtStatusAtSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        txtStatusAtSplash =(TextView) findViewById(R.id.txtStatusAtSplash);
        // Starts the sync only after the layout is inflated, so txtStatusAtSplash is bound before
        // the first progress update arrives.
        updateUserInfo();
    }

    private void updateUserInfo() {
        // Without extras no task starts and the splash layout stays up. With extras but no
        // Account.EXTRA the value is null, which doInBackground treats as not an instructor.
        if(getIntent().getExtras() != null) {
            String isInstructor = getIntent().getExtras().getString(Account.EXTRA);
            ActivitySplash.UpdateUserInfoLogin login = new UpdateUserInfoLogin(this);
            login.execute(isInstructor);
        }
    }

    /**
     * Runs the whole sync off the UI thread. Progress values are step numbers, and the result is
     * the string form of the combined success flag.
     */
    public class UpdateUserInfoLogin extends AsyncTask<String,Integer,String>{
        /**
         * Assigned at the start of doInBackground, before any progress is published, so the
         * UI-thread callbacks always see the role already decided.
         */
        private boolean isInstructor;
        private Context mContext;

        public UpdateUserInfoLogin(Context context){
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            String status = "";
            // Any value other than 1 to 5 leaves the status text empty.
            switch(values[0]){
                case 1:
                    status = getString(R.string.checking_site_update);
                    break;
                case 2:
                    // Step 2 fetches the other role's accounts: an instructor downloads student
                    // accounts and a student downloads the instructor account, so the message
                    // names what is being fetched.
                    if(isInstructor)
                        status = getString(R.string.checking_student_update);
                    else
                        status = getString(R.string.checking_instructor_update);
                    break;
                case 3:
                    status = getString(R.string.checking_box_update);
                    break;
                case 4:
                    status = getString(R.string.checking_test_session_update);
                    break;
                case 5:
                    status = getString(R.string.checking_connector_update);
                    break;
            }

            txtStatusAtSplash.setText(status);
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the exact string "true" selects the instructor path; "false", null or any other
            // value selects the student path.
            isInstructor = "true".equals(params[0]);
            // The wipe runs before every sync step so each step fills empty tables. The token
            // check that follows still finds its preference row because the wipe leaves that table
            // alone.
            clearAllDatabase();
            synchronousRefreshToken();

            //update the sites
            publishProgress(1);
            SynchronizeSites sSites = new SynchronizeSites(mContext);
            // success is the AND of every step. Each later call sits on the left of && success, so
            // every step still runs after an earlier failure.
            boolean success = sSites.execute();

            //update the student or instructor accounts
            publishProgress(2);
            if (isInstructor) {
                SynchronizeStudentAccounts sAccount = new SynchronizeStudentAccounts(mContext);
                success = sAccount.execute() && success;
            }else{
                SynchronizeInstructorAccount sAccount = new SynchronizeInstructorAccount(mContext);
                // The instructor-account result is not folded into success.
                sAccount.execute();
            }

            //update the boxes
            publishProgress(3);
            SynchronizeBoxes sBoxes = new SynchronizeBoxes(mContext);
            // Example: if boxes fail and every other step succeeds, success turns false here,
            // steps 4 and 5 still run, and the task returns "false".
            success = sBoxes.execute() && success;

            //update the test sessions
            publishProgress(4);
            SynchronizeTestSessions sTestSessions = new SynchronizeTestSessions(mContext);
            success = sTestSessions.execute() && success;


            //update the connector types
            publishProgress(5);
            SynchronizeConnectors sConnectors = new SynchronizeConnectors(mContext);
            success = sConnectors.execute() && success;

            return String.valueOf(success);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            //Start intent activity
            if (isInstructor) {
                // The next screen depends only on the role, so the home screen opens even when
                // some sync steps failed. The role is passed on as the same "true"/"false" string,
                // and finish() takes the splash off the back stack.
                Intent it = new Intent(ActivitySplash.this, ActivityHome.class);
                it.putExtra(Account.EXTRA, "true");
                startActivity(it);
                finish();
            }else {
                Intent it = new Intent(ActivitySplash.this, StudentActivityHome.class);
                it.putExtra(Account.EXTRA, "false");
                startActivity(it);
                finish();
            }
        }

        /**
         * Deletes only the cached server data that the sync steps reload. The preferences (stored
         * tokens) and the user's own account row survive, unlike the logout wipe on the instructor
         * home screen.
         */
        private void clearAllDatabase(){
            DataBaseController db = new DataBaseController(ActivitySplash.this);
            db.deleteAllAccount();
            db.deleteAllBox();
            db.deleteAllBoxScenario();
            db.deleteAllBoxTemplate();
            db.deleteAllConnector();
            db.deleteAllSite();
            db.deleteAllTestSession();
            db.deleteAllTrack();
        }

        /**
         * PATCHes the device's push token onto the user's own server record and reports whether
         * the server answered 200 or 201. With no own account row it sends nothing and returns
         * false. A token saved under "firebase_token" in "user_info" takes precedence, because
         * getString returns the FirebaseInstanceId value only when that key is absent.
         */
        private boolean resolveFirebaseToken(){
            OkHttpClient client = new OkHttpClient();
            JsonObject jObject = new JsonObject();
            int code = 0;

            DataBaseController db = new DataBaseController(mContext);
            Cursor cursor = db.readMyAccount();
            if (cursor.getCount() > 0) {
                String idUser = cursor.getString(cursor.getColumnIndex(Account.UUID));
                String token = FirebaseInstanceId.getInstance().getToken();
                SharedPreferences sharedPref = getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
                token = sharedPref.getString("firebase_token", token);

                //Getting the auth token
                Auth0Controller mAuth0Controller = new Auth0Controller(mContext);
                String auth0Token = mAuth0Controller.getAccessToken();

                Log.d("Firebase token: ", token == null ? "none" : "set");
                // Sent until the server answers 200 or 201, at most MAX_ATTEMPTS times.
                int attempts = 0;
                while(code != 200 && code != 201) {
                    try {
                        ServerController.countAttempt(attempts++);
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        //Prepare URL
                        // A student's token goes to its student record, as the logout clears it there.
                        String url = mContext.getString(R.string.com_api_domain) + (isInstructor ? "/api/v1/instructors/" : "/api/v1/students/") + idUser;

                        //Build object
                        jObject.addProperty("firebase_token", token);
                        RequestBody body = RequestBody.create(JSON, jObject.toString());
                        Request request = new Request.Builder()
                                .url(url)
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + auth0Token)
                                .patch(body)
                                .build();

                        Response response = client.newCall(request).execute();
                        String responseString = response.body().string();

                        code = response.code();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An IOException ends the loop with code still 0 or a non-success status,
                        // so the method returns false.
                        break;
                    }
                }
            }
            return (code == 200 || code == 201);
        }

        /**
         * Renews the access and ID tokens with the stored refresh token when the Timestamp of the
         * stored preference row falls on an earlier calendar day. The network call blocks, so this
         * method has to run off the UI thread, as it does inside doInBackground.
         */
        private void synchronousRefreshToken(){
            DataBaseController db = new DataBaseController(mContext);
            Cursor cursor = db.readAllPreferences();
            if (cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount() != 0){
                    // A Timestamp that is not a decimal number throws NumberFormatException, which
                    // is not caught here and propagates out of doInBackground.
                    long timestamp = Long.parseLong(cursor.getString(cursor.getColumnIndex("Timestamp")));
                    Calendar today = Calendar.getInstance();
                    Calendar timeCal = Calendar.getInstance();
                    timeCal.setTimeInMillis(timestamp);


                    // Compares the year, month and day in the device's default time zone, not
                    // elapsed time. A row stamped at 23:59 is renewed two minutes later, after
                    // midnight, while one stamped at 08:00 is kept until the day ends.
                    if (today.get(Calendar.YEAR) != timeCal.get(Calendar.YEAR) ||
                            today.get(Calendar.MONTH) != timeCal.get(Calendar.MONTH) ||
                            today.get(Calendar.DATE) != timeCal.get(Calendar.DATE)){
                        try {
                            OkHttpClient client = new OkHttpClient();
                            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                            String url = mContext.getString(R.string.com_auth0_domain) + "/oauth/token";
                            Auth0Controller ac = new Auth0Controller(mContext);
                            // The refresh token read here is saved again together with the new
                            // tokens below. Only access_token and id_token are read from the
                            // response.
                            String refreshToken = ac.getRefreshToken();
                            JsonObject jObject = new JsonObject();
                            jObject.addProperty("grant_type", "refresh_token");
                            jObject.addProperty("client_id", mContext.getString(R.string.com_auth0_client_id));
                            jObject.addProperty("client_secret", mContext.getString(R.string.com_auth0_client_secret));
                            jObject.addProperty("refresh_token", refreshToken);
                            String stringBody = jObject.toString();
                            RequestBody body = RequestBody.create(JSON, stringBody);
                            Request request = new Request.Builder()
                                    .url(url)
                                    .header("Content-Type", "application/json")
                                    .post(body)
                                    .build();

                            Response response = client.newCall(request).execute();

                            String responseString = response.body().string();
                            int code = response.code();

                            // On any other status, or after an IOException, the stored row stays
                            // as it was, so the next launch sees the old Timestamp and tries
                            // again.
                            if (code == 200) {
                                JsonParser parse = new JsonParser();
                                JsonObject tokenJsonObject = parse.parse(responseString).getAsJsonObject();

                                String accessToken = tokenJsonObject.get("access_token").getAsString();
                                String idToken = tokenJsonObject.get("id_token").getAsString();

                                // Deleting before inserting keeps the table at a single row, and
                                // that row is the first one readAllPreferences returns on the next
                                // launch.
                                db.deleteAllPreferences();
                                db.insertPreference(accessToken,idToken,refreshToken);
                            }
                            Log.e("","Tokens" + code);


                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }
}
