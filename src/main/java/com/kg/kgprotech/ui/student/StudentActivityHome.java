/*
 * Student home screen: it sets the app font, the toolbar and a navigation drawer whose header
 * shows the stored account's picture and name, then places StudentFragmentHome in the main content
 * frame. On every creation it re-sends the locally known Firebase token to the student's record on
 * the API with a PATCH. Logout works only with a network connection: it starts a background PATCH
 * that blanks the token on the server, empties every local table and opens the login screen. The
 * Skype helpers open the Skype client with an explicit component, or its store page when Skype is
 * not installed.
 */
package com.kg.kgprotech.ui.student;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.imanoweb.calendarview.CustomCalendarView;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.general.LeftMenuAdapter;
import com.kg.kgprotech.adapter.instructor.CalendarItemListAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.ui.general.ActivityLogin;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.kg.kgprotech.util.ConnectionTest;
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

public class StudentActivityHome extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private Button filterTodayCalendar, filterWeeklyCalendar, filterMonthlyCalendar;
    private CustomCalendarView calendarView;
    private int mSelectedFilterButton = 1;
    private CalendarItemListAdapter listAdapter;
    private ArrayList<TestSession> mArrayItensListCalendar;
    private RecyclerView mRecyclerviewList;
    private ArrayList<String> mDecoratorDatesArray;
    private boolean isTodayEnabled = false;
    private boolean isWeekEnabled = false;
    private boolean isMonthEnabled = false;
    TextView noSessionsYetAtCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_home);

        // Sets the default font path that CalligraphyContextWrapper, attached in
        // attachBaseContext, applies to text in inflated views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // initToolbar must run before setUpNav, because the ActionBarDrawerToggle built there
        // takes the toolbar field and would get null otherwise.
        initToolbar();
        setUpNav();

        // Resolve failure firebase token
        resolveFirebaseToken();

        /**
         * Change the default Fragment
         */
        StudentFragmentHome fragment = new StudentFragmentHome();
        // replace() drops any fragment already in the frame; commit() is asynchronous, so the
        // fragment is attached after onCreate returns.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.student_main_content_frame, fragment);
        fragmentTransaction.commit();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar was called on
        // the line above.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.calendar));
    }

    /**
     * Method to configure all the necessary to the load the side menu and the descendant items.
     */
    private void setUpNav() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_home);
        // The toggle ties the drawer to the toolbar's navigation icon; syncState aligns that icon
        // with the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        // The order of these entries fixes the positions that the switch in the click listener
        // matches, so adding or reordering entries means changing those case numbers.
        ArrayList<String> itensArray = new ArrayList<String>();
        itensArray.add(getString(R.string.instructors));
        itensArray.add(getString(R.string.settings));
        itensArray.add(getString(R.string.help));
        itensArray.add(getString(R.string.logout));

        ListView left_drawer = (ListView) findViewById(R.id.left_drawer);
        LeftMenuAdapter leftAdapter = new LeftMenuAdapter(itensArray, this);
        left_drawer.setAdapter(leftAdapter);
        left_drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the chosen action runs, so it is not left open behind a
                // newly started screen.
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }

                switch (position) {
                    case 0: // INSTRUCTORS
                        Intent it = new Intent(StudentActivityHome.this, StudentActivityInstructorListing.class);
                        startActivity(it);
                        break;

                    // Settings and Help only close the drawer.
                    case 1: // SETTINGS
                        break;
                    case 2: // HELP

                        break;
                    case 3: // LOGOUT
                        // Logout happens only when ConnectionTest reports a connection; offline,
                        // the user sees a toast and stays signed in.
                        ConnectionTest connection = new ConnectionTest(StudentActivityHome.this);
                        if(connection.isConnected()){
                            // clearFirebaseToken reads the account UUID and the access token
                            // before it starts its background request, so it has to run before
                            // clearAllDatabase empties the tables.
                            clearFirebaseToken();
                            clearAllDatabase();
                            Intent it2 = new Intent(StudentActivityHome.this, ActivityLogin.class);
                            startActivity(it2);
                            // Finishing removes this screen from the back stack, so pressing back
                            // on the login screen does not return to the signed-in home.
                            finish();
                        }else{
                            Toast.makeText(StudentActivityHome.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });

        DataBaseController db = new DataBaseController(this);

        // Get the profile photo from the database
        Cursor cursor = db.readMyAccount();
        String profilePictureUrl = "";
        String profileName = "";

        // A null or empty account cursor leaves both strings empty, so the header shows a blank
        // name and the layout's default image.
        if (cursor != null) {
            // moveToFirst must come before getString so the reads come from the first account row.
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                profilePictureUrl = "";
            } else {
                profilePictureUrl = cursor.getString(cursor.getColumnIndex(Account.PICTURE));
                profileName = cursor.getString(cursor.getColumnIndex(Account.NAME));
            }
        }

        // The drawer header is child 0 of the NavigationView; the picture and name views are
        // looked up inside it, not in the activity layout.
        View headerView = ((NavigationView) findViewById(R.id.nav_view_home)).getHeaderView(0);
        CircleImageView pictureProfile = (CircleImageView) headerView.findViewById(R.id.profileImageAtLeftMenu);
        TextView txtProfileName = (TextView) headerView.findViewById(R.id.txtUsernameAtLeftMenu);

        String url = profilePictureUrl;

        // Picasso loads only a non-empty URL. With an empty URL the image view keeps whatever the
        // layout set.
        if (!url.equals("")) {
            Picasso.with(this).load(url).into(pictureProfile);
        }

        txtProfileName.setText(profileName);

    }

    /**
     * Remove the current user firebase token from the server
     */
    private void clearFirebaseToken() {
        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readMyAccount();
        // With no stored account no request is sent.
        if (cursor.getCount() > 0) {
            String idUser = cursor.getString(cursor.getColumnIndex(Account.UUID));
            // An empty firebase_token is sent so the server record no longer holds this device's
            // token after logout.
            String token = "";

            Auth0Controller mAuth0Controller = new Auth0Controller(this);
            String auth0Token = mAuth0Controller.getAccessToken();

            Log.d("Firebase token: ", token);

            // execute() passes the arguments in a fixed order that doInBackground relies on:
            // params[0] is the Firebase token, params[1] the user UUID and params[2] the access
            // token.
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    OkHttpClient client = new OkHttpClient();
                    JsonObject jObject = new JsonObject();
                    String responseString = "";
                    int code = 0;
                    try {
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        // The student's UUID is appended as the last path segment, so each PATCH
                        // targets that student's record.
                        String url = getString(R.string.com_api_domain) + "/api/v1/students/" + params[1];
                        jObject.addProperty("firebase_token", params[0]);
                        RequestBody body = RequestBody.create(JSON, jObject.toString());
                        // The PATCH repeats until the server answers 200 or 201, at most
                        // MAX_ATTEMPTS times. A 429 waits 800 ms before the next try, any other
                        // code retries at once, and an IOException ends the loop.
                        int attempts = 0;
                        while (code != 200 && code != 201) {
                            ServerController.countAttempt(attempts++);
                            // The access token goes in an "Authentication" header with a "Bearer "
                            // prefix. Any server change to the header name must be matched here
                            // and in resolveFirebaseToken.
                            Request request = new Request.Builder().url(url).header("Content-Type", "application/json").header("Authentication", "Bearer " + params[2]).patch(body).build();
                            Response response = client.newCall(request).execute();
                            // Each attempt overwrites responseString, so only the last response
                            // body is returned.
                            responseString = response.body().string();
                            code = response.code();
                            if (code == 429) {
                                try {
                                    Thread.sleep(800);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Returns an empty string when an IOException stops the loop before any
                    // response arrived; onPostExecute ignores the result either way.
                    return responseString;
                }

                @Override
                protected void onPostExecute(String result) {

                }
            }.execute(token, idUser, auth0Token);
        }
    }

    /**
     * Removes all user data stored in the database
     */
    private void clearAllDatabase(){
        // Clears preferences, accounts, boxes, scenarios, templates, connectors, sites, test
        // sessions and tracks, so the next user who signs in starts with none of this user's data.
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
     * Method to open the profile of the current student.
     * @param v
     */
    public void viewInstructorProfile(View v){
        // Closes the drawer first so the profile screen does not open with the drawer still
        // showing.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        Intent it = new Intent(StudentActivityHome.this, StudentActivityViewMyStudentProfile.class);
        startActivity(it);
    }

    /**
     * Complete any request for the current token has been made by an API failure
     */
    private void resolveFirebaseToken() {
        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readMyAccount();
        // With no stored account the token is not sent.
        if (cursor.getCount() > 0) {
            String idUser = cursor.getString(cursor.getColumnIndex(Account.UUID));
            // The instance token can be null if Firebase has not generated one yet.
            String token = FirebaseInstanceId.getInstance().getToken();
            // A "firebase_token" value saved in the "user_info" preferences takes priority; the
            // instance token from the line above is used only when that key is absent.
            token=this.getBaseContext().getSharedPreferences("user_info",MODE_PRIVATE).getString("firebase_token", token);

            Auth0Controller mAuth0Controller = new Auth0Controller(this);
            String auth0Token = mAuth0Controller.getAccessToken();

            // Logs only whether a token exists, not its value.
            Log.d("Firebase token: ", token != null && !token.isEmpty() ? "present" : "missing");

            // A single PATCH with no retry, unlike the logout request; its response is read and
            // then ignored.
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    OkHttpClient client = new OkHttpClient();
                    JsonObject jObject = new JsonObject();
                    String responseString = "";
                    try {
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        String url = getString(R.string.com_api_domain) + "/api/v1/students/" + params[1];
                        jObject.addProperty("firebase_token", params[0]);
                        RequestBody body = RequestBody.create(JSON, jObject.toString());
                        Request request = new Request.Builder().url(url).header("Content-Type", "application/json").header("Authentication", "Bearer " + params[2]).patch(body).build();
                        Response response = client.newCall(request).execute();
                        responseString = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return responseString;
                }

                @Override
                protected void onPostExecute(String result) {

                }
            }.execute(token, idUser, auth0Token);
        }
    }

    /**
     * Method to initialize all the events of the Bottom Navigation View.
     */
    private void bottomNavigationViewEvents() {
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityHome.this, ActivityHome.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an ActivityHome already in the task and finishes
                // the activities above it, instead of stacking a second copy.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bare "skype:" URI only opens the Skype client and targets no contact.
                initiateSkypeUri(StudentActivityHome.this, "skype:");
            }
        });
    }

    public void initiateSkypeUri(Context myContext, String mySkypeUri) {
        // Make sure the Skype for Android client is installed.
        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
            return;
        }
        // Create the Intent from our Skype URI.
        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
        // Restrict the Intent to being handled by the Skype for Android client only.
        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when myContext is not an Activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Initiate the Intent. It should never fail because you've already established the
        //presence of its handler (although there is an extremely minute window where that
        //handler can go away).
        myContext.startActivity(myIntent);
        return;
    }

    /**
     * Returns true when the Skype package is installed. getPackageInfo throws
     * NameNotFoundException when that package is absent, and the catch turns that into false.
     */
    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    public void goToMarket(Context myContext) {
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the configured font as views are
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the toolbar's home button, and selecting it closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
