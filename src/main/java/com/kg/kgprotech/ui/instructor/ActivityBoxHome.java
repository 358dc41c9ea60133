/*
 * Shows the tracks planned for up to three test boxes in a running test session, and lets the
 * instructor push those plans to the server or end the session. Session, box, connector and
 * scenario objects come from the launching intent, read only when its "previousStatus" extra is
 * "false", or from the saved-instance bundle. They go back to ActivitySetupTracks under the same
 * keys when Up is pressed. A box slot counts as in use when its scenario has a non-null box id;
 * unused slots are hidden and skipped by every request. BoxScenarioAsync posts one box scenario
 * per slot in use. FinishTestSession stamps the session and all its box scenarios with an end
 * time, records it locally, messages the student and closes the screen.
 */
package com.kg.kgprotech.ui.instructor;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.aakira.expandablelayout.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.BoxHomeActivityDropListAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.firebase.FCMMessageController;
import com.kg.kgprotech.pojo.BasicTrack;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.Connector;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.util.ConnectionTest;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Keeps three parallel sets of fields, one per box slot, suffixed 1 to 3. Each method that touches
 * boxes repeats its logic once per slot, so a change to one slot's handling usually has to be made
 * in all three places.
 */
public class ActivityBoxHome extends AppCompatActivity{

    public static final String FCM_MESSAGE_URL = "https://fcm.googleapis.com/fcm/send";

    private RecyclerView mRecyclerViewBox1,mRecyclerViewBox2,mRecyclerViewBox3;
    private ExpandableLayout expandableBox1,expandableBox2,expandableBox3;
    /**
     * Track lists shown in each slot's drop-down. fillTracks starts them as empty lists and then
     * swaps in the scenario's own list for a slot in use. The restore branch in onCreate assigns
     * only slots in use and leaves the other lists null.
     */
    private ArrayList<BasicTrack> mArrayBox1,mArrayBox2,mArrayBox3;
    private BoxHomeActivityDropListAdapter mAdapterBox1,mAdapterBox2,mAdapterBox3;
    private ImageView iconArrowBox1,iconArrowBox2,iconArrowBox3;


    /**
     * Picked connectors and boxes are carried in from the previous screen and handed back on Up.
     * Within this class only the boxes' getUuid values are read, to match a scenario to its slot
     * when a placeholder track body is built.
     */
    private Connector mPickedConnectorBox1;
    private Connector mPickedConnectorBox2;
    private Connector mPickedConnectorBox3;
    /**
     * One scenario per slot. A slot is in use exactly when its scenario's getBoxID() is non-null;
     * this test decides which views show, which requests are sent and how many boxes the update
     * toast counts. After a successful POST, the server's id is stored back on it through
     * setBoxScenarioID.
     */
    private BoxScenario mNewScenarioBox1;
    private BoxScenario mNewScenarioBox2;
    private BoxScenario mNewScenarioBox3;
    /**
     * Shared by both background tasks. Each task dismisses whatever dialog is showing before
     * creating its own, and onDestroy dismisses it so it does not outlive the activity.
     */
    private ProgressDialog mDialog;
    /**
     * Supplies the session uuid used in every request path and the student id used to look up the
     * student's Firebase token.
     */
    private TestSession mPickedTestSession;

    private Box mPickedBox1;
    private Box mPickedBox2;
    private Box mPickedBox3;

    private  TextView txtLabelBox1,txtLabelBox2,txtLabelBox3;

    private LinearLayout box_1,box_2,box_3;

