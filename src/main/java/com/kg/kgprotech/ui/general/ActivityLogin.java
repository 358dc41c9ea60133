/*
 * Signs a user in with email and password against Auth0, stores the returned tokens and profile
 * locally, synchronizes server data, and then opens the instructor or student home screen.
 * onCreate first looks for a stored refresh token and, if there is one, skips the form and routes
 * by the "account_type" value in the "user_info" preferences. A login click runs an asynchronous
 * chain: logInAuth0 stores the tokens, the profile lookups save the account, UpdateUserInfoLogin
 * synchronizes data in the background, and turnOffDialog closes the shared progress dialog and
 * routes. saveAccountUser must commit "account_type" before turnOffDialog reads it. forgotPassword
 * sends a separate password-reset request.
 */
package com.kg.kgprotech.ui.general;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.management.ManagementException;
import com.auth0.android.management.UsersAPIClient;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.UserProfile;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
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
import com.kg.kgprotech.util.ConnectionTest;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.apache.commons.validator.routines.EmailValidator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityLogin extends AppCompatActivity {

    public static final String ACTIVITY = "ActivityLogin";
    private EditText txtEmailAtActivityLogin, txtPasswordAtActivityLogin;
    private Button buttonLogin;
    /**
     * Created on each connected login click and shared across the whole asynchronous chain. It is
     * closed by the login failure handler, by turnOffDialog or by onDestroy, and stays null until
     * the first click.
     */
    private ProgressDialog mDialog;
    /**
     * Read from string resources at the end of onCreate. Every Auth0 instance built later in the
     * chain uses them, so they must be set before any login click.
     */
    private String AUTH0_CLIENT_ID, AUTH0_DOMAIN;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final DataBaseController db = new DataBaseController(this);
        String refreshToken = "";

        // Validate if the user is logged in.
        Cursor cursor = db.readAllPreferences();
        // The token stays "" when the cursor is null or has no rows. Otherwise it comes from the
        // RefreshToken column of the first row, and moveToFirst is needed so that getString reads
        // a real row.
        if(cursor != null)
        {
            cursor.moveToFirst();
            if(cursor.getCount() == 0)
            {
                refreshToken = "";
            }
            else
            {
                refreshToken = cursor.getString(cursor.getColumnIndex("RefreshToken"));
            }
        }
        // A non-empty token means an earlier login stored credentials through insertPreference.
        // finish() does not end onCreate, so the view setup below still runs after a redirect.
        if (!refreshToken.equals("")){
            SharedPreferences sharedPref = getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            // The default "" is not "instructor", so a missing value takes the student branch.
            String account_type = sharedPref.getString("account_type", "");
            ConnectionTest connection = new ConnectionTest(ActivityLogin.this);
            // When online, both account types go through ActivitySplash with Account.EXTRA set to
            // the string "true" or "false". When offline, they go straight to their home screen
            // after a warning toast.
            if (connection.isConnected()){
                if (account_type.equals("instructor")){
                    Intent it = new Intent(ActivityLogin.this, ActivitySplash.class);
                    it.putExtra(Account.EXTRA, "true");
                    startActivity(it);
                    ActivityLogin.this.finish();
                } else {
                    Intent it = new Intent(ActivityLogin.this, ActivitySplash.class);
                    it.putExtra(Account.EXTRA, "false");
                    startActivity(it);
                    ActivityLogin.this.finish();
                }
            } else {
                Toast.makeText(ActivityLogin.this, getString(R.string.local_data_may_be_outdated), Toast.LENGTH_LONG).show();
                if (account_type.equals("instructor")){
                    Intent it = new Intent(ActivityLogin.this, ActivityHome.class);
                    it.putExtra(Account.EXTRA, "true");
                    startActivity(it);
                    ActivityLogin.this.finish();
                } else {
                    Intent it = new Intent(ActivityLogin.this, StudentActivityHome.class);
                    it.putExtra(Account.EXTRA, "false");
                    startActivity(it);
                    ActivityLogin.this.finish();
                }
            }
        }

        txtEmailAtActivityLogin = (EditText) findViewById(R.id.txtEmailAtActivityLogin);
        txtPasswordAtActivityLogin = (EditText) findViewById(R.id.txtPasswordAtActivityLogin);
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        // Registers the update manager here only; onPause and onDestroy release it.
        checkForUpdates();
        AUTH0_CLIENT_ID = getResources().getString(R.string.com_auth0_client_id);
        AUTH0_DOMAIN = getResources().getString(R.string.com_auth0_domain);
    }

    /**
     * Takes a View parameter, the signature Android uses for click handlers. Without a connection
     * it only shows a toast, and no dialog or request is created.
     */
    public void clickOnLoginButton(View v){
        ConnectionTest connection = new ConnectionTest(ActivityLogin.this);
        if (connection.isConnected()){
            mDialog = new ProgressDialog(ActivityLogin.this);
            mDialog.setMessage(getString(R.string.updating_your_info));
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back cannot cancel the dialog, so only code in the login chain or onDestroy closes
            // it while the requests run.
            mDialog.setCancelable(false);
            if (!mDialog.isShowing()){
                mDialog.show();
            }
            logInAuth0();

        } else {
            Toast.makeText(ActivityLogin.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an OIDC-conformant client and logs in with the field texts and the database
     * connection name from resources. The "offline_access" scope asks for a refresh token, which
     * is what onCreate checks on the next launch.
     */
    private void logInAuth0(){
        Auth0 account = new Auth0(
                    AUTH0_CLIENT_ID,
                    AUTH0_DOMAIN);
        account.setOIDCConformant(true);
        AuthenticationAPIClient authentication = new AuthenticationAPIClient(account);
        authentication.login(txtEmailAtActivityLogin.getText().toString(),
                    txtPasswordAtActivityLogin.getText().toString(), getResources().getString(R.string.com_auth0_database))
                    .setScope("offline_access")
                    .start(new BaseCallback<Credentials, AuthenticationException>() {
                        @Override
                        public void onSuccess(final Credentials payload) {
                            Log.d("ecgfs", "Logged in!");

                            final DataBaseController db = new DataBaseController(ActivityLogin.this);
                            // The three tokens are stored before the profile is fetched. If the
                            // later steps fail, the refresh token is still saved.
                            db.insertPreference(payload.getAccessToken(), payload.getIdToken(), payload.getRefreshToken());
                            getUserProfileAndSaveLocally(payload.getIdToken(), payload.getAccessToken() );

                        }

                        @Override
                        public void onFailure(AuthenticationException error) {
                            Log.d("ecgfs", "Error on Login");
                            Log.d("ecgfs", error.getMessage());
                            Log.d("ecgfs", error.getCode());
                            Log.d("ecgfs", error.getDescription());
                            // The dialog is closed for every failure, but only three exact
                            // description texts get a specific toast. Any other error just closes
                            // the dialog and leaves the form as it was.
                            if (mDialog != null){
                                if(mDialog.isShowing()){
                                    mDialog.dismiss();
                                }
                            }
                            if (error.getDescription().equals("Missing required parameter: username")){
                                ActivityLogin.this.runOnUiThread(new Runnable(){
                                  public void run(){
                                      Toast.makeText(ActivityLogin.this, R.string.username_required, Toast.LENGTH_SHORT).show();
                                  }
                                });
                            } else if (error.getDescription().equals("Missing required parameter: password")){
                                ActivityLogin.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ActivityLogin.this, R.string.missing_password, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (error.getDescription().equals("Wrong email or password.")){
                                ActivityLogin.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ActivityLogin.this, R.string.wrong_email_or_password, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    });
    }

    /**
     * First step of the chain userInfo → getProfile → updateLocalDatabase → UpdateUserInfoLogin →
     * turnOffDialog. If this call or getProfile fails, the chain stops there with turnOffDialog's
     * error.
     */
    private void getUserProfileAndSaveLocally(final String idToken, final String accessToken){
        Auth0 auth0 = new Auth0(
                AUTH0_CLIENT_ID,
                AUTH0_DOMAIN);
        auth0.setOIDCConformant(true);
        AuthenticationAPIClient authClient = new AuthenticationAPIClient(auth0);
        // Only the id of the returned profile is used; the full profile with its metadata comes
        // from getProfile.
        authClient.userInfo(accessToken)
                .start(new BaseCallback<UserProfile, AuthenticationException>() {
                    @Override
                    public void onSuccess(UserProfile userInfo) {
                        // Handle user info here.
                        String userId = userInfo.getId();
                        getProfile(userId, idToken, accessToken);
                    }

                    @Override
                    public void onFailure(AuthenticationException error) {
                        Log.d("ecgfs","Error on get user id");
                        // Closes the dialog and shows the error, on the UI thread.
                        ActivityLogin.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                turnOffDialog("false");
                            }
                        });
                    }
                });
    }

    /**
     * Queries the users API with the ID token as its credential. A successful result goes to
     * updateLocalDatabase, and a failure ends the chain through turnOffDialog("false").
     */
    private void getProfile(final String userId, String idToken, final String accessToken ){
        final Auth0 auth0 = new Auth0(
                AUTH0_CLIENT_ID,
                AUTH0_DOMAIN);
        UsersAPIClient users = new UsersAPIClient(auth0, idToken);

        users.getProfile(userId).start(new BaseCallback<UserProfile, ManagementException>() {
            @Override
            public void onSuccess(UserProfile payload) {
                updateLocalDatabase(payload);
            }

            @Override
            public void onFailure(ManagementException error) {
                Log.d("ecgfs","Error on get user id");
                // Closes the dialog and shows the error, on the UI thread.
                ActivityLogin.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        turnOffDialog("false");
                    }
                });
            }
        });
    }

    /**
     * Saves the account first, which commits "account_type", and only then starts the background
     * sync. The instructor flag is read the same way as in saveAccountUser. If the "instructor"
     * key is absent, String.valueOf gives "null", which doInBackground treats as not an
     * instructor.
     */
    private void updateLocalDatabase(UserProfile payload){
        saveAccountUser(payload);
        String typeInstructor;
        Map<String, Object> appMetadata = payload.getAppMetadata();
        typeInstructor = String.valueOf(appMetadata.get("instructor"));
        UpdateUserInfoLogin login = new UpdateUserInfoLogin(this);
        login.execute(typeInstructor);
    }

    /**
     * Deletes all account rows before inserting, so the account table holds just this user. Phone
     * and Skype are cast straight to String and are null when the keys are missing. The flag and
     * uuid values pass through String.valueOf, so a Boolean true becomes "true" and a missing key
     * becomes "null".
     */
    private void saveAccountUser(UserProfile userInfo){
        final DataBaseController db = new DataBaseController(this);
        db.deleteAllAccount();
        String photo = userInfo.getPictureURL();
        String phone, skype, typeAdmin, typeInstructor, typeStudent, uuid;
        Map<String, Object> userMetadata = userInfo.getUserMetadata();
        phone = (String) userMetadata.get("phone");
        skype = (String) userMetadata.get("skype_id");

        Map<String, Object> appMetadata = userInfo.getAppMetadata();
        typeAdmin = String.valueOf(appMetadata.get("super_admin"));
        typeInstructor = String.valueOf(appMetadata.get("instructor"));
        typeStudent = String.valueOf(appMetadata.get("student"));
        uuid = String.valueOf(appMetadata.get("uuid"));
        // The unnamed columns are filled with empty strings; the returned row id is only logged.
        long rowId = db.insertMyAccount(uuid, userInfo.getEmail(), skype, userInfo.getName(), phone, photo, "", "", "", typeAdmin, typeInstructor, typeStudent, "");
        SharedPreferences sharedPref = getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Only the exact text "true" makes an instructor. "false", "null" or anything else stores
        // "student".
        if(typeInstructor.equals("true")){
            editor.putString("account_type", "instructor");
        }
        else{
            editor.putString("account_type", "student");
        }
        editor.putString("account_uuid", uuid);
        // commit writes synchronously, so turnOffDialog and resolveFirebaseToken read the new type
        // and uuid afterwards.
        editor.commit();

        Log.d("ecgfs", "Account saved? " + rowId);
    }


    /**
     * Expects the string "true" or "false". The callers reach it on the UI thread, through
     * onPostExecute or runOnUiThread. On success it routes by the stored account type without
     * Account.EXTRA, unlike onCreate. On failure it shows a toast and leaves the user on the form
     * to try again.
     */
    public void turnOffDialog(String success){
        if (mDialog != null){
            if(mDialog.isShowing()){
                mDialog.dismiss();
            }
        }
        if (success.equals("true")){
            SharedPreferences sharedPref = getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            String account_type = sharedPref.getString("account_type", "");
            if (account_type.equals("instructor")){
                Intent it = new Intent(ActivityLogin.this, ActivityHome.class);
                startActivity(it);
                ActivityLogin.this.finish();
            } else {
                Intent it = new Intent(ActivityLogin.this, StudentActivityHome.class);
                startActivity(it);
                ActivityLogin.this.finish();
            }

        } else {
            Toast.makeText(ActivityLogin.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs a connection and a non-empty email field. The access token is read on the UI thread
     * and passed to the task as its second parameter, next to the email.
     */
    public void forgotPassword(View v){
        ConnectionTest connection = new ConnectionTest(ActivityLogin.this);
        if (connection.isConnected()){
            if (txtEmailAtActivityLogin.getText().toString().equals("")){
                Toast.makeText(ActivityLogin.this, R.string.email_are_required, Toast.LENGTH_SHORT).show();
            } else {
                String email;
                email = txtEmailAtActivityLogin.getText().toString();
                EmailValidator.getInstance().isValid(email);
                Auth0Controller mAuth0Controller = new Auth0Controller(ActivityLogin.this);
                final String accessToken = mAuth0Controller.getAccessToken();
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        // Stays 0 if building or sending the request throws, so the result "0"
                        // leads to the error toast.
                        int responseCode = 0;
                        OkHttpClient client = new OkHttpClient();
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        Context mContext = ActivityLogin.this;
                        try {
                            // The request is a JSON POST to the change_password path under the
                            // Auth0 domain from resources. Its body carries the client id, the
                            // email and the connection name.
                            String url = mContext.getString(R.string.com_auth0_domain) + "/dbconnections/change_password";
                            JsonObject jo = new JsonObject();
                            jo.addProperty("client_id", mContext.getResources().getString(R.string.com_auth0_client_id));
                            jo.addProperty("email", params[0]);
                            jo.addProperty("connection", "Username-Password-Authentication");
                            RequestBody body = RequestBody.create(JSON, jo.toString());
                            Request request = new Request.Builder()
                                    .url(url)
                                    .header("Content-Type", "application/json")
                                    .header("Authentication", "Bearer " + params[1])
                                    .post(body)
                                    .build();
                            Response response = client.newCall(request).execute();
                            response.body().string();
                            responseCode = response.code();
                            Log.e("", "Reset password? " + responseCode);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return responseCode + "";
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        Context mContext = ActivityLogin.this;
                        // Only exactly "200" counts as sent. For example, a 400 response returns
                        // "400" and shows the error toast.
                        if (result.equals("200")) {
                            Toast.makeText(mContext, R.string.we_sent_email_to_reset_password, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute(email, accessToken);
            }
        } else {
            Toast.makeText(ActivityLogin.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Crash reporting is registered again on every resume.
        checkForCrashes();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the update registration made in onCreate.
        unregisterManagers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterManagers();
        // Closes a dialog that is still showing so it does not outlive the activity. mDialog is
        // reset to null only when it was showing.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }


    /**
     * Inner AsyncTask that runs the server synchronizations off the UI thread and reports one
     * combined result. onPostExecute casts mContext to ActivityLogin, so it must be built with the
     * activity, as updateLocalDatabase does.
     */
    public class UpdateUserInfoLogin extends AsyncTask<String, Void, String>{
        private Context mContext;

        public UpdateUserInfoLogin(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... s) {
            // s[0] is the instructor flag string from updateLocalDatabase; only "true" selects the
            // instructor branch.
            boolean isInstructor = s[0].equals("true");
            boolean success = true;
            // success starts from the site sync. Each later step is ANDed in with its own result
            // written first, so every sync still runs after an earlier failure. For example, if
            // sites succeed and boxes fail, the result is "false", but test sessions, connectors
            // and the Firebase update still run.
            SynchronizeSites sSites = new SynchronizeSites(mContext);
            if (sSites.execute()){
                success = true;
            } else {
                success = false;
            }
            // Instructors sync their students' accounts and the result counts. Students sync the
            // instructor account, and its result is ignored.
            if (isInstructor){
                SynchronizeStudentAccounts sAccount = new SynchronizeStudentAccounts(mContext);
                if (sAccount.execute() && success){
                    success = true;
                } else {
                    success = false;
                }

            } else {
                SynchronizeInstructorAccount sAccount = new SynchronizeInstructorAccount(mContext);
                sAccount.execute();
            }
            SynchronizeBoxes sBoxes = new SynchronizeBoxes(mContext);
            if (sBoxes.execute() && success){
                success = true;
            } else {
                success = false;
            }
            SynchronizeTestSessions sTestSessions = new SynchronizeTestSessions(mContext);
            if (sTestSessions.execute() && success){
                success = true;
            } else {
                success = false;
            }
            SynchronizeConnectors sConnectors = new SynchronizeConnectors(mContext);
            if (sConnectors.execute() && success){
                success = true;
            } else {
                success = false;
            }
            // The Firebase token update is the last step and also counts toward the result.
            if (resolveFirebaseToken() && success){
                success = true;
            } else {
                success = false;
            }
            return String.valueOf(success);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ((ActivityLogin) mContext).turnOffDialog(s);
        }

        /**
         * Sends the device's Firebase token to the user's record on the API server with a PATCH
         * request. Without an account row, no request is sent and responseCode stays 0, so the
         * method returns false.
         */
        private boolean resolveFirebaseToken() {
            int responseCode = 0;
            OkHttpClient client = new OkHttpClient();
            JsonObject jObject = new JsonObject();
            final DataBaseController db = new DataBaseController(mContext);
            Cursor cursor = db.readMyAccount();

            if(cursor.getCount() > 0) {
                String idUser = cursor.getString(cursor.getColumnIndex(Account.UUID));

                // Get firebase token
                String token = FirebaseInstanceId.getInstance().getToken();
                SharedPreferences sharedPref = ActivityLogin.this.getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
                // A token saved under "firebase_token" in the preferences takes precedence. The
                // token from FirebaseInstanceId is used only as the fallback.
                token = sharedPref.getString("firebase_token", token);

                Auth0Controller mAuth0Controller = new Auth0Controller(mContext);
                String auth0Token = mAuth0Controller.getAccessToken();
                Log.d("Firebase token: ", token != null ? "present" : "missing");
                // Only 200 or 201 ends the loop with success. An IOException, or MAX_ATTEMPTS
                // requests without success, stops it and the method returns false. Any other
                // status sends the same request again.
                int attempts = 0;
                while (responseCode != 200 && responseCode != 201) {
                    try {
                        ServerController.countAttempt(attempts++);
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        // A student's token goes to its student record, as the logout clears it there.
                        String resource = sharedPref.getString("account_type", "").equals("instructor") ? "/api/v1/instructors/" : "/api/v1/students/";
                        // The URL is the API domain, then the instructor or student path, then the
                        // account uuid, for example the domain plus "/api/v1/students/" plus the
                        // stored uuid.
                        String url = mContext.getString(R.string.com_api_domain) + resource + idUser;
                        // jObject is reused on each attempt. addProperty replaces the same key, so
                        // every retry sends the same body.
                        jObject.addProperty("firebase_token", token);
                        RequestBody body = RequestBody.create(JSON, jObject.toString());
                        Request request = new Request.Builder()
                                .url(url)
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + auth0Token)
                                .patch(body)
                                .build();
                        Response response = client.newCall(request).execute();
                        // The body is read and discarded before the status code is taken.
                        response.body().string();
                        responseCode = response.code();

                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
            // True if we updated the token succesfully, or false otherwise.
            if (responseCode == 200 || responseCode == 201){
                return true;
            } else {
                return  false;
            }
        }
    }

    /**
     * Opens sign-up without finishing this activity, so going back returns to the login form.
     */
    public void createAccountClick(View v){
        Intent it = new Intent(ActivityLogin.this, ActivitySignUp.class);
        startActivity(it);
    }

    private void checkForCrashes() {
        CrashManager.register(this);
    }

    private void checkForUpdates() {
        UpdateManager.register(this);
    }

    private void unregisterManagers() {
        UpdateManager.unregister();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
