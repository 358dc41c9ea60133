/*
 * Hosts the instructor's main screen. It has a toolbar and a navigation drawer whose list opens
 * the student listing or the calendar or logs out, and a drawer header that shows the stored
 * account's picture and name. On creation it sends the device's push token to the instructor's
 * server record in a background task and places the home fragment in the content frame. Logout
 * sends an empty token to the same record, empties the "user_info" preferences, deletes every
 * local table including the stored tokens and own account, and returns to the login screen.
 * attachBaseContext wraps the context with Calligraphy, whose default font is configured in
 * onCreate.
 */
package com.kg.kgprotech.ui.instructor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.general.LeftMenuAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.ui.general.ActivityLogin;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityHome extends AppCompatActivity {

    /**
     * Set by initToolbar and handed to the drawer toggle, so initToolbar must run before setUpNav.
     */
    private Toolbar toolbar;
    /**
     * Assigned in setUpNav and read by the menu click handler and viewInstructorProfile to close
     * the drawer, so setUpNav must run before either can fire.
     */
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        initToolbar();
        setUpNav();

        // Only queues a network request; the fragment below is shown without waiting for it.
        resolveFirebaseToken();

        //Call the main screen
        FragmentHome fragment = new FragmentHome();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // replace removes whatever fragment occupies main_content_frame before adding the home
        // fragment.
        fragmentTransaction.replace(R.id.main_content_frame, fragment);
        fragmentTransaction.commit();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.dashboard);
    }

    private void setUpNav() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_home);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        drawerLayout.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer indicator match the drawer's current open or closed
        // state.
        toggle.syncState();

        // Build the menu items
        ArrayList<String> itensArray = new ArrayList<>();
        itensArray.add(getString(R.string.students));
        itensArray.add(getString(R.string.calendar));
        itensArray.add(getString(R.string.logout));

        ListView left_drawer = (ListView) findViewById(R.id.left_drawer);
        LeftMenuAdapter leftAdapter = new LeftMenuAdapter(itensArray,this);
        left_drawer.setAdapter(leftAdapter);

        //Set onclick to menu items
        left_drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before any choice is handled, so it is shut when this
                // activity is shown again.
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                switch(position){
                    case 0:
                        Intent it = new Intent(ActivityHome.this,ActivityStudentListing.class);
                        startActivity(it);
                        break;
                    case 1:
                        Intent it2 = new Intent(ActivityHome.this,ActivityCalendar.class);
                        startActivity(it2);
                        break;
                    case 2:
                        // Must run before clearAllDatabase. It reads the own account row, which
                        // the wipe deletes, and it passes the id and access token to its
                        // background task as parameters, so the later wipe does not affect the
                        // queued request.
                        clearFirebaseToken();
                        SharedPreferences sharedPref = getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the saved "firebase_token" is gone
                        // before the login screen starts. The next resolveFirebaseToken then falls
                        // back to the FirebaseInstanceId token.
                        sharedPref.edit().clear().commit();
                        clearAllDatabase();
                        Intent it3 = new Intent(ActivityHome.this,ActivityLogin.class);
                        startActivity(it3);
                        // finish removes this screen, so pressing Back on the login screen does
                        // not return to the signed-out dashboard.
                        finish();
                        break;
                }
            }
        });

        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readMyAccount();
        String profilePictureUrl = "";
        String profileName= "";
        // Both values stay empty when no account row exists. The picture load below is then
        // skipped and the name shows blank.
        if(cursor != null){
            cursor.moveToFirst();

            if (cursor.getCount() != 0){
                profilePictureUrl = cursor.getString(cursor.getColumnIndex(Account.PICTURE));
                profileName = cursor.getString(cursor.getColumnIndex(Account.NAME));
            }
        }

        NavigationView mNavigationView = (NavigationView) findViewById(R.id.nav_view_home);
        // The header widgets live in the NavigationView's header view, so they are looked up
        // through it rather than through the activity.
        View headerView = mNavigationView.getHeaderView(0);
        CircleImageView pictureProfile = (CircleImageView) headerView.findViewById(R.id.profileImageAtLeftMenu);
        TextView txtProfileName = (TextView) headerView.findViewById(R.id.txtUsernameAtLeftMenu);
        String url = profilePictureUrl;
        if(!url.equals("")) {
            Picasso.with(this)
                    .load(url)
                    .into(pictureProfile);
        }
        txtProfileName.setText(profileName);
    }

    /**
     * Asks the server to drop this device's push token by PATCHing an empty firebase_token onto
     * the instructor record. Nothing is sent when no own account row exists.
     */
    private void clearFirebaseToken(){
        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readMyAccount();
        if (cursor.getCount() > 0) {
            String idUser = cursor.getString(cursor.getColumnIndex(Account.UUID));
            String token = "";

            //Getting the auth token
            Auth0Controller mAuth0Controller = new Auth0Controller(this);
            String auth0Token = mAuth0Controller.getAccessToken();

            Log.d("Firebase token: ",token);

            // params are, in order, the token, the user id and the access token, matching the
            // execute call below. The response body is read but not used.
            AsyncTask<String, String, String> updateFirebase = new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    OkHttpClient client = new OkHttpClient();
                    JsonObject jObject = new JsonObject();
                    String responseString = "";
                    try {
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        //Prepare URL
                        String url = getString(R.string.com_api_domain) + "/api/v1/instructors/" + params[1];

                        //Build object
                        jObject.addProperty("firebase_token", params[0]);
                        RequestBody body = RequestBody.create(JSON, jObject.toString());
                        Request request = new Request.Builder()
                                .url(url)
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + params[2])
                                .patch(body)
                                .build();

                        Response response = client.newCall(request).execute();
                        responseString = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return responseString;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                }
            };
            updateFirebase.execute(token, idUser, auth0Token);
        }
    }

    /**
     * Unlike the splash screen's wipe, this one also deletes the stored tokens and the own account
     * row, leaving nothing of the signed-in user.
     */
    private void clearAllDatabase(){
        DataBaseController db = new DataBaseController(this);
        db.deleteAllPreferences();
        db.deleteAllAccount();
        db.deleteAllMyAccount();
        db.deleteAllBox();
        db.deleteAllBoxScenario();
        db.deleteAllBoxTemplate();
        db.deleteAllConnector();
        db.deleteAllSite();
        db.deleteAllTestSession();
        db.deleteAllTrack();
    }

    /**
     * Public with a single View parameter, the signature Android needs for an onClick handler
     * named in a layout.
     */
    public void viewInstructorProfile(View v){
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        Intent it = new Intent(this, ActivityViewMyInstructorProfile.class);
        startActivity(it);
    }

    /**
     * Sends the current push token to the instructor's server record and skips the request when no
     * own account row is stored.
     */
    private void resolveFirebaseToken() {
        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readMyAccount();
        if (cursor.getCount() > 0) {
            String idUser = cursor.getString(cursor.getColumnIndex(Account.UUID));
            String token = FirebaseInstanceId.getInstance().getToken();
            SharedPreferences sharedPref = getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            // A token stored under "firebase_token" wins. The FirebaseInstanceId value is only the
            // default for a missing key and may itself be null.
            token = sharedPref.getString("firebase_token", token);

            //Getting the auth token
            Auth0Controller mAuth0Controller = new Auth0Controller(this);
            String auth0Token = mAuth0Controller.getAccessToken();

            Log.d("Firebase token: ", token == null ? "none" : "set");
            // The same request as in clearFirebaseToken but with the real token. Failures are only
            // printed, and nothing retries.
            AsyncTask<String, String, String> updateFirebase = new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    OkHttpClient client = new OkHttpClient();
                    JsonObject jObject = new JsonObject();
                    String responseString = "";
                    try {
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        //Prepare URL
                        String url = getString(R.string.com_api_domain) + "/api/v1/instructors/" + params[1];

                        //Build object
                        jObject.addProperty("firebase_token", params[0]);
                        RequestBody body = RequestBody.create(JSON, jObject.toString());
                        Request request = new Request.Builder()
                                .url(url)
                                .header("Content-Type","application/json")
                                .header("Authentication", "Bearer " + params[2])
                                .patch(body)
                                .build();

                        Response response = client.newCall(request).execute();
                        responseString = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return responseString;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                }
            };
            updateFirebase.execute(token,idUser,auth0Token);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context is how Calligraphy hooks into view inflation to apply the
        // configured font.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