    OkHttpClient mClient = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBarAtBoxHome);
        setSupportActionBar(toolbar);
        // Shows the Up arrow, which onOptionsItemSelected answers by returning to the setup
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.test_session_in_progress);

        // Sets the default font that the Calligraphy wrapper installed in attachBaseContext
        // applies to inflated views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        txtLabelBox1 = findViewById(R.id.txtLabelBox1);
        txtLabelBox2 = findViewById(R.id.txtLabelBox2);
        txtLabelBox3 = findViewById(R.id.txtLabelBox3);

        box_1 = findViewById(R.id.box_1);
        box_2 = findViewById(R.id.box_2);
        box_3 = findViewById(R.id.box_3);

        // On recreation, reads back the bundle filled by onSaveInstanceState under the same keys.
        // This branch needs all three scenario entries present, since it calls getBoxID on each
        // one.
        if(savedInstanceState!=null){
            mPickedTestSession = (TestSession) savedInstanceState.getSerializable("mPickedTestSession");
            mPickedConnectorBox1 = (Connector)savedInstanceState.getSerializable("mPickedConnectorBox1");
            mPickedConnectorBox2 = (Connector)savedInstanceState.getSerializable("mPickedConnectorBox2");
            mPickedConnectorBox3 = (Connector)savedInstanceState.getSerializable("mPickedConnectorBox3");

            mPickedBox1 = (Box)savedInstanceState.getSerializable("mPickedBox1");
            mPickedBox2 = (Box)savedInstanceState.getSerializable("mPickedBox2");
            mPickedBox3 = (Box)savedInstanceState.getSerializable("mPickedBox3");

            mNewScenarioBox1 = (BoxScenario)savedInstanceState.getSerializable("mNewScenarioBox1");
            mNewScenarioBox2 = (BoxScenario)savedInstanceState.getSerializable("mNewScenarioBox2");
            mNewScenarioBox3 = (BoxScenario)savedInstanceState.getSerializable("mNewScenarioBox3");

            // For a slot in use, the drop-down gets the scenario's own track list and the title
            // shows the box label. Otherwise the whole box view is set to GONE, so it takes no
            // space in the layout.
            if(mNewScenarioBox1.getBoxID() != null) {
                mArrayBox1 = mNewScenarioBox1.getTracks();
                txtLabelBox1.setText(mNewScenarioBox1.getBoxLabel());
            }else{
                box_1.setVisibility(View.GONE);
            }

            if(mNewScenarioBox2.getBoxID() != null) {
                mArrayBox2 = mNewScenarioBox2.getTracks();
                txtLabelBox2.setText(mNewScenarioBox2.getBoxLabel());
            }else{
                box_2.setVisibility(View.GONE);
            }

            if(mNewScenarioBox3.getBoxID() != null) {
                mArrayBox3 = mNewScenarioBox3.getTracks();
                txtLabelBox3.setText(mNewScenarioBox3.getBoxLabel());
            }else{
                box_3.setVisibility(View.GONE);
            }
        }else{
            fillTracks();
        }

        setExpandableBox1();
        setExpandableBox2();
        setExpandableBox3();
        bottomNavigationViewEvents();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("mPickedTestSession", mPickedTestSession);
        savedInstanceState.putSerializable("mPickedConnectorBox1",mPickedConnectorBox1);
        savedInstanceState.putSerializable("mPickedConnectorBox2",mPickedConnectorBox2);
        savedInstanceState.putSerializable("mPickedConnectorBox3",mPickedConnectorBox3);
        savedInstanceState.putSerializable("mPickedBox1", mPickedBox1);
        savedInstanceState.putSerializable("mPickedBox2", mPickedBox2);
        savedInstanceState.putSerializable("mPickedBox3", mPickedBox3);
        savedInstanceState.putSerializable("mNewScenarioBox1", mNewScenarioBox1);
        savedInstanceState.putSerializable("mNewScenarioBox2", mNewScenarioBox2);
        savedInstanceState.putSerializable("mNewScenarioBox3", mNewScenarioBox3);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Collapses the drop-down at start, so clickTitleBox1's isExpanded test begins from the closed
     * state. It then binds whatever list mArrayBox1 holds at this moment to a new adapter, so the
     * track lists must be loaded before this runs.
     */
    private void setExpandableBox1(){
        expandableBox1 = (ExpandableLayout) findViewById(R.id.dropListeBox1AtBoxHome);
        expandableBox1.collapse();

        mAdapterBox1 = new BoxHomeActivityDropListAdapter(this, mArrayBox1);
        mRecyclerViewBox1 = (RecyclerView)findViewById(R.id.expandableBox1);
        mRecyclerViewBox1.setHasFixedSize(false);
        mRecyclerViewBox1.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewBox1.setAdapter(mAdapterBox1);

        iconArrowBox1 =  (ImageView) findViewById(R.id.iconArrowBox1);
    }
    /**
     * Same setup as setExpandableBox1, for the second slot's views and list.
     */
    private void setExpandableBox2(){
        expandableBox2 = (ExpandableLayout) findViewById(R.id.dropListeBox2AtBoxHome);
        expandableBox2.collapse();

        mAdapterBox2 = new BoxHomeActivityDropListAdapter(this, mArrayBox2);
        mRecyclerViewBox2 = (RecyclerView)findViewById(R.id.expandableBox2);
        mRecyclerViewBox2.setHasFixedSize(false);
        mRecyclerViewBox2.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewBox2.setAdapter(mAdapterBox2);

        iconArrowBox2 =  (ImageView) findViewById(R.id.iconArrowBox2);
    }
    /**
     * Same setup as setExpandableBox1, for the third slot's views and list.
     */
    private void setExpandableBox3(){
        expandableBox3 = (ExpandableLayout) findViewById(R.id.dropListeBox3AtBoxHome);
        expandableBox3.collapse();

        mAdapterBox3 = new BoxHomeActivityDropListAdapter(this, mArrayBox3);
        mRecyclerViewBox3 = (RecyclerView)findViewById(R.id.expandableBox3);
        mRecyclerViewBox3.setHasFixedSize(false);
        mRecyclerViewBox3.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewBox3.setAdapter(mAdapterBox3);

        iconArrowBox3 =  (ImageView) findViewById(R.id.iconArrowBox3);
    }
    /**
     * Starts all three lists empty. Only when the intent carries extras and its "previousStatus"
     * extra equals "false" does it load session, boxes, connectors and scenarios from the intent.
     * Any other case leaves those fields null and the drop-downs empty. When extras are present,
     * the "previousStatus" extra must exist, because equals is called on it directly.
     */
    private void fillTracks() {
        mArrayBox1 = new ArrayList<BasicTrack>();
        mArrayBox2 = new ArrayList<BasicTrack>();
        mArrayBox3 = new ArrayList<BasicTrack>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.e("ecgfs","BoxScenario passed as parameter");
            if(getIntent().getExtras().getString("previousStatus").equals("false")) {
                mPickedTestSession = (TestSession) getIntent().getExtras().getSerializable("mPickedTestSession");
                mPickedConnectorBox1 = (Connector) getIntent().getExtras().getSerializable("mPickedConnectorBox1");
                mPickedConnectorBox2 = (Connector) getIntent().getExtras().getSerializable("mPickedConnectorBox2");
                mPickedConnectorBox3 = (Connector) getIntent().getExtras().getSerializable("mPickedConnectorBox3");

                mPickedBox1 = (Box) getIntent().getExtras().getSerializable("mPickedBox1");
                mPickedBox2 = (Box) getIntent().getExtras().getSerializable("mPickedBox2");
                mPickedBox3 = (Box) getIntent().getExtras().getSerializable("mPickedBox3");

                mNewScenarioBox1 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox1");
                mNewScenarioBox2 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox2");
                mNewScenarioBox3 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox3");

                // Same in-use test and view handling as the restore branch in onCreate.
                if(mNewScenarioBox1.getBoxID() != null) {
                    mArrayBox1 = mNewScenarioBox1.getTracks();
                    txtLabelBox1.setText(mNewScenarioBox1.getBoxLabel());
                }else{
                    box_1.setVisibility(View.GONE);
                }

                if(mNewScenarioBox2.getBoxID() != null) {
                    mArrayBox2 = mNewScenarioBox2.getTracks();
                    txtLabelBox2.setText(mNewScenarioBox2.getBoxLabel());
                }else{
                    box_2.setVisibility(View.GONE);
                }

                if(mNewScenarioBox3.getBoxID() != null) {
                    mArrayBox3 = mNewScenarioBox3.getTracks();
                    txtLabelBox3.setText(mNewScenarioBox3.getBoxLabel());
                }else {
                    box_3.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Toggles slot 1's drop-down only when its list has tracks; an empty list shows a toast and
     * leaves the layout as it is. The arrow turns from 270 to 90 degrees when opening and from 90
     * back to 270 when closing. The state is checked before toggle, so the test sees the old
     * state.
     */
    public void clickTitleBox1(View view) {
        if(mArrayBox1.size()>0) {
            if (!expandableBox1.isExpanded()) {
                createRotateAnimator(iconArrowBox1, 270f, 90f).start();
            } else {
                createRotateAnimator(iconArrowBox1, 90f, 270f).start();
            }
            expandableBox1.toggle();
        }else{
            Toast.makeText(this,getString(R.string.no_track),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same behaviour as clickTitleBox1, for slot 2's list, layout and arrow.
     */
    public void clickTitleBox2(View view) {
        if(mArrayBox2.size()>0) {
            if (!expandableBox2.isExpanded()) {
                createRotateAnimator(iconArrowBox2, 270f, 90f).start();
            } else {
                createRotateAnimator(iconArrowBox2, 90f, 270f).start();
            }
            expandableBox2.toggle();
        }else{
            Toast.makeText(this,getString(R.string.no_track),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same behaviour as clickTitleBox1, for slot 3's list, layout and arrow.
     */
    public void clickTitleBox3(View view) {
        if(mArrayBox3.size()>0) {
            if (!expandableBox3.isExpanded()) {
                createRotateAnimator(iconArrowBox3, 270f, 90f).start();
            } else {
                createRotateAnimator(iconArrowBox3, 90f, 270f).start();
            }
            expandableBox3.toggle();
        }else{
            Toast.makeText(this,getString(R.string.no_track),Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Needs at least one slot in use and a live connection before it starts BoxScenarioAsync. Each
     * case that stops shows its own toast and sends nothing. All three scenario fields must be
     * non-null here, since each is asked for its box id.
     */
    public void updateBoxClick(View view) {
        if(mNewScenarioBox1.getBoxID() != null || mNewScenarioBox2.getBoxID() != null || mNewScenarioBox3.getBoxID() != null){
                ConnectionTest connection = new ConnectionTest(this);
                if(connection.isConnected()) {
                    updateBox();
                }else{
                    Toast.makeText(this,R.string.no_internet_connection,Toast.LENGTH_SHORT).show();
                }
        }else{
            Toast.makeText(this,R.string.no_changes_to_apply,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a new task object for each update, because an AsyncTask instance can execute only
     * once. Its per-slot status codes therefore start at 0 every time.
     */
    private void updateBox() {
        BoxScenarioAsync task = new BoxScenarioAsync(this);
        task.execute();
    }

    public void endSession(View view) {
        // Connectivity is checked before the task starts, so when offline no progress dialog
        // appears and only the toast is shown.
        ConnectionTest connection = new ConnectionTest(this);
        if(connection.isConnected()) {
            // Captured once, in whole seconds like started_at, so every ended_at the task derives
            // from it marks the same instant.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            FinishTestSession task = new FinishTestSession(this, timestamp);
            task.execute();
        }else{
            Toast.makeText(this,R.string.no_internet_connection,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mDialog != null){
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context, so views inflated by this activity pick up the Calligraphy font
        // settings.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                // Sends every current object back to ActivitySetupTracks with "previousStatus" set
                // to "true", then finishes this screen so it is not left beneath the setup screen.
                Intent it = new Intent(this,ActivitySetupTracks.class);
                it.putExtra("previousStatus", "true");
                it.putExtra("mPickedTestSession", mPickedTestSession);
                it.putExtra("mPickedBox1",mPickedBox1);
                it.putExtra("mPickedBox2",mPickedBox2);
                it.putExtra("mPickedBox3",mPickedBox3);

                it.putExtra("mPickedConnectorBox1", mPickedConnectorBox1);
                it.putExtra("mPickedConnectorBox2", mPickedConnectorBox2);
                it.putExtra("mPickedConnectorBox3", mPickedConnectorBox3);

                it.putExtra("mNewScenarioBox1", mNewScenarioBox1);
                it.putExtra("mNewScenarioBox2", mNewScenarioBox2);
                it.putExtra("mNewScenarioBox3", mNewScenarioBox3);
                startActivity(it);
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Animates the view's rotation property from one angle to the other over 300 ms at constant
     * speed. Callers start the returned animator themselves.
     */
    public ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(300);
        animator.setInterpolator(Utils.createInterpolator(Utils.LINEAR_INTERPOLATOR));
        return animator;
    }

    /**
     * Wires the bottom bar: icon 0 opens ActivityHome, icon 1 opens ActivityCalendar, and icon 3
     * only shows a toast.
     */
    private void bottomNavigationViewEvents(){
        RelativeLayout bnv_icon_0 = findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(ActivityBoxHome.this,ActivityHome.class);
                // If ActivityHome is already in the task, CLEAR_TOP closes the activities above
                // it, this one included, instead of stacking a new copy on top.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);

            }
        });

        RelativeLayout bnv_icon_1 = findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(ActivityBoxHome.this,ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // Unlike the home icon, this one also finishes the current screen explicitly.
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open skype
                Toast.makeText(ActivityBoxHome.this,"Open Skype",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ends the session in four server steps, then locally. It PATCHes the session's ended_at,
     * POSTs one placeholder scenario per slot in use, lists the session's scenarios and PATCHes
     * each one with the same ended_at. Only after all of that does it write the local record,
     * clear the in-progress id and notify the student.
     */
    class FinishTestSession extends AsyncTask<Void, Void, Void>{
        private Context mContext;
        /**
         * Seconds since the epoch as a decimal string; Long.valueOf turns it into a JSON number
         * wherever it is sent.
         */
        private String timestamp;
        // Set once the session is ended on the server and in the local store.
        private boolean finished = false;

        public FinishTestSession(Context context,String time){
            this.mContext = context;
            this.timestamp = time;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage(getString(R.string.finishing_test_session));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String accessToken;
            Auth0Controller mAuth0Controller = new Auth0Controller(mContext);
            accessToken = mAuth0Controller.getAccessToken();
            OkHttpClient client = new OkHttpClient();
            int statusCode = 0;
            String url;
            try {

                //first step: PATCH request to the API to update the session status
                final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                url = getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid();
                int sessionAttempts = 0;
                // Only a 200 ends this loop. The body is rebuilt on each pass from the same
                // timestamp.
                while (statusCode != 200) {
                    ServerController.countAttempt(sessionAttempts++);
                    JsonObject jObject = new JsonObject();
                    // The session's ended_at is the value in seconds captured in endSession, sent
                    // as a number.
                    jObject.addProperty("ended_at",Long.valueOf(timestamp));
                    RequestBody body = RequestBody.create(JSON, jObject.toString());

                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + accessToken)
                            .patch(body)
                            .build();
                    Response response = client.newCall(request).execute();
                    // Reading the body fully also closes the response before the loop sends again.
                    String responseString = response.body().string();
                    statusCode = response.code();

                    if(statusCode == 429){
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //second step: POST a box scenario with an empty track and "ended_at" for every box in use
                statusCode = 0;
                // For slot 1 in use, POSTs a placeholder built by this task's
                // generateEmptyTrackBody. The body is rebuilt on each pass, so its own ended_at
                // comes from the clock at that moment.
                if(mNewScenarioBox1.getBoxID() != null) {
                    int box1Attempts = 0;
                    while (statusCode != 201 && statusCode != 422) {
                        ServerController.countAttempt(box1Attempts++);
                        String stringBody = generateEmptyTrackBody(mNewScenarioBox1);
                        RequestBody body = RequestBody.create(JSON, stringBody);

                        Request request = new Request.Builder()
                                .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios/")
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .post(body)
                                .build();
                        Response response = client.newCall(request).execute();
                        String responseString = response.body().string();
                        statusCode = response.code();

                        if(statusCode == 429){
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                statusCode = 0;
                // Same POST loop as slot 1, for slot 2's scenario.
                if(mNewScenarioBox2.getBoxID() != null) {
                    int box2Attempts = 0;
                    while (statusCode != 201  && statusCode != 422 ) {
                        ServerController.countAttempt(box2Attempts++);
                        String stringBody = generateEmptyTrackBody(mNewScenarioBox2);
                        RequestBody body = RequestBody.create(JSON, stringBody);

                        Request request = new Request.Builder()
                                .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios/")
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .post(body)
                                .build();
                        Response response = client.newCall(request).execute();
                        String responseString = response.body().string();
                        statusCode = response.code();

                        if(statusCode == 429){
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                statusCode = 0;
                // Same POST loop as slot 1, for slot 3's scenario.
                if(mNewScenarioBox3.getBoxID() != null) {
                    int box3Attempts = 0;
                    while (statusCode != 201 && statusCode != 422) {
                        ServerController.countAttempt(box3Attempts++);
                        String stringBody = generateEmptyTrackBody(mNewScenarioBox3);
                        RequestBody body = RequestBody.create(JSON, stringBody);

                        Request request = new Request.Builder()
                                .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios/")
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .post(body)
                                .build();
                        Response response = client.newCall(request).execute();
                        String responseString = response.body().string();
                        statusCode = response.code();

                        if(statusCode == 429){
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                //get all created rows in the box scenario table
                url = getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios";
                statusCode = 0;
                int listAttempts = 0;
                // Loops until 200. The row updates run inside the pass that got the 200, so the
                // list is fetched and processed only once.
                while (statusCode != 200) {
                    ServerController.countAttempt(listAttempts++);
                    // No method is set on this builder, so OkHttp sends a GET.
                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + accessToken)
                            .build();
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();
                    statusCode = response.code();

                    if(statusCode == 429){
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if(statusCode == 200){
                        //update every box scenario row of the session with the ended at timestamp
                        JsonObject jObject = new JsonObject();
                        jObject.addProperty("ended_at",Long.valueOf(timestamp));
                        RequestBody body = RequestBody.create(JSON, jObject.toString());

                        JsonParser parse = new JsonParser();
                        // The response is read as a JSON array of scenario objects, each with an
                        // id; an empty array sends no PATCH at all.
                        JsonArray jsonArray = parse.parse(responseString).getAsJsonArray();

                        for (int i = 0; i < jsonArray.size(); i++) {
                            int scenarioStatusCode = 0;
                            // Each row is retried until 200, 201 or 422, pausing 800 ms on 429.
                            // The same ended_at body is reused across rows and retries.
                            int rowAttempts = 0;
                            while (scenarioStatusCode != 200 && scenarioStatusCode != 201 && scenarioStatusCode != 422) {
                                ServerController.countAttempt(rowAttempts++);
                                // Example: a row whose id is 7 is patched at
                                // .../test-sessions/<uuid>/box-scenarios/7. The outer request and
                                // response variables are reused here; the outer loop's condition
                                // reads statusCode, which these calls do not change.
                                request = new Request.Builder()
                                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios/" + jsonArray.get(i).getAsJsonObject().get("id").getAsString())
                                        .header("Content-Type", "application/json")
                                        .header("Authentication", "Bearer " + accessToken)
                                        .patch(body)
                                        .build();
                                response = client.newCall(request).execute();
                                responseString = response.body().string();
                                scenarioStatusCode = response.code();
                                if(scenarioStatusCode == 429){
                                    try {
                                        Thread.sleep(800);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                //local database update
                ContentValues cv = new ContentValues();
                // The local store gets the same timestamp in seconds as a string, and only after
                // every remote step has returned. An IOException earlier skips this and everything
                // after it.
                cv.put(TestSession.ENDED_AT, timestamp);
                DataBaseController db = new DataBaseController(mContext);
                // Updates the local row for this session, found by uuid, with only ENDED_AT set.
                db.updateTestSession(mPickedTestSession.getUuid(), cv);
                // Clearing "id" in the sessionInProgress preferences records that no session is
                // running. commit writes synchronously, here on the background thread.
                SharedPreferences.Editor editor = getBaseContext().getSharedPreferences("sessionInProgress", MODE_PRIVATE).edit();
                editor.putString("id", "");
                editor.commit();
                // Set before notifyStudent, so a failed notification does not stop onPostExecute
                // from closing the screen.
                finished = true;

                Log.e("ecgfs", "Local test session updated");

                notifyStudent();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Builds the POST body for a slot being closed with no tracks of its own. The tracks value
         * is the JSON array serialized to a string, not a nested array. Each slot in use whose
         * picked box uuid equals mbox's box id adds one entry with index 1 and action 0. Testing
         * each scenario's box id for null first means a slot not in use never has its picked box
         * read. Example: slot 2's box id equals mPickedBox2's uuid, so tracks becomes the string
         * [{"index":1,"action":0}].
         */
        private String generateEmptyTrackBody(BoxScenario mbox) {
            JsonObject jObject = new JsonObject();
            jObject.addProperty("box_id", mbox.getBoxID());
            jObject.addProperty("cable_id", mbox.getCableID());
            // Unlike the session PATCH, ended_at here is the current clock in seconds as a string,
            // read when the body is built. The later row PATCH sets every scenario to the captured
            // timestamp.
            jObject.addProperty("ended_at",String.valueOf(System.currentTimeMillis()/1000));
            jObject.addProperty("instructor_notes","");
            jObject.addProperty("student_notes","");
            JsonArray jsonTracks = new JsonArray();

            if (mNewScenarioBox1.getBoxID() != null && mbox.getBoxID().equals(mPickedBox1.getUuid())) {
                JsonObject jTrack = new JsonObject();
                jTrack.addProperty("index", 1);
                jTrack.addProperty("action", 0);
                jsonTracks.add(jTrack);
            }
            if (mNewScenarioBox2.getBoxID() != null && mbox.getBoxID().equals(mPickedBox2.getUuid())) {
                JsonObject jTrack = new JsonObject();
                jTrack.addProperty("index", 1);
                jTrack.addProperty("action", 0);
                jsonTracks.add(jTrack);
            }
            if (mNewScenarioBox3.getBoxID() != null && mbox.getBoxID().equals(mPickedBox3.getUuid())) {
                JsonObject jTrack = new JsonObject();
                jTrack.addProperty("index", 1);
                jTrack.addProperty("action", 0);
                jsonTracks.add(jTrack);
            }

            jObject.addProperty("tracks",jsonTracks.toString());
            return jObject.toString();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
            // An IOException in doInBackground, or a request that kept failing, leaves finished
            // false: the activity then stays open so the instructor can try again.
            if (!finished) {
                Toast.makeText(mContext,R.string.error_try_again,Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(mContext,"The session was finished",Toast.LENGTH_SHORT).show();
            // Closes this screen only after a full success.
            finish();
        }

        /**
         * Looks up the student by the session's student id, retrying until 200 like the other
         * loops. On that 200 it sends a Firebase message about the ended session if the record has
         * a usable firebase_token. IOException is caught here, so a failed lookup never reaches
         * doInBackground's catch.
         */
        private void notifyStudent(){
            //send a notification via firebase with the session id to the student
            Auth0Controller mAuth0Controller = new Auth0Controller(ActivityBoxHome.this);
            String accessToken = mAuth0Controller.getAccessToken();
            OkHttpClient client = new OkHttpClient();

            int statusCode = 0;
            try {
                //get student details to get the student's firebase token
                int studentAttempts = 0;
                while (statusCode != 200) {
                    ServerController.countAttempt(studentAttempts++);
                    Request request = new Request.Builder()
                            .url(getResources().getString(R.string.com_api_domain) + "/api/v1/students/" + mPickedTestSession.getStudentId())
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + accessToken)
                            .build();
                    Response response = client.newCall(request).execute();

                    String responseString = response.body().string();
                    statusCode = response.code();

                    if (statusCode == 429) {
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (statusCode == 200) {
                        JsonParser parse = new JsonParser();
                        JsonObject accountJson = parse.parse(responseString).getAsJsonObject();

                        // firebase_token may be missing, JSON null or the text "null". All three
                        // become "", which ends the loop without sending a message.
                        String studentFirebaseToken = getNullAsEmptyString(accountJson.get("firebase_token"));

                        if(!studentFirebaseToken.equals("")) {
                            String token = FirebaseInstanceId.getInstance().getToken();
                            SharedPreferences sharedPref = getBaseContext().getSharedPreferences("user_info", MODE_PRIVATE);
                            String instructorFirebaseIDToken = sharedPref.getString("firebase_token", token);

                            //use the firebase token here
                            FCMMessageController fcmController = new FCMMessageController(ActivityBoxHome.this);
                            fcmController.instructorFinishTheTestSession(studentFirebaseToken, mPickedTestSession.getUuid());
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         *
         * @param json the element to read
         * @return The String or "" if it is null, empty or "null"
         */
        private String getNullAsEmptyString(JsonElement json){
            String result;

            // Example: {"firebase_token":null} yields a JsonNull, and a missing key yields a Java
            // null from get. Both return "", as does the text "null".
            if (json == null){
                result = "";
            } else {

                if(json.isJsonNull()){
                    result = "";
                } else if(json.getAsString().equals("null")) {
                    result = "";
                } else {
                    result = json.getAsString();
                }
            }

            return result;
        }
    }

    /**
     * Posts the current plan for each slot in use as a new box scenario. It hands onPostExecute
     * the text "true" or "false" for whether a fault occurred.
     */
    class BoxScenarioAsync extends AsyncTask<String, Void, String>{
        private Context mContext;
        /**
         * Number of slots in use, counted in doInBackground and read in onPostExecute to choose
         * the singular or plural toast.
         */
        private int numberOfScenarios;

        public BoxScenarioAsync(Context context){
            this.mContext = context;
            this.numberOfScenarios = 0;
        }

        /**
         * Last HTTP status per slot, where 0 means not sent yet. Each createBoxScenario loop runs
         * until its field holds 201 or 422, and doInBackground then reads these fields to decide
         * whether a fault occurred.
         */
        private int codeBox1 = 0,codeBox2 =0,codeBox3 = 0;

        @Override
        protected void onPreExecute() {
            // Same dialog handling as FinishTestSession, with the updating-tracks message.
            super.onPreExecute();

            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage(getString(R.string.updating_tracks));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... voids) {
            Auth0Controller mAuth0Controller;
            String accessToken;
            mAuth0Controller = new Auth0Controller(mContext);
            accessToken = mAuth0Controller.getAccessToken();

            boolean fault = false;
            numberOfScenarios = 0;
            try {
                if (mNewScenarioBox1.getBoxID() != null) {
                    createBoxScenario1(accessToken);
                    numberOfScenarios++;
                }

                if (mNewScenarioBox2.getBoxID() != null) {
                    createBoxScenario2(accessToken);
                    numberOfScenarios++;
                }

                if (mNewScenarioBox3.getBoxID() != null) {
                    createBoxScenario3(accessToken);
                    numberOfScenarios++;
                }

                // A slot in use is a fault unless its last status was 201 or 422. Slots not in use
                // are ignored, so their fields may stay 0.
                if (mNewScenarioBox1.getBoxID() != null && codeBox1 != 201 && codeBox1 != 422) {
                    fault = true;
                }

                if (mNewScenarioBox2.getBoxID() != null && codeBox2 != 201 && codeBox2 != 422) {
                    fault = true;
                }

                if (mNewScenarioBox3.getBoxID() != null && codeBox3 != 201 && codeBox3 != 422) {
                    fault = true;
                }

                // The student is notified only when every slot in use ended with 201 or 422.
                // notifyStudent catches its own IOException, so a failed notification leaves fault
                // false.
                if (!fault) {
                    notifyStudent();
                }
            }catch (IOException e) {
                e.printStackTrace();
                fault = true;
            }
            return String.valueOf(fault);
        }

        @Override
        protected void onPostExecute(String fault) {
            super.onPostExecute(fault);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
            // fault arrives as the text of a boolean, so it is compared with "true". Example:
            // slots 1 and 3 in use and both accepted give numberOfScenarios 2 and the plural
            // message.
            if(fault.equals("true")){
                Toast.makeText(mContext,R.string.error_try_again,Toast.LENGTH_SHORT).show();
            }else{
                if(numberOfScenarios>1){
                    Toast.makeText(mContext,"The boxes are updated",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(mContext,"The box is updated",Toast.LENGTH_SHORT).show();
                }
            }
        }

        private void updateTestSession(String accessToken,int numberOfScenarios) throws IOException {
            //update test session and set started at timestamp
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String responseString = "";
            int statusCode = 0;
            String url = mContext.getString(R.string.com_api_domain);
            JsonObject jObject = new JsonObject();
            jObject.addProperty("started_at",System.currentTimeMillis()/1000);
            RequestBody body = RequestBody.create(JSON, jObject.toString());

            int sessionAttempts = 0;
            while (statusCode != 200) {
                ServerController.countAttempt(sessionAttempts++);
                Request request = new Request.Builder()
                        .url(url + "/api/v1/test-sessions/" + mPickedTestSession.getUuid())
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + accessToken)
                        .patch(body)
                        .build();
                Response response = client.newCall(request).execute();
                statusCode = response.code();
                responseString = "" + statusCode;

                if(statusCode == 429){
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e("", "TestSession updated: " + responseString);
        }

        /**
         * Same student lookup and token handling as FinishTestSession's notifyStudent, but the
         * message goes through notifyStudentAboutUpdate instead of instructorFinishTheTestSession.
         */
        private void notifyStudent(){
            //send a notification via firebase with the session id to the student
            Auth0Controller mAuth0Controller = new Auth0Controller(ActivityBoxHome.this);
            String accessToken = mAuth0Controller.getAccessToken();
            OkHttpClient client = new OkHttpClient();

            int statusCode = 0;
            try {
                //get student details to get the student's firebase token
                int studentAttempts = 0;
                while (statusCode != 200) {
                    ServerController.countAttempt(studentAttempts++);
                    Request request = new Request.Builder()
                            .url(getResources().getString(R.string.com_api_domain) + "/api/v1/students/" + mPickedTestSession.getStudentId())
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + accessToken)
                            .build();
                    Response response = client.newCall(request).execute();

                    String responseString = response.body().string();
                    statusCode = response.code();

                    if (statusCode == 429) {
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (statusCode == 200) {
                        JsonParser parse = new JsonParser();
                        JsonObject accountJson = parse.parse(responseString).getAsJsonObject();

                        String studentFirebaseToken = getNullAsEmptyString(accountJson.get("firebase_token"));

                        if(!studentFirebaseToken.equals("")) {
                            String token = FirebaseInstanceId.getInstance().getToken();
                            SharedPreferences sharedPref = getBaseContext().getSharedPreferences("user_info", MODE_PRIVATE);
                            String instructorFirebaseIDToken = sharedPref.getString("firebase_token", token);

                            //use the firebase token here
                            FCMMessageController fcmController = new FCMMessageController(ActivityBoxHome.this);
                            fcmController.notifyStudentAboutUpdate(studentFirebaseToken, mPickedTestSession.getUuid());
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * Picks the body once, before the loop. An empty track list gets the placeholder from
         * generateEmptyTrackBody; otherwise generateBody serializes the tracks. The same
         * RequestBody is re-sent on each retry. A 422 ends the loop without storing any id.
         */
        private void createBoxScenario1(String accessToken) throws IOException {
            String responseString;

            OkHttpClient client = new OkHttpClient();
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String url = mContext.getString(R.string.com_api_domain);

            String stringBody;
            if(mNewScenarioBox1.getTracks().size()==0){
                stringBody = generateEmptyTrackBody(mNewScenarioBox1);
            }else {
                stringBody = generateBody(mNewScenarioBox1);
            }
            RequestBody body = RequestBody.create(JSON, stringBody);

            int box1Attempts = 0;
            // Tests the field directly, so the loop runs while codeBox1 holds neither 201 nor 422,
            // including its starting value of 0.
            while (codeBox1 != 201  && codeBox1 != 422 ) {
                ServerController.countAttempt(box1Attempts++);

                Request request = new Request.Builder()
                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios/")
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + accessToken)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                responseString = response.body().string();
                // The body is read before the status so its text is at hand for parsing the id on
                // a 201.
                codeBox1 = response.code();
                if(codeBox1 == 429){
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (codeBox1 == 201) {
                    //update box object
                    JsonParser parse = new JsonParser();
                    JsonObject jsonPlaces = parse.parse(responseString)
                            .getAsJsonObject();
                    // The 201 response is read as a JSON object with an id field. That id is
                    // stored on slot 1's scenario, which also goes into the saved state and the Up
                    // intent.
                    String id = jsonPlaces.get("id").getAsString();
                    (mNewScenarioBox1).setBoxScenarioID(id);
                }
            }
            Log.e("", "boxscenario 1:" + codeBox1);
        }

        /**
         * Same steps as createBoxScenario1, using slot 2's scenario and codeBox2.
         */
        private void createBoxScenario2(String accessToken) throws IOException {
            String responseString;

            OkHttpClient client = new OkHttpClient();
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String url = mContext.getString(R.string.com_api_domain);

            String stringBody;
            if(mNewScenarioBox2.getTracks().size()==0){
                stringBody = generateEmptyTrackBody(mNewScenarioBox2);
            }else {
                stringBody = generateBody(mNewScenarioBox2);
            }
            RequestBody body = RequestBody.create(JSON, stringBody);

            int box2Attempts = 0;
            while (codeBox2 != 201  && codeBox2 != 422 ) {
                ServerController.countAttempt(box2Attempts++);

                Request request = new Request.Builder()
                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios/")
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + accessToken)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                responseString = response.body().string();
                codeBox2 = response.code();

                if(codeBox2 == 429){
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (codeBox2 == 201) {
                    //update box object
                    JsonParser parse = new JsonParser();
                    JsonObject jsonPlaces = parse.parse(responseString)
                            .getAsJsonObject();
                    String id = jsonPlaces.get("id").getAsString();
                    (mNewScenarioBox2).setBoxScenarioID(id);
                }
            }
            Log.e("", "boxscenario 2:" + codeBox2);
        }

        /**
         * Same steps as createBoxScenario1, using slot 3's scenario and codeBox3.
         */
        private void createBoxScenario3(String accessToken) throws IOException {
            String responseString;

            OkHttpClient client = new OkHttpClient();
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String url = mContext.getString(R.string.com_api_domain);

            String stringBody;
            if(mNewScenarioBox3.getTracks().size()==0){
                stringBody = generateEmptyTrackBody(mNewScenarioBox3);
            }else {
                stringBody = generateBody(mNewScenarioBox3);
            }
            RequestBody body = RequestBody.create(JSON, stringBody);

            int box3Attempts = 0;
            while (codeBox3 != 201 && codeBox3 != 422 ) {
                ServerController.countAttempt(box3Attempts++);
                Request request = new Request.Builder()
                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios/")
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + accessToken)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                responseString = response.body().string();
                codeBox3 = response.code();

                if(codeBox3 == 429){
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (codeBox3 == 201) {
                    //update box object
                    JsonParser parse = new JsonParser();
                    JsonObject jsonPlaces = parse.parse(responseString)
                            .getAsJsonObject();
                    String id = jsonPlaces.get("id").getAsString();
                    (mNewScenarioBox3).setBoxScenarioID(id);
                }
            }
            Log.e("", "boxscenario 3:" + codeBox3);
        }

        /**
         * Builds the body for a slot with real tracks. As with the placeholder, tracks is sent as
         * a string, here Gson's JSON for the scenario's whole track list. No ended_at is set.
         */
        private String generateBody(BoxScenario mbox) {
            Gson gson = new Gson();
            JsonObject jObject = new JsonObject();
            jObject.addProperty("box_id",  mbox.getBoxID());
            jObject.addProperty("cable_id",  mbox.getCableID());
            jObject.addProperty("instructor_notes", "");
            jObject.addProperty("student_notes", "");
            jObject.addProperty("tracks", gson.toJson(mbox.getTracks()));

            return jObject.toString();
        }

        /**
         * Builds the same placeholder body as FinishTestSession's version, without ended_at.
         * Example: for slot 1 with a box id equal to mPickedBox1's uuid, tracks is the string
         * [{"index":1,"action":0}]. If two picked boxes shared that uuid, two entries would be
         * added.
         */
        private String generateEmptyTrackBody(BoxScenario mbox) {
            JsonObject jObject = new JsonObject();
            jObject.addProperty("box_id",  mbox.getBoxID());
            jObject.addProperty("cable_id",  mbox.getCableID());
            jObject.addProperty("instructor_notes","");
            jObject.addProperty("student_notes","");
            JsonArray jsonTracks = new JsonArray();

            if (mNewScenarioBox1.getBoxID() != null && mbox.getBoxID().equals(mPickedBox1.getUuid())) {
                JsonObject jTrack = new JsonObject();
                jTrack.addProperty("index", 1);
                jTrack.addProperty("action", 0);
                jsonTracks.add(jTrack);
            }
            if (mNewScenarioBox2.getBoxID() != null && mbox.getBoxID().equals(mPickedBox2.getUuid())) {
                JsonObject jTrack = new JsonObject();
                jTrack.addProperty("index", 1);
                jTrack.addProperty("action", 0);
                jsonTracks.add(jTrack);
            }
            if (mNewScenarioBox3.getBoxID() != null && mbox.getBoxID().equals(mPickedBox3.getUuid())) {
                JsonObject jTrack = new JsonObject();
                jTrack.addProperty("index", 1);
                jTrack.addProperty("action", 0);
                jsonTracks.add(jTrack);
            }

            jObject.addProperty("tracks",jsonTracks.toString());
            return jObject.toString();
        }

        /**
         *
         * @param json the element to read
         * @return The String or "" if it is null, empty or "null"
         */
        private String getNullAsEmptyString(JsonElement json){
            String result;

            // Same behaviour as the FinishTestSession copy: a missing key, a JSON null and the
            // text "null" all give "".
            if (json == null){
                result = "";
            } else {

                if(json.isJsonNull()){
                    result = "";
                } else if(json.getAsString().equals("null")) {
                    result = "";
                } else {
                    result = json.getAsString();
                }
            }

            return result;
        }
    }
}
