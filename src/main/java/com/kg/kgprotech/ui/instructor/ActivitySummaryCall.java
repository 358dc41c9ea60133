/*
 * Shows an instructor up to three box scenarios of a test session, each as a collapsible list of
 * tracks, and ends the session on request. fillTracks reads the session and three BoxScenario
 * extras from the launching intent. The setExpandableBox methods then bind each track list to its
 * RecyclerView, so they must run after it. The clickTitleBox handlers open or shut a box and
 * rotate its arrow. Ending the session, from the button or the Up dialog, looks up the student's
 * Firebase token, sends a finish message and starts FinishTestSession, which records the end time
 * on the server in the background.
 */
package com.kg.kgprotech.ui.instructor;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.SummaryCallActivityDropListAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.firebase.FCMMessageController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.BasicTrack;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.TestSession;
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

public class ActivitySummaryCall extends AppCompatActivity {

    private boolean inSession = true;

    private RecyclerView mRecyclerViewBox1;
    private SummaryCallActivityDropListAdapter mAdapterBox1;
    private ArrayList<BasicTrack> mArrayBox1;

    private RecyclerView mRecyclerViewBox2;
    private SummaryCallActivityDropListAdapter mAdapterBox2;
    private ArrayList<BasicTrack> mArrayBox2;

    private RecyclerView mRecyclerViewBox3;
    private SummaryCallActivityDropListAdapter mAdapterBox3;
    private ArrayList<BasicTrack> mArrayBox3;

    private ImageView iconArrowBox1;
    private ImageView iconArrowBox2;
    private ImageView iconArrowBox3;

    private ExpandableLayout expandableBox1;
    private ExpandableLayout expandableBox2;
    private ExpandableLayout expandableBox3;

    private BoxScenario mNewScenarioBox1;
    private BoxScenario mNewScenarioBox2;
    private BoxScenario mNewScenarioBox3;

    private TestSession mPickedTestSession;

    private TextView txtLabelBox1;
    private TextView txtLabelBox2;
    private TextView txtLabelBox3;

    private LinearLayout box_1;
    private LinearLayout box_2;
    private LinearLayout box_3;

    public static final String FCM_MESSAGE_URL = "https://fcm.googleapis.com/fcm/send";

