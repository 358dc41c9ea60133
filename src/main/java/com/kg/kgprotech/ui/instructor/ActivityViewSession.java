/*
 * Shows one test session passed in through the launching Intent and lets the instructor start it.
 * onCreate sets up the toolbar, fonts and bottom navigation. It then runs fillInfo, which reads
 * the TestSession extra into mTestSession and fills the labels from it, from the local account
 * table and, through fillSite, from the local site table. getDate and getMonthString format the
 * session time. startSession checks the connection and the end time, then starts two background
 * tasks, notifyStudent and updateTestSession, which both read mTestSession. It then opens the
 * setup confirmation screen and finishes.
 */
package com.kg.kgprotech.ui.instructor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.firebase.FCMMessageController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.util.ConnectionTest;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityViewSession extends AppCompatActivity {

    /**
     * The text views and the button below are bound once by findViews and are written only by
     * fillInfo and fillSite.
     */
    private TextView testSessionLabel;
    private TextView txtStudentNameAtStudentListing;
    private TextView txtGarageNameAtViewSession;
    private TextView txtGarageAddressAtViewSession;
    private TextView txtGarageCityAtViewSession;
    private TextView txtDateAtStudentListing;
    private TextView txtTimeAtStudentListing;
    private TextView txtModelAtViewSession;
    private TextView txtVinAtViewSession;
    private TextView txtDurationAtViewSession;

    private CircleImageView profileImageAtViewSession;
    private Button startSessionAtViewSession;

    /**
     * The session being shown, deserialized from the Intent in fillInfo. startSession and both
     * background tasks read it, so fillInfo must have run before any of them.
     */
    private TestSession mTestSession;
    /**
     * Set to true in fillInfo when the session has a non-empty end timestamp.
     */
    private boolean isFinished = false;

    private RecyclerView mRecyclerCarousel;
    private ArrayList<TestSession> mArrayItensCarousel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the content view must be set before findViews can bind ids, and
        // findViews must run before fillInfo writes to those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_session);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBarAtViewSession);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.view_session);

        // Keeps the soft keyboard hidden when this window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Sets the process-wide default Calligraphy font. attachBaseContext wraps the context so
        // text views inflated by setContentView pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        findViews();
        bottomNavigationViewEvents();
        fillInfo();
    }

    private void findViews(){
        // Each field is bound by id from activity_view_session. A cast throws ClassCastException
        // at runtime if an id maps to a view of a different class.
        testSessionLabel                = (TextView) findViewById(R.id.txtSessionNameAtViewSession);
        txtStudentNameAtStudentListing  = (TextView) findViewById(R.id.txtStudentNameAtStudentListing);
        profileImageAtViewSession       = (CircleImageView) findViewById(R.id.profileImageAtViewSession);
        txtGarageNameAtViewSession      = (TextView) findViewById(R.id.txtGarageNameAtViewSession);
        txtGarageAddressAtViewSession   = (TextView) findViewById(R.id.txtGarageAddressAtViewSession);
        txtGarageCityAtViewSession      = (TextView) findViewById(R.id.txtGarageCityAtViewSession);
        txtDateAtStudentListing         = (TextView) findViewById(R.id.txtDateAtStudentListing);
        txtTimeAtStudentListing         = (TextView) findViewById(R.id.txtTimeAtStudentListing);
        txtModelAtViewSession           = (TextView) findViewById(R.id.txtModelAtViewSession);
        txtVinAtViewSession             = (TextView) findViewById(R.id.txtVinAtViewSession);
        txtDurationAtViewSession        = (TextView) findViewById(R.id.txtDurationAtViewSession);
        startSessionAtViewSession       = (Button) findViewById(R.id.startSessionAtViewSession);
    }

    private void fillInfo() {
        // The whole session arrives as a Serializable extra under TestSession.EXTRA. Every later
        // field read in this method comes from this object.
        mTestSession = (TestSession) getIntent().getSerializableExtra(TestSession.EXTRA);

        // A non-empty end timestamp marks the session as over, so the start button is disabled,
        // relabelled as already finished and given the grey background.
        if( !mTestSession.getEndedAt().equals("") ){
            isFinished = true;
            startSessionAtViewSession.setEnabled(false);
            startSessionAtViewSession.setText(getString(R.string.session_already_finished));
            startSessionAtViewSession.setBackground(getResources().getDrawable(R.drawable.button_gray));
        } else if( mTestSession.getEndedAt() != null ){
            if (!mTestSession.getEndedAt().equals("")) {
                isFinished = true;
                startSessionAtViewSession.setEnabled(false);
                startSessionAtViewSession.setText(getString(R.string.session_already_finished));
                startSessionAtViewSession.setBackground(getResources().getDrawable(R.drawable.button_gray));
            }
        }

        testSessionLabel.setText(mTestSession.getLabel());

        String instructorID = mTestSession.getInstructorId();
        String studentID = mTestSession.getStudentId();
        // When the instructor and student ids match, the session is shown as in person, with a
        // group icon in place of a student name and photo.
        if( instructorID.equals(studentID) ){
            txtStudentNameAtStudentListing.setText(getString(R.string.in_person_test_session));
            Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_group_dark_grey);
            profileImageAtViewSession.setImageBitmap(defaultBitmap);
        } else {
            txtStudentNameAtStudentListing.setText(mTestSession.getStudentName());

            // The student's picture URL comes from the local account table. An empty URL shows the
            // default person icon, and a non-empty one is loaded by Picasso asynchronously into
            // the circle view. A null cursor also falls back to the default icon.
            DataBaseController db = new DataBaseController(ActivityViewSession.this);
            Cursor mAccountsInfo = db.readAccount(studentID);
            if (mAccountsInfo != null) {
                if (mAccountsInfo.getCount() > 0) {
                    String url = mAccountsInfo.getString(mAccountsInfo.getColumnIndex(Account.PICTURE));
                    if (url.equals("")) {
                        Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_persona_dark_grey);
                        profileImageAtViewSession.setImageBitmap(defaultBitmap);
                    } else {
                        if( !url.equals("")) {
                            Picasso.with(this).load(url).into(profileImageAtViewSession);
                        }
                    }
                }
            } else {
                Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_persona_dark_grey);
                profileImageAtViewSession.setImageBitmap(defaultBitmap);
            }
        }
        // The session's own site name is shown first. fillSite overwrites it with the stored name
        // when the local site table has a matching row.
        txtGarageNameAtViewSession.setText(mTestSession.getSiteName());
        fillSite(mTestSession.getSiteId());

        String mStartsAt = mTestSession.getStartsAt();
        String mStartedAt = mTestSession.getStartedAt();
        String mEndedAt = mTestSession.getEndedAt();

        // Picks the first non-empty value among scheduled start, actual start and end time. If all
        // three are empty, date stays "" and getDate returns "" for both labels, so the time label
        // shows only ", ".
        String date = "";
        if( !mStartsAt.equals("") ){
            date = mStartsAt;
        } else if( !mStartedAt.equals("") ){
            date = mStartedAt;
        } else if( !mEndedAt.equals("") ){
            date = mEndedAt;
        }

        txtDateAtStudentListing.setText(getDate(date, true));
        txtTimeAtStudentListing.setText(", " + getDate(date, false));

        txtModelAtViewSession.setText(mTestSession.getVehicleType());
        txtVinAtViewSession.setText(mTestSession.getVin());
        // Shows the estimated duration followed by a space and the localized minute abbreviation.
        txtDurationAtViewSession.setText( mTestSession.getEstimatedDuration() + " " + getString(R.string.abbr_minute));
    }

    private void fillSite(String siteID) {
        // Reads the rows for siteID from the local database and copies each row's columns into a
        // Site. Each pass writes name, first street line and city to the three labels, so with
        // several rows the last row's values remain. A null or empty cursor leaves the labels as
        // fillInfo set them.
        DataBaseController db = new DataBaseController(this);
        Cursor mSiteInfo = db.readSite(siteID);

        if (mSiteInfo != null) {
            if (mSiteInfo.getCount() > 0) {
                mSiteInfo.moveToFirst();
                do {
                    String UUIDSite = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.UUID));
                    String accountId = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.ACCOUNT_ID));
                    String name = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.NAME));
                    String countryCode = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.COUNTRY_CODE));
                    String city = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.CITY));
                    String managerName = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.MANAGER_NAME));
                    String phone = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.PHONE));
                    String street1 = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.STREET1));
                    String street2 = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.STREET2));
                    String country = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.COUNTRY));
                    String zip = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.ZIP));
                    String region = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.REGION));
                    String timezone = mSiteInfo.getString(mSiteInfo.getColumnIndex(Site.TIMEZONE));

                    // mSite lives only for one pass of the loop. Of its fields, only name, street1
                    // and city reach the screen.
                    Site mSite = new Site();
                    mSite.setId(UUIDSite);
                    mSite.setAccountID(accountId);
                    mSite.setName(name);
                    mSite.setCountryCode(countryCode);
                    mSite.setCity(city);
                    mSite.setManagerName(managerName);
                    mSite.setPhoneNumber(phone);
                    mSite.setStreet1(street1);
                    mSite.setStreet2(street2);
                    mSite.setCountry(country);
                    mSite.setZip(zip);
                    mSite.setRegion(region);
                    mSite.setTimeZone(timezone);

                    txtGarageNameAtViewSession.setText(mSite.getName());
                    txtGarageAddressAtViewSession.setText(mSite.getStreet1());
                    txtGarageCityAtViewSession.setText(mSite.getCity());
                } while(mSiteInfo.moveToNext());
            }
        }
    }

    private String getDate(String timestamp, boolean date){
        // Turns a numeric epoch string into either "day month year" or "HH:mm" text, using the
        // default time zone of SimpleDateFormat. An empty string returns "". A non-numeric string
        // makes Long.parseLong throw NumberFormatException.
        String result = "";
        if( !timestamp.equals("") ){
            long lTimestamp = Long.parseLong(timestamp);
            // A 10-digit value is read as seconds and scaled to milliseconds, and any other length
            // is used as milliseconds. For example "1500000000" has 10 digits and becomes
            // 1500000000000 ms, while a 13-digit value is used as is.
            if( timestamp.length() == 10 ){
                lTimestamp = lTimestamp * 1000;
            }
            Date auxDate = new Date(lTimestamp);

            // Single-letter patterns give unpadded numbers. "d" gives 5 rather than 05, and "M"
            // gives 1 to 12, which is the form getMonthString expects. "y" gives the full year.
            DateFormat dd = new SimpleDateFormat("d");
            DateFormat M = new SimpleDateFormat("M");
            DateFormat y = new SimpleDateFormat("y");
            DateFormat H = new SimpleDateFormat("H");
            DateFormat m = new SimpleDateFormat("m");

            String dddd = dd.format(auxDate);
            String mmmm = M.format(auxDate);
            String yyyy = y.format(auxDate);

            String stringDate = "";
            stringDate += dddd;
            stringDate += " ";
            stringDate += getMonthString(mmmm);
            stringDate += " ";
            stringDate += yyyy;

            String hour = H.format(auxDate);
            // Hour and minute are zero-padded by hand, so hour "9" and minute "5" become "09:05".
            if( hour.length() == 1 ){
                hour = "0" + hour;
            }

            String minute = m.format(auxDate);
            if( minute.length() == 1 ){
                minute = "0" + minute;
            }

            // The flag picks which of the two computed strings is returned. Both are always built.
            if( date ){
                result = stringDate;
            } else {
                result = hour + ":" + minute;
            }

        }
        return result;
    }

    private String getMonthString(String month){
        // Maps an unpadded month number, "1" to "12", to its localized short name from resources.
        // Any other text, including a padded "01", falls to the empty default and returns "".
        String result = "";

        switch (month){
            case "1":
                result = getResources().getString(R.string.jan);
                break;
            case "2":
                result = getResources().getString(R.string.feb);
                break;
            case "3":
                result = getResources().getString(R.string.mar);
                break;
            case "4":
                result = getResources().getString(R.string.apr);
                break;
            case "5":
                result = getResources().getString(R.string.may);
                break;
            case "6":
                result = getResources().getString(R.string.jun);
                break;
            case "7":
                result = getResources().getString(R.string.jul);
                break;
            case "8":
                result = getResources().getString(R.string.aug);
                break;
            case "9":
                result = getResources().getString(R.string.sep);
                break;
            case "10":
                result = getResources().getString(R.string.oct);
                break;
            case "11":
                result = getResources().getString(R.string.nov);
                break;
            case "12":
                result = getResources().getString(R.string.dec);
                break;
            default:
        }
        return result;
    }

    public void startSession(View v){
        // Without a connection only a toast is shown and nothing is sent. If all three timestamps
        // are empty, or the end time is set, the already-finished toast is shown instead.
        // Otherwise both background requests start and the confirmation screen opens with
        // previousStatus "false" and the same session. The requests are not awaited, so the next
        // screen opens before either reply arrives. finish removes this screen from the back
        // stack.
        ConnectionTest connection = new ConnectionTest(this);
        if( connection.isConnected() ) {
            String startedAt = mTestSession.getStartedAt();
            String startsAt = mTestSession.getStartsAt();
            String endedAt = mTestSession.getEndedAt();

            if( startedAt.equals("") && startsAt.equals("") && endedAt.equals("") ) {
                Toast.makeText(this, R.string.session_already_finished, Toast.LENGTH_SHORT).show();
            } else {
                if( endedAt.equals("") ){
                    notifyStudent();
                    updateTestSession();

                    Intent it = new Intent(ActivityViewSession.this, ActivitySetupConfirmation.class);
                    it.putExtra("previousStatus", "false");
                    it.putExtra(TestSession.EXTRA, mTestSession);
                    startActivity(it);
                    finish();
                } else {
                    Toast.makeText(this, R.string.session_already_finished, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateTestSession(){

        // Sends a PATCH to /api/v1/test-sessions/{uuid} with a JSON body holding started_at in
        // epoch seconds. The task returns null, so nothing reaches the UI thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                Auth0Controller mAuth0Controller = new Auth0Controller(ActivityViewSession.this);
                String accessToken = mAuth0Controller.getAccessToken();

                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                String responseString = "";

                // Send PATCH Request to update test session at the Backend
                String url = getString(R.string.com_api_domain);
                try {
                    JsonObject jObject = new JsonObject();
                    // Integer division drops the milliseconds: 1700000000123 becomes 1700000000.
                    // The value is computed once, so every repeated attempt sends the same time.
                    jObject.addProperty("started_at", (System.currentTimeMillis()/1000));
                    RequestBody body = RequestBody.create(JSON, jObject.toString());

                    int code = 0;
                    // Any non-200 response repeats the request, at most MAX_ATTEMPTS times, and only
                    // 429 adds an 800 ms pause first. An IOException leaves the loop entirely, with
                    // no retry.
                    int attempts = 0;
                    while (code != 200) {
                        ServerController.countAttempt(attempts++);

                        // The request is rebuilt on each attempt with the same body, session URL
                        // and bearer token read at the start of the task.
                        Request request = new Request.Builder()
                                .url(url + "/api/v1/test-sessions/" + mTestSession.getUuid())
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .patch(body)
                                .build();

                        Response response = client.newCall(request).execute();
                        code = response.code();
                        // Only the status code is kept as text, and it is used just for the log
                        // line after the loop.
                        responseString = "" + code;

                        if( code == 429 ){
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.e("", "TestSession updated: " + responseString);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }

    private void notifyStudent(){
        // Fetches the student record from /api/v1/students/{studentId}, repeating until the server
        // answers 200 and pausing 800 ms after a 429. From a 200 reply it reads firebase_token.
        // When that token is non-empty, it asks FCMMessageController to tell the student that the
        // instructor started this session.
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... strings) {
                Auth0Controller mAuth0Controller = new Auth0Controller(ActivityViewSession.this);
                String accessToken = mAuth0Controller.getAccessToken();

                String responseString = "";
                try {
                    OkHttpClient client = new OkHttpClient();

                    int code = 0;
                    int attempts = 0;
                    while (code != 200) {
                        ServerController.countAttempt(attempts++);
                        Request request = new Request.Builder()
                                .url(getResources().getString(R.string.com_api_domain) + "/api/v1/students/" + mTestSession.getStudentId())
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .build();
                        Response response = client.newCall(request).execute();
                        // The body is read before the code is checked. OkHttp's string() consumes
                        // the body, so it can be read only once per response.
                        responseString = response.body().string();
                        code = response.code();

                        if( code == 429 ){
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only the attempt that gets 200 enters this block, and that attempt also
                        // ends the loop, so each call sends at most one message.
                        if (code == 200) {
                            JsonParser parse = new JsonParser();
                            JsonObject accountJson = parse.parse(responseString).getAsJsonObject();
                            // getNullAsEmptyString folds a missing key, a JSON null and the text
                            // "null" into "". Any of these skips the message.
                            String studentFirebaseToken = getNullAsEmptyString(accountJson.get("firebase_token"));

                            if( !studentFirebaseToken.equals("") ) {
                                String token;
                                token = FirebaseInstanceId.getInstance().getToken();

                                // The instructor token stored under "firebase_token" in the
                                // "user_info" preferences is preferred. The current
                                // FirebaseInstanceId token is used only when nothing is stored
                                // there.
                                SharedPreferences sharedPref = getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
                                String instructorFirebaseToken = sharedPref.getString("firebase_token", token);
                                FCMMessageController fcmController = new FCMMessageController(ActivityViewSession.this);
                                fcmController.instructorStartsTestSession(instructorFirebaseToken, studentFirebaseToken, mTestSession.getUuid());
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return "";
            }

            @Override
            protected void onPostExecute(String json) {
            }
        }.execute();
    }

    private String getNullAsEmptyString(JsonElement json){
        // Converts a Gson element to text, with "" for a missing key (a null element), a JSON null
        // or the literal string "null". For example {"firebase_token": null} and
        // {"firebase_token": "null"} both give "", while {"firebase_token": "abc"} gives "abc".
        // getAsString throws for object or array elements.
        String result;
        if( json == null ){
            result = "";
        } else {
            if( json.isJsonNull() ){
                result =  "";
            } else {
                if( json.getAsString().equals("null") ){
                    result = "";
                } else {
                    result = json.getAsString();
                }
            }
        }
        return result;
    }


    /*
        ActionBar Events
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this activity, returning to the screen below it. Other
        // items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /*
        BottomNavigationView Events
    */
    private void bottomNavigationViewEvents() {
        // Icon 0 opens home with FLAG_ACTIVITY_CLEAR_TOP. If an ActivityHome is already in the
        // task, the activities above it, this one included, are closed. This screen is not
        // finished explicitly here.
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(ActivityViewSession.this, ActivityHome.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        // Icon 1 opens the calendar with the same clear-top flag and also finishes this screen, so
        // back does not return to it.
        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(ActivityViewSession.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                finish();
            }
        });

        // Icon 3 opens the Skype client with the bare "skype:" URI, or its store page when the
        // client is absent.
        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
                initiateSkypeUri(ActivityViewSession.this, "skype:");
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply fonts during inflation. It has to happen
        // here, before onCreate inflates the layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /*
        BottomNavigationView icon call Skype
    */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {

        // Make sure the Skype for Android client is installed.
        if (!isSkypeClientInstalled(myContext)) {
            // When the client is missing, the store page is opened and nothing else is launched.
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

        // Initiate the Intent. It should never fail since we've already established the
        // presence of its handler (although there is an extremely minute window where that
        // handler can go away).
        myContext.startActivity(myIntent);

        return;
    }

    public boolean isSkypeClientInstalled(Context myContext) {

        // Presence is tested through getPackageInfo, which throws NameNotFoundException for an
        // unknown package. GET_ACTIVITIES only adds the activity list to a result that is
        // discarded.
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
        // The market: scheme opens the store app's details page for the Skype package. If no
        // installed app handles that scheme, startActivity throws ActivityNotFoundException.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);

        return;
    }

}
