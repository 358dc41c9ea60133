/*
 * Shows the student a running test session: its label, the instructor's name and picture, the
 * garage, the date and time, the vehicle, the planned duration, and up to three box and cable
 * label pairs. onCreate either draws the screen straight from the launching intent's TestSession
 * and box-scenario extras, or, when the "sessionInProgress" preference holds an id, first fetches
 * the session's box scenarios from the server on a background task and draws the screen once the
 * server answers 200. A local broadcast receiver handles pushed messages: on "updated" it fetches
 * again, and on "finished" it posts a notification, clears the saved id, marks the local session
 * row as ended and closes the screen. The three mBoxScenario fields are the shared state: the
 * fetch fills them in slot order and openSessionDetails reads them to decide which box groups to
 * show. Back and Up only show a toast, while the bottom bar leads to home, to the calendar or to a
 * calling app.
 */
package com.kg.kgprotech.ui.student;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.firebase.FirebaseMessaging;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.ui.instructor.ActivityCalendar;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StudentActivitySummaryCall extends AppCompatActivity{

    private TextView txtSessionNameAtStudentSummaryCall;
    private TextView txtStudentNameAtStudentSummaryCall;
    //Account
    private CircleImageView profileImageAtStudentListing;
    //Site
    private TextView txtGarageAddressAtStudentSummaryCall;
    private TextView txtGarageCityAtStudentSummaryCall;
    private TextView txtGarageNameAtStudentSummaryCall;
    //TestSession
    private TextView txtTimeAtStudentListing;
    /**
     * Date and time views, filled by openSessionDetails from the first non-empty session
     * timestamp; when every timestamp is blank they keep their layout text.
     */
    private TextView txtDateAtStudentListing;
    private TextView txtModelAtStudentSummaryCall;
    private TextView txtVinAtStudentSummaryCall;
    private TextView txtDurationAtStudentSummaryCall;
    private TextView txtBox1AtStudentSummaryCall;
    private TextView txtConnectorBox1AtStudentSummaryCall;
    private TextView txtBox2AtStudentSummaryCall;
    private TextView txtConnectorBox2AtStudentSummaryCall;
    private TextView txtBox3AtStudentSummaryCall;
    private TextView txtConnectorBox3AtStudentSummaryCall;

    private RecyclerView mRecyclerCarousel;
    private ArrayList<TestSession> mArrayItensCarousel;

    /**
     * The session read from the launching intent's TestSession.EXTRA each time reloadDetails or
     * openSessionDetails runs. The finished handler uses its uuid to update the local row.
     */
    private TestSession mTestSession;

    /**
     * The current scenarios for up to three boxes, filled in slot order. A scenario whose id is
     * null or empty counts as no box.
     */
    private BoxScenario mBoxScenario1;
    private BoxScenario mBoxScenario2;
    private BoxScenario mBoxScenario3;

    /**
     * Containers for each box's label pair. openSessionDetails hides all three and then shows one
     * per filled slot.
     */
    private LinearLayout viewGroupbox1;
    private LinearLayout viewGroupbox2;
    private LinearLayout viewGroupbox3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_summary_call);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBarAtStudentSummaryCall);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.test_session_in_progress);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Configura fonte
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // findViews must run before either way of drawing the screen, because both write to the
        // views it looks up.
        findViews();
        bottomNavigationViewEvents();

        // Empty scenarios are the default, so openSessionDetails has objects to test for an id
        // when the intent carries no scenario extras.
        mBoxScenario1 = new BoxScenario();
        mBoxScenario2 = new BoxScenario();
        mBoxScenario3 = new BoxScenario();
        // Answering a call hands the scenarios on; the session-started notification does not.
        if (getIntent().hasExtra(BoxScenario.EXTRA + "1")) {
            mBoxScenario1 = (BoxScenario) getIntent().getSerializableExtra(BoxScenario.EXTRA + "1");
            mBoxScenario2 = (BoxScenario) getIntent().getSerializableExtra(BoxScenario.EXTRA + "2");
            mBoxScenario3 = (BoxScenario) getIntent().getSerializableExtra(BoxScenario.EXTRA + "3");
        }

        SharedPreferences sharedPref = getBaseContext().getSharedPreferences(
                "sessionInProgress", Context.MODE_PRIVATE);

        // An empty string is both the default and the value the finished handler writes, so only a
        // stored id sends the screen through the server fetch. The fetched scenarios then replace
        // any that came with the intent, because onPreExecute resets them.
        String idTestSession = sharedPref.getString("id", "");
        if(!idTestSession.equals("")){
            reloadDetails();
        }else {
            openSessionDetails();
        }

        // Both actions go to the same receiver, which tells them apart by the "message" extra
        // rather than by the action. The single unregister in onDestroy removes the receiver for
        // both filters.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                        new IntentFilter(FirebaseMessaging.FINISH_CALL));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(FirebaseMessaging.UPDATED_CALL));
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Any message other than "updated" or "finished" falls through both branches and is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");

            if(message.equals("updated")) {
                Log.d("ecgfs", "Call was updated: " + message);
                Toast.makeText(StudentActivitySummaryCall.this,
                        R.string.test_session_updated, Toast.LENGTH_SHORT).show();
                // Only the box scenarios come back from the server. The session fields on screen
                // are still those of the launching intent, because both reloadDetails and
                // openSessionDetails re-read it.
                reloadDetails();
            }else if(message.equals("finished")) {
                Log.d("ecgfs", "Call was finished: " + message);
                Toast.makeText(StudentActivitySummaryCall.this,
                        R.string.test_session_finished, Toast.LENGTH_SHORT).show();

                //Notification
                String title = getResources().getString(R.string.kg_protech_call);
                String content = getResources().getString(R.string.call_was_finished_by_instructor);
                // The notification id is fixed at 0, so each finish replaces any earlier
                // notification this app posted with id 0. FLAG_AUTO_CANCEL lets a tap dismiss it.
                Notification noti = new Notification.Builder(StudentActivitySummaryCall.this)
                        .setContentTitle(title).setContentText(content)
                        .setLargeIcon(BitmapFactory.decodeResource(
                                getBaseContext().getResources(), R.mipmap.icon_kg))
                        .setSmallIcon(R.mipmap.icon_kg).build();

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(0, noti);


                SharedPreferences sharedPref = getBaseContext().
                        getSharedPreferences("sessionInProgress", Context.MODE_PRIVATE);

                //Update Session in progress to avoid issue with wrong session when student opens the app
                SharedPreferences.Editor editor = sharedPref.edit();
                // commit writes synchronously, so the cleared id is stored before finish runs and
                // the next onCreate takes the intent-only path.
                editor.putString("id", "");
                editor.commit();

                DataBaseController db = new DataBaseController(StudentActivitySummaryCall.this);
                ContentValues cv = new ContentValues();
                // The start fields are blanked and ENDED_AT is set in epoch seconds, a 10-digit
                // string such as "1234567890" that getDate multiplies by 1000 when it formats it.
                cv.put(TestSession.STARTS_AT, "");
                cv.put(TestSession.STARTED_AT, "");
                long time = System.currentTimeMillis()/1000;
                cv.put(TestSession.ENDED_AT, String.valueOf(time));

                // The row is keyed by the uuid of the session that reloadDetails or
                // openSessionDetails read from the intent; onCreate calls one of them.
                db.updateTestSession(mTestSession.getUuid(), cv);

                finish();
            }
        }
    };

    /**
     * Binds the views that fillSite and openSessionDetails write to. It needs setContentView to
     * have run first, because findViewById searches the inflated layout.
     */
    private void findViews(){

        txtSessionNameAtStudentSummaryCall = (TextView)findViewById(R.id.txtSessionNameAtStudentSummaryCall);
        txtStudentNameAtStudentSummaryCall = (TextView)findViewById(R.id.txtStudentNameAtStudentSummaryCall);

        //Perfil e nome (Instructor)
        profileImageAtStudentListing = (CircleImageView)findViewById(R.id.profileImageAtStudentSummaryCall);

        //Garage
        txtGarageNameAtStudentSummaryCall = (TextView)findViewById(R.id.txtGarageNameAtStudentSummaryCall);
        txtGarageAddressAtStudentSummaryCall = (TextView)findViewById(R.id.txtGarageAddressAtStudentSummaryCall);
        txtGarageCityAtStudentSummaryCall = (TextView)findViewById(R.id.txtGarageCityAtStudentSummaryCall);

        //Dia e Hora
        txtDateAtStudentListing = (TextView)findViewById(R.id.txtDateAtStudentSummaryCall);
        txtTimeAtStudentListing = (TextView)findViewById(R.id.txtTimeAtStudentSummaryCall);

        //Modelo e VIN
        txtModelAtStudentSummaryCall = (TextView)findViewById(R.id.txtModelAtStudentSummaryCall);
        txtVinAtStudentSummaryCall = (TextView)findViewById(R.id.txtVinAtStudentSummaryCall);

        //Tempo total
        txtDurationAtStudentSummaryCall = (TextView)findViewById(R.id.txtDurationAtStudentSummaryCall);

        //Caixas
        txtBox1AtStudentSummaryCall = (TextView)findViewById(R.id.txtBox1AtStudentSummaryCall);
        txtConnectorBox1AtStudentSummaryCall = (TextView)findViewById(R.id.txtConnectorBox1AtStudentSummaryCall);
        txtBox2AtStudentSummaryCall = (TextView)findViewById(R.id.txtBox2AtStudentSummaryCall);
        txtConnectorBox2AtStudentSummaryCall = (TextView)findViewById(R.id.txtConnectorBox2AtStudentSummaryCall);
        txtBox3AtStudentSummaryCall = (TextView)findViewById(R.id.txtBox3AtStudentSummaryCall);
        txtConnectorBox3AtStudentSummaryCall = (TextView)findViewById(R.id.txtConnectorBox3AtStudentSummaryCall);

        viewGroupbox1 = (LinearLayout)findViewById(R.id.viewGroupbox1);
        viewGroupbox2 = (LinearLayout)findViewById(R.id.viewGroupbox2);
        viewGroupbox3 = (LinearLayout)findViewById(R.id.viewGroupbox3);
    }

    /**
     * Reads the site rows for siteID from the local database and copies the name, the first street
     * line and the city into the garage views. Each row overwrites the views, so with several rows
     * the last one shows. With no rows or a null cursor the views keep what openSessionDetails
     * set, which for the name is the session's site name. The Site object is filled from every
     * column, but only three getters are read.
     */
    private void fillSite(String siteID){

        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readSite(siteID);

        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            do{

                String UUIDSite = cursor.getString(cursor.getColumnIndex(Site.UUID));
                String accountId = cursor.getString(cursor.getColumnIndex(Site.ACCOUNT_ID));
                String name = cursor.getString(cursor.getColumnIndex(Site.NAME));
                String countryCode = cursor.getString(cursor.getColumnIndex(Site.COUNTRY_CODE));
                String city = cursor.getString(cursor.getColumnIndex(Site.CITY));
                String managerName = cursor.getString(cursor.getColumnIndex(Site.MANAGER_NAME));
                String phone = cursor.getString(cursor.getColumnIndex(Site.PHONE));
                String street1 = cursor.getString(cursor.getColumnIndex(Site.STREET1));
                String street2 = cursor.getString(cursor.getColumnIndex(Site.STREET2));
                String country = cursor.getString(cursor.getColumnIndex(Site.COUNTRY));
                String zip = cursor.getString(cursor.getColumnIndex(Site.ZIP));
                String region = cursor.getString(cursor.getColumnIndex(Site.REGION));
                String timezone = cursor.getString(cursor.getColumnIndex(Site.TIMEZONE));

                Site site = new Site();

                site.setId(UUIDSite);
                site.setAccountID(accountId);
                site.setName(name);
                site.setCountryCode(countryCode);
                site.setCity(city);
                site.setManagerName(managerName);
                site.setPhoneNumber(phone);
                site.setStreet1(street1);
                site.setStreet2(street2);
                site.setCountry(country);
                site.setZip(zip);
                site.setRegion(region);
                site.setTimeZone(timezone);

                txtGarageNameAtStudentSummaryCall.setText(site.getName());
                txtGarageAddressAtStudentSummaryCall.setText(site.getStreet1());
                txtGarageCityAtStudentSummaryCall.setText(site.getCity());

            }while (cursor.moveToNext());
        }
    }

    /**
     * Fetches the session's box scenarios from the server off the main thread and keeps the latest
     * still-open scenario of each box in slots 1 to 3. It draws the screen when the server
     * answered 200 and shows a retry toast otherwise.
     */
    private void reloadDetails(){

        mTestSession = (TestSession)getIntent().getSerializableExtra(TestSession.EXTRA);

        // onPreExecute runs on the main thread before doInBackground, and onPostExecute runs there
        // after it returns. The scenario fields written in the background are therefore complete
        // when openSessionDetails reads them.
        new AsyncTask<String, String, String>() {

            private String mTestSessionID = "";
            private int numberOfScenarios = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Resetting here drops scenarios from the intent or from an earlier fetch, so a
                // box that has since ended leaves its slot empty and its group hidden.
                mBoxScenario1 = new BoxScenario();
                mBoxScenario2 = new BoxScenario();
                mBoxScenario3 = new BoxScenario();
            }

            @Override
            protected String doInBackground(String... params) {

                // mTestSession was set from the intent just before execute, so the worker thread
                // reads the already-loaded session here.
                mTestSessionID = mTestSession.getUuid();

                OkHttpClient client = new OkHttpClient();

                int codeStep2 = 0;

                try {
                    Auth0Controller auth0 = new Auth0Controller(StudentActivitySummaryCall.this);
                    // The access token is obtained once before the loop, so every attempt sends
                    // the same token.
                    String accessToken = auth0.getAccessToken();


                    // The request repeats until the server answers 200, at most MAX_ATTEMPTS
                    // times. Any exception, including a failed parse, leaves the loop and returns
                    // the last status code seen. That means a parse failure after a 200 still
                    // reports "200".
                    int attempts = 0;
                    while (codeStep2 != 200){
                        ServerController.countAttempt(attempts++);

                        Request request = new Request.Builder()
                                .url(getResources().getString(R.string.com_api_domain) +
                                        "/api/v1/test-sessions/" + mTestSessionID +"/box-scenarios")
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken).build();

                        Response response = client.newCall(request).execute();
                        // The body is read before the status is checked, because it can be
                        // consumed only once and the parsing on a 200 needs it.
                        String responseString = response.body().string();
                        codeStep2 = response.code();

                        if(codeStep2 == 200){

                            JsonParser parse = new JsonParser();
                            JsonArray jsonScenarioArray = parse.parse(responseString).getAsJsonArray();
                            int quantity = jsonScenarioArray.size();

                            // boxesID holds each box id once, in the order the box first appears
                            // in the response. actualBoxScenarioIndexArray holds the array
                            // position of each kept box's latest scenario, stored as text.
                            ArrayList<String> boxesID = new ArrayList<>();
                            ArrayList<String> actualBoxScenarioIndexArray = new ArrayList<>();


                            //Creates an index of all boxes and
                            // prevent using boxesIDs already existent in a new scenario
                            for (int i = 0; i < quantity; i++){

                                JsonObject scenarioJson = jsonScenarioArray.get(i).getAsJsonObject();

                                String boxID = scenarioJson.get("box_id").getAsString();

                                //Prevent to read box already readed
                                boolean exists = false;
                                // The linear scan keeps boxesID free of duplicates while keeping
                                // first-seen order, and that order later decides which box fills
                                // which slot.
                                for (int k = 0; k < boxesID.size(); k++){
                                    if(boxesID.get(k).equals(boxID)){
                                        exists = true;
                                    }
                                }

                                if(!exists){
                                    boxesID.add(boxID);
                                }
                            }

                            //Verify witch scenario is the actual one based on box and creation date (ended_at not null)
                            for(int j = 0; j < boxesID.size(); j++){

                                // These three values track, for the box at position j, the newest
                                // created_at seen so far, the array index of that scenario and
                                // whether that scenario has an ended_at.
                                long timestampOfLastBoxScenario = 0;
                                boolean isEnded = false;
                                int actualBoxScenarioIndex = 0;
                                //O código debe verificar todos os box scenarios de cada box
                                // baseados em seu id e encontrar qual o último. Verificar se o campo
                                // ended_at é null. Se houver algum que contenha data, a sessão no box
                                // correspondente está finalizada

                                for (int k = 0; k < quantity; k++){

                                    JsonObject scenarioJson = jsonScenarioArray.get(k).getAsJsonObject();
                                    String scenarioBoxID = scenarioJson.get("box_id").getAsString();
                                    if(scenarioBoxID.equals(boxesID.get(j))){

                                        String created_at = scenarioJson.get("created_at").getAsString();
                                        String ended_at = getNullAsEmptyString(scenarioJson.get("ended_at"));

                                        long aux = Long.parseLong(created_at);

                                        // Strictly greater means that when scenarios of one box
                                        // share a created_at, the first one in the array wins. The
                                        // ended state follows only the newest scenario. A
                                        // created_at that does not parse as a long throws and ends
                                        // the whole fetch through the catch.
                                        if(aux > timestampOfLastBoxScenario){
                                            timestampOfLastBoxScenario = aux;
                                            actualBoxScenarioIndex = k;
                                            if(!ended_at.equals("")){
                                                isEnded = true;
                                            }else{
                                                isEnded = false;
                                            }
                                        }
                                    }
                                }

                                // Example: [A created 100 and ended, B created 150 and open, A
                                // created 200 and open] gives boxesID [A, B]. A's latest is index
                                // 2 and open, and B's is index 1, so the index list is ["2", "1"]:
                                // A fills slot 1 and B fills slot 2. Had A's latest been ended, A
                                // would be removed and j stepped back so that B is still checked,
                                // and B alone would fill slot 1.
                                if(isEnded){
                                    boxesID.remove(j);
                                    //The next box has moved into this position
                                    j--;
                                }else{
                                    //Keeps the index of the latest scenario of each box still running
                                    actualBoxScenarioIndexArray.add(actualBoxScenarioIndex + "");
                                }
                            }

                            // Only m values 0, 1 and 2 are stored, so a fourth or later open box
                            // is read but not kept. Every field is read with getAsString, so a
                            // missing key throws and ends the fetch through the catch.
                            for(int m = 0; m < actualBoxScenarioIndexArray.size(); m++){

                                int index = Integer.valueOf(actualBoxScenarioIndexArray.get(m));

                                JsonObject scenarioJson = jsonScenarioArray.get(index).getAsJsonObject();

                                String id = scenarioJson.get("id").getAsString();
                                String box_id = scenarioJson.get("box_id").getAsString();
                                String box_template_id = scenarioJson.get("box_template_id").getAsString();
                                String cable_id = scenarioJson.get("cable_id").getAsString();
                                String box_label = scenarioJson.get("box_label").getAsString();
                                String cable_label = scenarioJson.get("cable_label").getAsString();
                                String number_of_fault_tracks = scenarioJson.get("number_of_fault_tracks").getAsString();

                                if(m == 0){

                                    BoxScenario b = new BoxScenario();
                                    b.setBoxScenarioID(id);
                                    b.setTestSessionID(mTestSessionID);
                                    b.setBoxID(box_id);
                                    b.setBoxTemplateID(box_template_id);
                                    b.setCableID(cable_id);
                                    b.setBoxLabel(box_label);
                                    b.setCableLabel(cable_label);
                                    b.setNumberOfFaultTracks(number_of_fault_tracks);

                                    mBoxScenario1 = b;
                                }

                                if(m == 1){

                                    BoxScenario b = new BoxScenario();
                                    b.setBoxScenarioID(id);
                                    b.setTestSessionID(mTestSessionID);
                                    b.setBoxID(box_id);
                                    b.setBoxTemplateID(box_template_id);
                                    b.setCableID(cable_id);
                                    b.setBoxLabel(box_label);
                                    b.setCableLabel(cable_label);
                                    b.setNumberOfFaultTracks(number_of_fault_tracks);

                                    mBoxScenario2 = b;
                                }

                                if(m == 2){

                                    BoxScenario b = new BoxScenario();
                                    b.setBoxScenarioID(id);
                                    b.setTestSessionID(mTestSessionID);
                                    b.setBoxID(box_id);
                                    b.setBoxTemplateID(box_template_id);
                                    b.setCableID(cable_id);
                                    b.setBoxLabel(box_label);
                                    b.setCableLabel(cable_label);
                                    b.setNumberOfFaultTracks(number_of_fault_tracks);

                                    mBoxScenario3 = b;
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failure before any response leaves codeStep2 at 0, so onPostExecute receives
                // "0" and shows the retry toast.
                return codeStep2 + "";
            }

            @Override
            protected void onPostExecute(String result) {

                // Only a 200 draws the screen. On any other result the slots stay as the empty
                // scenarios from onPreExecute and the views keep their previous content.
                if(result.equals("200")) {
                    openSessionDetails();
                }else{
                    Toast.makeText(StudentActivitySummaryCall.this,
                            R.string.error_try_again, Toast.LENGTH_SHORT).show();
                }
            }

            // Maps a missing key, a JSON null and the literal text "null" to "", so an ended_at
            // sent in any of these forms counts as still open. Any other value is returned as
            // text.
            private String getNullAsEmptyString(JsonElement json){

                String result;

                if(json == null){
                    result = "";
                }else if (json.isJsonNull()){
                    result = "";
                }else if(json.getAsString().equals("null")) {
                    result = "";
                }else {
                    result = json.getAsString();
                }
                return result;
            }

        }.execute();
    }

    /**
     * Draws the screen from the intent's TestSession plus the three scenario fields. It runs
     * either directly from onCreate or from reloadDetails after a 200. Each call rewrites every
     * view it touches, except that the date pair is left unchanged when the session has no
     * timestamps.
     */
    private void openSessionDetails(){

        mTestSession = (TestSession)getIntent().getSerializableExtra(TestSession.EXTRA);

        txtSessionNameAtStudentSummaryCall.setText(mTestSession.getLabel());
        txtStudentNameAtStudentSummaryCall.setText(mTestSession.getInstructorName());

        //Get images
        DataBaseController db = new DataBaseController(this);
        // The instructor picture comes from the local account table, not from the intent. With no
        // row, or an empty PICTURE value, the image view keeps its layout default.
        Cursor cursor = db.readAccount(mTestSession.getInstructorId());

        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            String url = cursor.getString(cursor.getColumnIndex(Account.PICTURE));
            if(!url.equals("")) {
                Picasso.with(StudentActivitySummaryCall.this).load(url).into
                        (profileImageAtStudentListing);
            }
        }


        //Dados de data e hora da sessão
        txtGarageNameAtStudentSummaryCall.setText(mTestSession.getSiteName());
        // fillSite runs after the site name is set, so a stored local site row replaces the
        // session's site name with its own.
        fillSite(mTestSession.getSiteId());

        // The first non-empty value among starts, started and ended decides both the date and the
        // time. For example, a blank starts value with started set to "1234567890" shows the
        // started day and its HH:mm. With all three blank the date views are not touched.
        String startsAt = getDate(mTestSession.getStartsAt(), true);
        String startedAt = getDate(mTestSession.getStartedAt(), true);
        String endedAt = getDate(mTestSession.getEndedAt(), true);

        if(!startsAt.equals("")){

            txtDateAtStudentListing.setText(startsAt);
            txtTimeAtStudentListing.setText(", " + getDate(mTestSession.getStartsAt(), false));

        }else if(!startedAt.equals("")){

            txtDateAtStudentListing.setText(startedAt);
            txtTimeAtStudentListing.setText(", " + getDate(mTestSession.getStartedAt(), false));

        }else if(!endedAt.equals("")){

            txtDateAtStudentListing.setText(endedAt);
            txtTimeAtStudentListing.setText(", " + getDate(mTestSession.getEndedAt(), false));
        }

        //Coloca dados do veículo
        txtModelAtStudentSummaryCall.setText(mTestSession.getVehicleType());
        txtVinAtStudentSummaryCall.setText(mTestSession.getVin());

        //Quantidade de tempo da sessão
        txtDurationAtStudentSummaryCall.setText(mTestSession.getEstimatedDuration() + " " +
                getString(R.string.abbr_minute) );

        //Reconstrói layout com poucas caixas

        ArrayList<BoxScenario> notNullScenarios = new ArrayList<>();

        // A slot counts only when its scenario id is neither null nor empty, so the defaults from
        // onCreate or onPreExecute are skipped.
        if (mBoxScenario1.getBoxScenarioID() != null && !mBoxScenario1.getBoxScenarioID().equals("")) {
            notNullScenarios.add(mBoxScenario1);
        }

        if (mBoxScenario2.getBoxScenarioID() != null && !mBoxScenario2.getBoxScenarioID().equals("")) {
            notNullScenarios.add(mBoxScenario2);
        }

        if (mBoxScenario3.getBoxScenarioID() != null && !mBoxScenario3.getBoxScenarioID().equals("")) {
            notNullScenarios.add(mBoxScenario3);
        }


        // The count of non-empty scenarios decides how many groups are shown. The slots were
        // filled in order from 1 upward, so a count of 2 shows box groups 1 and 2 and hides 3.
        viewGroupbox1.setVisibility(View.GONE);
        viewGroupbox2.setVisibility(View.GONE);
        viewGroupbox3.setVisibility(View.GONE);
        // Each pass reads its slot field directly, for example mBoxScenario2 when i is 1, instead
        // of notNullScenarios.get(i).
        for(int i = 0; i < notNullScenarios.size(); i++){

            if(i == 0) {
                txtBox1AtStudentSummaryCall.setText(mBoxScenario1.getBoxLabel());
                txtConnectorBox1AtStudentSummaryCall.setText(mBoxScenario1.getCableLabel());
                viewGroupbox1.setVisibility(View.VISIBLE);
            }

            if(i == 1) {
                txtBox2AtStudentSummaryCall.setText(mBoxScenario2.getBoxLabel());
                txtConnectorBox2AtStudentSummaryCall.setText(mBoxScenario2.getCableLabel());
                viewGroupbox2.setVisibility(View.VISIBLE);
            }

            if(i == 2) {
                txtBox3AtStudentSummaryCall.setText(mBoxScenario3.getBoxLabel());
                txtConnectorBox3AtStudentSummaryCall.setText(mBoxScenario3.getCableLabel());
                viewGroupbox3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Formats an epoch timestamp string as "day month year" when isDate is true, or as a
     * zero-padded "HH:mm" otherwise; an empty input gives "". Only a length of exactly 10 marks
     * seconds, so a 13-digit value is used unchanged as milliseconds. Non-numeric text throws
     * NumberFormatException.
     */
    private String getDate(String date, boolean isDate){

        String result = "";

        if(!date.equals("")) {

            long sessionDate = Long.parseLong(date);
            if (date.length() == 10) {
                sessionDate *= 1000;
            }

            // A 10-digit value is taken as epoch seconds and scaled to milliseconds; the result is
            // formatted in the device's default time zone.
            Date auxDate = new Date(sessionDate);

            // Single-letter patterns give unpadded numbers, such as day "5" and month "3". "y"
            // still yields the full year, and "H" is the hour from 0 to 23.
            DateFormat dd = new SimpleDateFormat("d");
            DateFormat M = new SimpleDateFormat("M");
            DateFormat y = new SimpleDateFormat("y");

            DateFormat H = new SimpleDateFormat("H");
            DateFormat m = new SimpleDateFormat("m");

            String dddd = dd.format(auxDate);
            String mmmm = M.format(auxDate);
            String yyyy = y.format(auxDate);

            String stringDate = "";

            stringDate = stringDate + dddd;
            stringDate = stringDate + " ";
            // The month number is replaced by a string resource, so day 5 of month 3 becomes "5 ",
            // then the R.string.mar text, then " " and the year.
            stringDate = stringDate + getMonthString(mmmm);
            stringDate = stringDate + " ";
            stringDate = stringDate + yyyy;

            String hour = H.format(auxDate);
            // Padding by hand turns hour "9" and minute "7" into "09:07". Both parts are computed
            // even when only the date is returned.
            if(hour.length() == 1){
                hour = "0" + hour;
            }

            String minute = m.format(auxDate);
            if(minute.length() == 1){
                minute = "0" + minute;
            }

            if(isDate) {
                result = stringDate;
            }else{
                result = hour + ":" + minute;
            }
        }

        return result;
    }

    /**
     * Maps the unpadded month numbers "1" to "12" that the "M" pattern produces to month-name
     * resources. Any other text gives "", which would leave only a blank between the day and the
     * year.
     */
    private String getMonthString(String month){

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
        }

        return result;
    }

    /**
     * super is not called, so back never leaves this screen. The screen closes through the
     * finished broadcast or through the bottom bar.
     */
    @Override
    public void onBackPressed() {
        //Only the instructor can finish the session, so back is blocked
        Toast.makeText(this, R.string.only_instructor_can_finish, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){

            // The Up button shows the same toast, and the item is still passed to super
            // afterwards.
            case android.R.id.home:
                Toast.makeText(this, R.string.only_instructor_can_finish, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires three bottom-bar buttons: home, calendar, and a URI launch in a calling app.
     */
    private void bottomNavigationViewEvents(){

        RelativeLayout bnv_icon_0 = (RelativeLayout)findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing home instance
                // in the task, this one included. With no such instance a new one starts on top
                // and this screen stays below it.
                Intent it = new Intent(StudentActivitySummaryCall.this, ActivityHome.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout)findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivitySummaryCall.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // The calendar button also finishes this screen explicitly, so the screen is gone
                // whether or not a calendar instance was already in the task.
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout)findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URI carries only the scheme, with no contact or action after it.
                initiateSkypeUri(StudentActivitySummaryCall.this, "skype:");
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the font library apply the configured font to views as
        // they are inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Opens mySkypeUri in the app whose package is com.skype.raider when that app is installed,
     * and opens its store page otherwise.
     */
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
        // NEW_TASK is set because myContext may be any Context, and starting an activity from a
        // context that is not an activity requires this flag.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Initiate the Intent. It should never fail because you've already established the
        //presence of its handler (although there is an extremely minute window where that
        //handler can go away).
        myContext.startActivity(myIntent);

        return;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * the only case reported as false.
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
        // The market: scheme is handed to whichever installed store app resolves it.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }
}