    OkHttpClient mClient = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_summary_call);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBarAtBoxHome);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.boxes_summary);

        // Sets the default Calligraphy font for the app; attachBaseContext wraps the context so
        // inflated views pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // fillTracks must come first, because each setExpandableBox builds its adapter from
        // mArrayBoxN, which fillTracks replaces with the scenario's track list; in the other order
        // the adapters would receive null.
        fillTracks();
        setExpandableBox1();
        setExpandableBox2();
        setExpandableBox3();
        bottomNavigationViewEvents();
    }

    private void setExpandableBox1(){

        expandableBox1 = (ExpandableLayout) findViewById(R.id.dropListeBox1AtBoxHome);
        // Starts collapsed, so the first clickTitleBox1 expands it and turns the arrow from 270 to
        // 90 degrees.
        expandableBox1.collapse();

        // Built after fillTracks, so it receives the scenario's tracks rather than the empty
        // default list.
        mAdapterBox1 = new SummaryCallActivityDropListAdapter(this, mArrayBox1);
        mRecyclerViewBox1 = (RecyclerView) findViewById(R.id.expandableBox1);
        mRecyclerViewBox1.setHasFixedSize(false);
        mRecyclerViewBox1.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewBox1.setAdapter(mAdapterBox1);

        // Image Arrow
        iconArrowBox1 = (ImageView) findViewById(R.id.iconArrowBox1);
    }

    private void setExpandableBox2(){

        expandableBox2 = (ExpandableLayout) findViewById(R.id.dropListeBox2AtBoxHome);
        // Same setup as box 1, for the second scenario.
        expandableBox2.collapse();

        mAdapterBox2 = new SummaryCallActivityDropListAdapter(this, mArrayBox2);
        mRecyclerViewBox2 = (RecyclerView) findViewById(R.id.expandableBox2);
        mRecyclerViewBox2.setHasFixedSize(false);
        mRecyclerViewBox2.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewBox2.setAdapter(mAdapterBox2);

        // Image Arrow
        iconArrowBox2 = (ImageView) findViewById(R.id.iconArrowBox2);
    }

    private void setExpandableBox3(){

        expandableBox3 = (ExpandableLayout) findViewById(R.id.dropListeBox3AtBoxHome);
        // Same setup as box 1, for the third scenario.
        expandableBox3.collapse();

        mAdapterBox3 = new SummaryCallActivityDropListAdapter(this, mArrayBox3);
        mRecyclerViewBox3 = (RecyclerView) findViewById(R.id.expandableBox3);
        mRecyclerViewBox3.setHasFixedSize(false);
        mRecyclerViewBox3.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewBox3.setAdapter(mAdapterBox3);

        // Image Arrow
        iconArrowBox3 = (ImageView) findViewById(R.id.iconArrowBox3);
    }

    /**
     * Method fillTracks
     * Builds the array of tracks from the box scenarios passed in the intent extras
     */

    private void fillTracks(){

        // Start as empty lists so the click handlers can call size() even when no extras arrive or
        // a box has no ID.
        mArrayBox1 = new ArrayList<>();
        mArrayBox2 = new ArrayList<>();
        mArrayBox3 = new ArrayList<>();

        box_1 = (LinearLayout) findViewById(R.id.box_1);
        box_2 = (LinearLayout) findViewById(R.id.box_2);
        box_3 = (LinearLayout) findViewById(R.id.box_3);

        txtLabelBox1 = (TextView) findViewById(R.id.txtLabelBox1);
        txtLabelBox2 = (TextView) findViewById(R.id.txtLabelBox2);
        txtLabelBox3 = (TextView) findViewById(R.id.txtLabelBox3);

        // Without extras every box stays visible with an empty list and its layout label. When
        // extras are present, all three scenarios must be in them, since each one is dereferenced
        // without a null check.
        Bundle bundle = getIntent().getExtras();

        if(bundle != null){

            Log.e("ecgfs", "BoxScenario passed as parameter");

            mPickedTestSession = (TestSession) getIntent().getExtras().getSerializable("mPickedTestSession");

            mNewScenarioBox1 = (BoxScenario) getIntent().getExtras().getSerializable("mNewScenarioBox1");
            mNewScenarioBox2 = (BoxScenario) getIntent().getExtras().getSerializable("mNewScenarioBox2");
            mNewScenarioBox3 = (BoxScenario) getIntent().getExtras().getSerializable("mNewScenarioBox3");

            // A scenario with a null box ID marks an unused slot: its box is hidden and its list
            // stays empty.
            if(mNewScenarioBox1.getBoxID() != null) {
                mArrayBox1 = mNewScenarioBox1.getTracks();
                txtLabelBox1.setText(mNewScenarioBox1.getBoxLabel());
            }else{
                box_1.setVisibility(View.GONE);
            }

            if(mNewScenarioBox2.getBoxID() != null){
                mArrayBox2 = mNewScenarioBox2.getTracks();
                txtLabelBox2.setText(mNewScenarioBox2.getBoxLabel());
            }else{
                box_2.setVisibility(View.GONE);
            }

            if(mNewScenarioBox3.getBoxID() != null){
                mArrayBox3 = mNewScenarioBox3.getTracks();
                txtLabelBox3.setText(mNewScenarioBox3.getBoxLabel());
            }else{
                box_3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Public with one View parameter, the signature Android requires of a handler named in a
     * layout's android:onClick attribute.
     */
    public void clickTitleBox1(View v){

        // An empty box never expands; a toast is shown instead, so the arrow angle and the layout
        // state stay in step.
        if(mArrayBox1.size() > 0) {

            // The state is read before toggle() changes it: going from collapsed to expanded turns
            // the arrow from 270 to 90 degrees, and going back turns it from 90 to 270.
            if (!expandableBox1.isExpanded())
                createRotateAnimator(iconArrowBox1, 270f, 90f).start();
            else
                createRotateAnimator(iconArrowBox1, 90f, 270f).start();

            expandableBox1.toggle();
        }
        else
            Toast.makeText(ActivitySummaryCall.this, getString(R.string.no_track), Toast.LENGTH_SHORT).show();
    }

    public void clickTitleBox2(View v){

        // Same logic as clickTitleBox1, applied to box 2.
        if(mArrayBox2.size() > 0) {

            if (!expandableBox2.isExpanded())
                createRotateAnimator(iconArrowBox2, 270f, 90f).start();
            else
                createRotateAnimator(iconArrowBox2, 90f, 270f).start();

            expandableBox2.toggle();
        }
        else
            Toast.makeText(ActivitySummaryCall.this, getString(R.string.no_track), Toast.LENGTH_SHORT).show();
    }

    public void clickTitleBox3(View v){

        // Same logic as clickTitleBox1, applied to box 3.
        if(mArrayBox3.size() > 0) {

            if (!expandableBox3.isExpanded())
                createRotateAnimator(iconArrowBox3, 270f, 90f).start();
            else
                createRotateAnimator(iconArrowBox3, 90f, 270f).start();

            expandableBox3.toggle();
        }
        else
            Toast.makeText(ActivitySummaryCall.this, getString(R.string.no_track), Toast.LENGTH_SHORT).show();
    }

    /**
     * Button handler; it ends the session directly, without the confirmation dialog that the Up
     * button shows.
     */
    public void endSession(View v){

        proceedToEndSession();
    }

    private void proceedToEndSession(){

        // Seconds since the Unix epoch as a decimal string; for example, 98765 ms becomes "98".
        // This one value is sent for the session and for every scenario.
        long currentTime   = System.currentTimeMillis() / 1000;
        String timestamp = String.valueOf(currentTime);

        DataBaseController db = new DataBaseController(ActivitySummaryCall.this);

        // Looks up the student of the picked session. With no row, nothing happens: no message is
        // shown and the activity stays open.
        Cursor c = db.readAccount(mPickedTestSession.getStudentId());

        if(c != null && c.getCount() > 0) {

            c.moveToFirst();

            String firebaseToken = c.getString(c.getColumnIndex(Account.FIREBASE_TOKEN));

            // An empty token means the student cannot be messaged, so the session is left open and
            // a toast says so.
            if (!firebaseToken.equals("")) {

                FCMMessageController fcmController = new FCMMessageController(ActivitySummaryCall.this);
                // The student is told first, then the server update starts, then the activity
                // closes. The AsyncTask keeps running on its background thread after finish().
                fcmController.instructorFinishTheCall(firebaseToken, mPickedTestSession.getUuid());

                FinishTestSession task = new FinishTestSession(ActivitySummaryCall.this, timestamp);
                task.execute();

                finish();
            } else {
                Toast.makeText(ActivitySummaryCall.this, R.string.failed_to_notify_student, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.want_end_test_session);

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // finish() runs even when proceedToEndSession could not notify the
                        // student, so after Yes the Up path always leaves this screen, unlike the
                        // end-session button.
                        proceedToEndSession();
                        finish();
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                break;
        }

        // Home also goes on to the default handling once the dialog is shown.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner, non-static class, so doInBackground reads the outer mPickedTestSession and calls the
     * activity's getString.
     */
    class FinishTestSession extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        private String timestamp;

        public FinishTestSession(Context c, String t) {

            this.mContext = c;
            // The timestamp is fixed when the session is ended, not when each request goes out, so
            // every retry sends the same value.
            this.timestamp = t;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // The access token is read once; every retry and every scenario request reuse it.
            Auth0Controller mAuth0Controller = new Auth0Controller(mContext);
            String access_token = mAuth0Controller.getAccessToken();
            int response_code_step_1 = 0;
            int response_code_step_2 = 0;

            OkHttpClient client = new OkHttpClient();
            try {

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                String url = getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid();

                // Repeats the PATCH until the server answers exactly 200, at most MAX_ATTEMPTS
                // times. Any other status, including other 2xx codes, sends it again.
                int sessionAttempts = 0;
                while(response_code_step_1 != 200){
                    ServerController.countAttempt(sessionAttempts++);

                    JsonObject jObject = new JsonObject();
                    jObject.addProperty("ended_at", timestamp);

                    RequestBody body = RequestBody.create(JSON, jObject.toString());
                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + access_token)
                            .patch(body)
                            .build();

                    // An IOException here or in any later step jumps to the catch and abandons all
                    // remaining steps without a retry.
                    Response response = client.newCall(request).execute();
                    // The body is read fully even though it is unused; reading it also consumes
                    // and releases the response.
                    String responseString = response.body().string();

                    response_code_step_1 = response.code();

                }

                // Step 2 is reached only after the session PATCH got 200.
                url = getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios";

                // The scenario list is fetched again until it comes back with 200, at most
                // MAX_ATTEMPTS times. The per-scenario updates run only inside that successful
                // pass, so they are sent once per scenario.
                int listAttempts = 0;
                while(response_code_step_2 != 200){
                    ServerController.countAttempt(listAttempts++);

                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + access_token)
                            .build();

                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();

                    response_code_step_2 = response.code();

                    if(response_code_step_2 == 200){

                        // One body is built and reused for every scenario PATCH, so each one
                        // carries the same ended_at value.
                        JsonObject jObject = new JsonObject();
                        jObject.addProperty("ended_at", timestamp);

                        RequestBody body = RequestBody.create(JSON, jObject.toString());

                        JsonParser parse =  new JsonParser();
                        // The response must be a JSON array of objects that each have an id. A
                        // different shape throws a runtime exception, which the IOException catch
                        // below does not handle.
                        JsonArray jsonArray = parse.parse(responseString).getAsJsonArray();

                        for (int i =0; i < jsonArray.size(); i++) {

                            int response_code_step_3 = 0;

                            // Each scenario update is repeated until the server answers 200 or 201.
                            int scenarioAttempts = 0;
                            while(response_code_step_3 != 200 && response_code_step_3 != 201) {
                                ServerController.countAttempt(scenarioAttempts++);

                                // For a session uuid U and a scenario id 7, the URL is the API
                                // domain followed by /api/v1/test-sessions/U/box-scenarios/7.
                                request = new Request.Builder()
                                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios/" + jsonArray.get(i).getAsJsonObject().get("id").getAsString())
                                        .header("Content-Type", "application/json")
                                        .header("Authentication", "Bearer " + access_token)
                                        .patch(body)
                                        .build();

                                response = client.newCall(request).execute();
                                responseString = response.body().string();

                                response_code_step_3 = response.code();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Failures are only printed; nothing here reports them to the user.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void integer) {
            // No result is handled; the task reports nothing back to the UI.
            super.onPostExecute(integer);

        }
    }

    public ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        // Animates the view's rotation property between the two angles over 300 ms; the caller
        // must call start().
        final ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(300);
        animator.setInterpolator(Utils.createInterpolator(8));
        return animator;
    }

    private void bottomNavigationViewEvents(){

        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens home with CLEAR_TOP, which closes any activities above an existing home
                // instance in the task; this screen is not finished explicitly.
                Intent it = new Intent(ActivitySummaryCall.this, ActivityHome.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar navigation also calls finish(), so this summary does not remain in the
                // back stack behind it.
                Intent it = new Intent(ActivitySummaryCall.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shows a toast; no call is started.
                Toast.makeText(ActivitySummaryCall.this, "Open Skype", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
