/*
 * Lets the user fill up to three slots, each pairing a box with a connector, for the test session
 * passed in by the previous screen, and then forwards everything to ActivitySetupTracks. Slot
 * state lives in three parallel sets of fields (box, connector, scenario) that are saved and
 * restored across recreation, filled from intent extras on first launch, and changed by the picker
 * results in onActivityResult. Clearing a slot whose scenario already has a server ID first sends
 * a PATCH with an end time on a background task, and only moves later slots up after a 200 or 201
 * reply. Leaving through Back or Up asks for confirmation, wipes the "sessionInProgress"
 * preferences and starts FinishTestSession, which ends the session and every scenario listed under
 * it on the server. The bottom bar opens the home or calendar screen, or hands off to an external
 * app found by package name.
 */
package com.kg.kgprotech.ui.instructor;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.Connector;
import com.kg.kgprotech.pojo.TestSession;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Slot N is made of mPickedBoxN, mPickedConnectorBoxN and mNewScenarioBoxN. An empty box or
 * connector is marked by getUuid() returning null, not by a null field, which is why onCreate
 * fills every field with an empty object before anything calls getUuid().
 */
public class ActivitySetupConfirmation extends AppCompatActivity
{
    /**
     * Comes from the launching intent under TestSession.EXTRA or from saved state. Its VIN fills
     * the car registration field, its UUID builds every URL in FinishTestSession, and it is
     * forwarded to ActivitySetupTracks under the key "mPickedTestSession".
     */
    private TestSession mPickedTestSession;

    /**
     * Only written by this class, from the session's VIN in getExtras. Its content is not read
     * back or forwarded anywhere.
     */
    EditText edtCarRegAtSetupConfirmation;
    /**
     * For each slot there is a box label, a connector label, and a close icon. Tapping a label
     * opens the matching picker, and tapping the icon clears the slot.
     */
    TextView txtBox1AtSetupConfirmation;
    TextView txtConnectorBox1AtSetupConfirmation;
    ImageView closeBox1AtSetupConfirmation;
    TextView txtBox2AtSetupConfirmation;
    TextView txtConnectorBox2AtSetupConfirmation;
    ImageView closeBox2AtSetupConfirmation;
    TextView txtBox3AtSetupConfirmation;
    TextView txtConnectorBox3AtSetupConfirmation;
    ImageView closeBox3AtSetupConfirmation;

    /**
     * Box per slot. Its label is shown only when getUuid() is non-null, and the UUID is compared
     * across slots to reject the same box twice.
     */
    private Box mPickedBox1;
    private Box mPickedBox2;
    private Box mPickedBox3;

    /**
     * Connector per slot, held to the same empty-means-null-UUID rule and the same no-duplicates
     * rule as the boxes.
     */
    private Connector mPickedConnectorBox1;
    private Connector mPickedConnectorBox2;
    private Connector mPickedConnectorBox3;

    /**
     * Scenario per slot. A non-null getBoxScenarioID() means the scenario exists on the server, so
     * clearing that slot has to end it remotely before the slot can shift.
     */
    private BoxScenario mNewScenarioBox1;
    private BoxScenario mNewScenarioBox2;
    private BoxScenario mNewScenarioBox3;

    /**
     * Set to true only when the launching intent carries previousStatus "true". confirmBoxesSetup
     * forwards it as the string "true" or "false".
     */
    private boolean previousState = false;

    /**
     * Request codes for the box picker, one per slot. onActivityResult uses them to know which
     * slot the returned box belongs to.
     */
    private static final int PICK_BOX_1_REQUEST = 101;
    private static final int PICK_BOX_2_REQUEST = 102;
    private static final int PICK_BOX_3_REQUEST = 103;

    /**
     * Connector picker request codes, kept apart from the box codes (201–203 against 101–103) so
     * the two dispatch chains in onActivityResult never match the same result.
     */
    private static final int PICK_CONNECTOR_1_REQUEST = 201;
    private static final int PICK_CONNECTOR_2_REQUEST = 202;
    private static final int PICK_CONNECTOR_3_REQUEST = 203;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets the layout. Every view looked up later, including the toolbar and bottom bar items,
        // must exist in it or findViewById returns null and the cast or listener call fails.
        setContentView(R.layout.activity_car_boxes_setup);

        Toolbar toolbar = (Toolbar)findViewById(R.id.actionBarAtCarBoxesSetup);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.setup_confirmation);
        // Keeps the soft keyboard closed on entry, even though the screen contains an EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Registers the default font path and attribute with the Calligraphy library.
        // attachBaseContext wraps this activity's context with CalligraphyContextWrapper so that
        // inflated text views use it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Must run before the restore branch and getExtras below, because both of them write
        // labels into these views.
        findViews();

        // Empty defaults, so every getUuid() check works on a first launch without extras. The
        // restore branch and getExtras replace them when data exists.
        mPickedConnectorBox1 = new Connector();
        mPickedConnectorBox2 = new Connector();
        mPickedConnectorBox3 = new Connector();

        mPickedBox1 = new Box();
        mPickedBox2 = new Box();
        mPickedBox3 = new Box();

        mNewScenarioBox1 = new BoxScenario();
        mNewScenarioBox2 = new BoxScenario();
        mNewScenarioBox3 = new BoxScenario();


        //Populate Controls with data from previousInstances
        if(savedInstanceState != null)
        {
            // The keys here must match the ones written in onSaveInstanceState one for one. A
            // mismatch would give back null and break the getUuid() calls that follow.
            mPickedTestSession = (TestSession) savedInstanceState.getSerializable("mPickedTestSession");

            mPickedConnectorBox1 = (Connector) savedInstanceState.getSerializable("mPickedConnectorBox1");
            mPickedConnectorBox2 = (Connector) savedInstanceState.getSerializable("mPickedConnectorBox2");
            mPickedConnectorBox3 = (Connector) savedInstanceState.getSerializable("mPickedConnectorBox3");

            mPickedBox1 = (Box) savedInstanceState.getSerializable("mPickedBox1");
            mPickedBox2 = (Box) savedInstanceState.getSerializable("mPickedBox2");
            mPickedBox3 = (Box) savedInstanceState.getSerializable("mPickedBox3");

            mNewScenarioBox1 = (BoxScenario) savedInstanceState.getSerializable("mNewScenarioBox1");
            mNewScenarioBox2 = (BoxScenario) savedInstanceState.getSerializable("mNewScenarioBox2");
            mNewScenarioBox3 = (BoxScenario) savedInstanceState.getSerializable("mNewScenarioBox3");

            // Only slots whose box has a UUID get labels. Empty slots keep whatever text the
            // layout set. The connector label is taken from the same slot without checking its own
            // UUID.
            if(mPickedBox1.getUuid() != null)
            {
                txtBox1AtSetupConfirmation.setText(mPickedBox1.getLabel());
                txtConnectorBox1AtSetupConfirmation.setText(mPickedConnectorBox1.getLabel());
            }

            if(mPickedBox2.getUuid() != null)
            {
                txtBox2AtSetupConfirmation.setText(mPickedBox2.getLabel());
                txtConnectorBox2AtSetupConfirmation.setText(mPickedConnectorBox2.getLabel());
            }

            if(mPickedBox3.getUuid() != null)
            {
                txtBox3AtSetupConfirmation.setText(mPickedBox3.getLabel());
                txtConnectorBox3AtSetupConfirmation.setText(mPickedConnectorBox3.getLabel());
            }
        }
        //Called from previous activity
        else
        {
            //Get passed parameters
            getExtras();
        }

        // Listeners are attached after the state is settled, so every click handler reads the
        // restored or passed-in slots rather than the empty defaults.
        resolveBox1();
        resolveBox2();
        resolveBox3();
        bottomNavigationViewEvents();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves all ten state objects under keys that mirror the field names. onCreate reads them
        // back with the same strings.
        savedInstanceState.putSerializable("mPickedTestSession", mPickedTestSession);
        savedInstanceState.putSerializable("mPickedConnectorBox1", mPickedConnectorBox1);
        savedInstanceState.putSerializable("mPickedConnectorBox2", mPickedConnectorBox2);
        savedInstanceState.putSerializable("mPickedConnectorBox3", mPickedConnectorBox3);
        savedInstanceState.putSerializable("mPickedBox1", mPickedBox1);
        savedInstanceState.putSerializable("mPickedBox2", mPickedBox2);
        savedInstanceState.putSerializable("mPickedBox3", mPickedBox3);
        savedInstanceState.putSerializable("mNewScenarioBox1", mNewScenarioBox1);
        savedInstanceState.putSerializable("mNewScenarioBox2", mNewScenarioBox2);
        savedInstanceState.putSerializable("mNewScenarioBox3", mNewScenarioBox3);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Looks up and caches the views for the three slots. resolveBox2 and resolveBox3 look some of
     * them up again and get the same views back.
     */
    private void findViews()
    {
        edtCarRegAtSetupConfirmation = (EditText)findViewById(R.id.edtCarRegAtSetupConfirmation);

        txtBox1AtSetupConfirmation = (TextView)findViewById(R.id.txtBox1AtSetupConfirmation);
        txtConnectorBox1AtSetupConfirmation = (TextView)findViewById(R.id.txtConnectorBox1AtSetupConfirmation);
        closeBox1AtSetupConfirmation = (ImageView)findViewById(R.id.closeBox1AtSetupConfirmation);

        txtBox2AtSetupConfirmation = (TextView)findViewById(R.id.txtBox2AtSetupConfirmation);
        txtConnectorBox2AtSetupConfirmation = (TextView)findViewById(R.id.txtConnectorBox2AtSetupConfirmation);
        closeBox2AtSetupConfirmation = (ImageView)findViewById(R.id.closeBox2AtSetupConfirmation);

        txtBox3AtSetupConfirmation = (TextView)findViewById(R.id.txtBox3AtSetupConfirmation);
        txtConnectorBox3AtSetupConfirmation = (TextView)findViewById(R.id.txtConnectorBox3AtSetupConfirmation);
        closeBox3AtSetupConfirmation = (ImageView)findViewById(R.id.closeBox3AtSetupConfirmation);
    }

    private void getExtras()
    {
        // Without extras nothing is filled in, and mPickedTestSession stays null.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null)
        {
            Log.e("ecgfs", "TestSession passed as parameter");
            // The session arrives under TestSession.EXTRA. confirmBoxesSetup sends it on under a
            // different key, "mPickedTestSession".
            mPickedTestSession = (TestSession)getIntent().getExtras().getSerializable(TestSession.EXTRA);
            edtCarRegAtSetupConfirmation.setText(mPickedTestSession.getVin());

            // A previousStatus of "true" means the caller is handing back slots it set up before,
            // so the three full sets of slot objects are read from the same extras bundle.
            if(getIntent().getExtras().getString("previousStatus").equals("true"))
            {
                previousState = true;

                // These keys are the same strings confirmBoxesSetup writes, so the data can make a
                // round trip to the next screen and back.
                mPickedBox1 = (Box)getIntent().getExtras().getSerializable("mPickedBox1");
                mPickedBox2 = (Box)getIntent().getExtras().getSerializable("mPickedBox2");
                mPickedBox3 = (Box)getIntent().getExtras().getSerializable("mPickedBox3");

                mPickedConnectorBox1 = (Connector)getIntent().getExtras().getSerializable("mPickedConnectorBox1");
                mPickedConnectorBox2 = (Connector)getIntent().getExtras().getSerializable("mPickedConnectorBox2");
                mPickedConnectorBox3 = (Connector)getIntent().getExtras().getSerializable("mPickedConnectorBox3");

                mNewScenarioBox1 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox1");
                mNewScenarioBox2 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox2");
                mNewScenarioBox3 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox3");

                // Same labelling rule as the restore branch in onCreate: a slot is shown only when
                // its box has a UUID.
                if(mPickedBox1.getUuid() != null)
                {
                    txtBox1AtSetupConfirmation.setText(mPickedBox1.getLabel());
                    txtConnectorBox1AtSetupConfirmation.setText(mPickedConnectorBox1.getLabel());
                }

                if(mPickedBox2.getUuid() != null)
                {
                    txtBox2AtSetupConfirmation.setText(mPickedBox2.getLabel());
                    txtConnectorBox2AtSetupConfirmation.setText(mPickedConnectorBox2.getLabel());
                }

                if(mPickedBox3.getUuid() != null)
                {
                    txtBox3AtSetupConfirmation.setText(mPickedBox3.getLabel());
                    txtConnectorBox3AtSetupConfirmation.setText(mPickedConnectorBox3.getLabel());
                }
            }
        }
    }

    /**
     * Wires slot 1's box label, connector label and close icon. resolveBox2 and resolveBox3 do the
     * same for their slots, with their own request codes.
     */
    private void resolveBox1()
    {
        txtBox1AtSetupConfirmation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(ActivitySetupConfirmation.this, ActivitySelectBox.class);

                // All three current box UUIDs go to the picker, whichever slot is being edited. An
                // empty slot is sent as the literal string "null", not as a missing extra, so the
                // picker always finds all three keys.
                if(mPickedBox1.getUuid()!= null)
                    it.putExtra("box1", mPickedBox1.getUuid());
                else
                    it.putExtra("box1", "null");

                if(mPickedBox2.getUuid()!= null)
                    it.putExtra("box2", mPickedBox2.getUuid());
                else
                    it.putExtra("box2", "null");

                if(mPickedBox3.getUuid()!= null)
                    it.putExtra("box3", mPickedBox3.getUuid());
                else
                    it.putExtra("box3", "null");

                // The result comes back through onActivityResult with PICK_BOX_1_REQUEST, which
                // stores it in slot 1 unless another slot already holds that UUID.
                startActivityForResult(it, PICK_BOX_1_REQUEST);
            }
        });

        txtConnectorBox1AtSetupConfirmation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The connector picker gets the same three-key layout as the box picker:
                // "connector1" to "connector3", with "null" for an empty slot.
                Intent it = new Intent(ActivitySetupConfirmation.this, ActivitySelectConnector.class);

                if(mPickedConnectorBox1.getUuid()!= null)
                    it.putExtra("connector1", mPickedConnectorBox1.getUuid());
                else
                    it.putExtra("connector1", "null");

                if(mPickedConnectorBox2.getUuid()!= null)
                    it.putExtra("connector2", mPickedConnectorBox2.getUuid());
                else
                    it.putExtra("connector2", "null");

                if(mPickedConnectorBox3.getUuid()!= null)
                    it.putExtra("connector3", mPickedConnectorBox3.getUuid());
                else
                    it.putExtra("connector3", "null");

                startActivityForResult(it, PICK_CONNECTOR_1_REQUEST);
            }
        });

        // Slot 1 leaves the label reset to the shift, because shiftBox1 rewrites every label. The
        // close handlers for slots 2 and 3 reset their own labels first.
        closeBox1AtSetupConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBox1();
            }
        });
    }

    private void resolveBox2() {
        txtBox2AtSetupConfirmation = (TextView) findViewById(R.id.txtBox2AtSetupConfirmation);
        txtBox2AtSetupConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(ActivitySetupConfirmation.this, ActivitySelectBox.class);

                if(mPickedBox1.getUuid()!= null)
                    it.putExtra("box1", mPickedBox1.getUuid());
                else
                    it.putExtra("box1", "null");

                if(mPickedBox2.getUuid()!= null)
                    it.putExtra("box2", mPickedBox2.getUuid());
                else
                    it.putExtra("box2", "null");

                if(mPickedBox3.getUuid()!= null)
                    it.putExtra("box3", mPickedBox3.getUuid());
                else
                    it.putExtra("box3", "null");

                startActivityForResult(it, PICK_BOX_2_REQUEST);
            }
        });

        txtConnectorBox2AtSetupConfirmation = (TextView)findViewById(R.id.txtConnectorBox2AtSetupConfirmation);
        txtConnectorBox2AtSetupConfirmation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(ActivitySetupConfirmation.this, ActivitySelectConnector.class);

                if(mPickedConnectorBox1.getUuid()!= null)
                    it.putExtra("connector1", mPickedConnectorBox1.getUuid());
                else
                    it.putExtra("connector1", "null");

                if(mPickedConnectorBox2.getUuid()!= null)
                    it.putExtra("connector2", mPickedConnectorBox2.getUuid());
                else
                    it.putExtra("connector2", "null");

                if(mPickedConnectorBox3.getUuid()!= null)
                    it.putExtra("connector3", mPickedConnectorBox3.getUuid());
                else
                    it.putExtra("connector3", "null");

                startActivityForResult(it, PICK_CONNECTOR_2_REQUEST);
            }
        });

        closeBox2AtSetupConfirmation = (ImageView)findViewById(R.id.closeBox2AtSetupConfirmation);
        closeBox2AtSetupConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both labels are reset before clearBox2 runs. They therefore read empty while
                // endBoxScenario2 is still waiting on the server, and they stay that way if the
                // request fails, even though the slot's fields keep their values.
                txtBox2AtSetupConfirmation.setText(getString(R.string.box_nos));
                txtConnectorBox2AtSetupConfirmation.setText(getString(R.string.connector_nos));
                clearBox2();
            }
        });
    }

    private void resolveBox3() {
        txtBox3AtSetupConfirmation = (TextView)findViewById(R.id.txtBox3AtSetupConfirmation);
        txtBox3AtSetupConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the slot 1 handler, except the request code routes the picked box into
                // slot 3.
                Intent it = new Intent(ActivitySetupConfirmation.this, ActivitySelectBox.class);

                if(mPickedBox1.getUuid()!= null)
                    it.putExtra("box1", mPickedBox1.getUuid());
                else
                    it.putExtra("box1", "null");

                if(mPickedBox2.getUuid()!= null)
                    it.putExtra("box2", mPickedBox2.getUuid());
                else
                    it.putExtra("box2", "null");

                if(mPickedBox3.getUuid()!= null)
                    it.putExtra("box3", mPickedBox3.getUuid());
                else
                    it.putExtra("box3", "null");

                startActivityForResult(it, PICK_BOX_3_REQUEST);
            }
        });
        txtConnectorBox3AtSetupConfirmation = (TextView)findViewById(R.id.txtConnectorBox3AtSetupConfirmation);

        txtConnectorBox3AtSetupConfirmation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(ActivitySetupConfirmation.this, ActivitySelectConnector.class);

                if(mPickedConnectorBox1.getUuid()!= null)
                    it.putExtra("connector1", mPickedConnectorBox1.getUuid());
                else
                    it.putExtra("connector1", "null");

                if(mPickedConnectorBox2.getUuid()!= null)
                    it.putExtra("connector2", mPickedConnectorBox2.getUuid());
                else
                    it.putExtra("connector2", "null");

                if(mPickedConnectorBox3.getUuid()!= null)
                    it.putExtra("connector3", mPickedConnectorBox3.getUuid());
                else
                    it.putExtra("connector3", "null");

                startActivityForResult(it, PICK_CONNECTOR_3_REQUEST);
            }
        });

        closeBox3AtSetupConfirmation = (ImageView)findViewById(R.id.closeBox3AtSetupConfirmation);
        closeBox3AtSetupConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same early label reset as slot 2, followed by the server-aware clear of slot 3.
                txtBox3AtSetupConfirmation.setText(getString(R.string.box_nos));
                txtConnectorBox3AtSetupConfirmation.setText(getString(R.string.connector_nos));
                clearBox3();
            }
        });
    }

    private void clearBox1()
    {
        // A scenario with a server ID has to be ended on the server first. The shift then runs
        // from that request's onPostExecute, and only when the server answered 200 or 201. A slot
        // without an ID is shifted at once.
        if(mNewScenarioBox1.getBoxScenarioID() != null) //Scenario exists
            endBoxScenario1();
        else
            shiftBox1();
    }

    /**
     * Same rule as clearBox1, applied to slot 2's scenario. Either path ends in shiftBox2.
     */
    private void clearBox2()
    {
        if(mNewScenarioBox2.getBoxScenarioID() != null) //Scenario exists
            endBoxScenario2();
        else
            shiftBox2();
    }

    /**
     * Slot 3 has nothing after it to move up, so either path ends in shiftBox3, which only empties
     * it.
     */
    private void clearBox3()
    {
        if(mNewScenarioBox3.getBoxScenarioID() != null) //Scenario exists
            endBoxScenario3();
        else
            shiftBox3();
    }

    /**
     * Ends slot 1's scenario on the server with a PATCH carrying the current time. The result
     * decides in onPostExecute whether slot 1 is removed or an error toast is shown.
     */
    private void endBoxScenario1()
    {
        new AsyncTask<String,String,String>()
        {
            @Override
            protected String doInBackground(String... strings)
            {
                // The token is fetched once on the background thread and reused for every retry in
                // the loop.
                Auth0Controller mAuth0Controller = new Auth0Controller(ActivitySetupConfirmation.this);
                String accessToken = mAuth0Controller.getAccessToken();

                OkHttpClient client = new OkHttpClient();
                String result = "";
                // Starting at 0 makes the while condition true, so at least one request is always
                // sent.
                int code = 0;

                try
                {
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    JSONObject data = new JSONObject();
                    // ended_at is whole seconds since the epoch, sent as a string. For example,
                    // 1234567 ms becomes "1234".
                    data.put("ended_at", String.valueOf(System.currentTimeMillis()/1000));
                    String stringBody = data.toString();

                    // One body instance is built before the loop and handed to every retry.
                    RequestBody body = RequestBody.create(JSON, stringBody);

                    // Sends the PATCH again until the server answers 200 or 201, at most
                    // MAX_ATTEMPTS times, reusing the same token and body each time. The loop also
                    // stops if execute throws. code then holds 0 or the last status, so
                    // onPostExecute shows the error instead of shifting.
                    int attempts = 0;
                    while(code!=200 && code!=201)
                    {
                        ServerController.countAttempt(attempts++);
                        // The path is built from the scenario's own test session ID and scenario
                        // ID, both read from mNewScenarioBox1 when each retry starts.
                        Request request = new Request.Builder()
                                .url(getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mNewScenarioBox1.getTestSessionID() + "/box-scenarios/" + mNewScenarioBox1.getBoxScenarioID())
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .patch(body)
                                .build();


                        // A blocking call, allowed here because doInBackground runs off the main
                        // thread. Any exception jumps to the catch block with code still at its
                        // last value.
                        Response response = client.newCall(request).execute();
                        code = response.code();
                    }

                    Log.d("ecgfs", "Sent notification: " + result);
                }
                catch (Exception ex)
                {
                    // The failure is only printed. The returned code, 0 or the last non-success
                    // status, tells onPostExecute not to shift.
                    ex.printStackTrace();
                }

                // The int status is turned into a string because the task's result type is String.
                // onPostExecute compares it to the text "200" and "201".
                return code +"";
            }

            @Override
            protected void onPostExecute(String code)
            {
                // Runs on the main thread, which is where shiftBox1 needs to be to update the
                // labels and show its toast.
                if(code.equals("200") || code.equals("201"))
                    shiftBox1();
                else
                    Toast.makeText(ActivitySetupConfirmation.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Same as endBoxScenario1 but for slot 2's scenario. On 200 or 201 shiftBox2 moves slot 3 up.
     */
    private void endBoxScenario2()
    {
        // Same request shape and retry loop as endBoxScenario1, but with slot 2's IDs in the URL.
        new AsyncTask<String,String,String>()
        {
            @Override
            protected String doInBackground(String... strings)
            {
                Auth0Controller mAuth0Controller = new Auth0Controller(ActivitySetupConfirmation.this);
                String accessToken = mAuth0Controller.getAccessToken();

                OkHttpClient client = new OkHttpClient();
                String result = "";
                // 0 makes sure the loop runs at least once, and it stays 0 if the first execute
                // throws. That leads to the error toast.
                int code = 0;

                try
                {
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    JSONObject data = new JSONObject();
                    data.put("ended_at", String.valueOf(System.currentTimeMillis()/1000));
                    String stringBody = data.toString();

                    RequestBody body = RequestBody.create(JSON, stringBody);

                    int attempts = 0;
                    while(code!=200 && code!=201)
                    {
                        ServerController.countAttempt(attempts++);
                        Request request = new Request.Builder()
                                .url(getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mNewScenarioBox2.getTestSessionID() + "/box-scenarios/" + mNewScenarioBox2.getBoxScenarioID())
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .patch(body)
                                .build();
                        Response response = client.newCall(request).execute();
                        code = response.code();
                    }

                    Log.d("ecgfs", "Sent notification: " + result);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                return code +"";
            }

            @Override
            protected void onPostExecute(String code)
            {
                // The slots move up only after the server confirms. On any other code the slot
                // keeps its box, connector and scenario.
                if(code.equals("200") || code.equals("201"))
                    shiftBox2();
                else
                    Toast.makeText(ActivitySetupConfirmation.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Same as endBoxScenario1 but for slot 3's scenario. On 200 or 201 shiftBox3 empties the last slot.
     */
    private void endBoxScenario3()
    {
        // Same as the other two end requests, with slot 3's scenario IDs.
        new AsyncTask<String,String,String>()
        {
            @Override
            protected String doInBackground(String... strings)
            {
                Auth0Controller mAuth0Controller = new Auth0Controller(ActivitySetupConfirmation.this);
                String accessToken = mAuth0Controller.getAccessToken();

                OkHttpClient client = new OkHttpClient();
                String result = "";
                int code = 0;

                try
                {
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    JSONObject data = new JSONObject();
                    data.put("ended_at", String.valueOf(System.currentTimeMillis()/1000));
                    String stringBody = data.toString();

                    RequestBody body = RequestBody.create(JSON, stringBody);

                    // The loop ends only on 200, 201 or an exception, just as in the slot 1 and
                    // slot 2 versions.
                    int attempts = 0;
                    while(code!=200 && code!=201)
                    {
                        ServerController.countAttempt(attempts++);
                        Request request = new Request.Builder()
                                .url(getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mNewScenarioBox3.getTestSessionID() + "/box-scenarios/" + mNewScenarioBox3.getBoxScenarioID())
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .patch(body)
                                .build();
                        Response response = client.newCall(request).execute();
                        code = response.code();
                    }

                    Log.d("ecgfs", "Sent notification: " + result);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                return code +"";
            }

            @Override
            protected void onPostExecute(String code)
            {
                // On success, slot 3 is emptied. Otherwise a toast asks the user to try again, and
                // the slot is left as it was.
                if(code.equals("200") || code.equals("201"))
                    shiftBox3();
                else
                    Toast.makeText(ActivitySetupConfirmation.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Removes slot 1 and moves the later slots up. Slot 2's box, connector and scenario go to
     * slot 1, slot 3's go to slot 2, and slot 3 ends empty. For example A/X, B/Y, C/Z becomes
     * B/Y, C/Z, empty, and A/X, empty, empty becomes all empty.
     */
    private void shiftBox1()
    {
        // Scenarios move up by reference rather than by clone, so slot 1 now holds the same
        // BoxScenario object that was in slot 2.
        mNewScenarioBox1 = mNewScenarioBox2;
        mNewScenarioBox2 = mNewScenarioBox3;
        mNewScenarioBox3 = new BoxScenario();
        // Slot 1 is blanked first. The checks below then refill it from slot 2 when slot 2 holds a
        // box or connector.
        mPickedBox1 = new Box();
        txtBox1AtSetupConfirmation.setText(getString(R.string.box_nos));

        mPickedConnectorBox1 = new Connector();
        txtConnectorBox1AtSetupConfirmation.setText(getString(R.string.connector_nos));

        if(mPickedBox2.getUuid()!= null)
        {
            // The box is cloned from slot 2, so slot 1 holds its own object before slot 2 is
            // overwritten from slot 3 below.
            mPickedBox1 = mPickedBox2.clone();
            txtBox1AtSetupConfirmation.setText(mPickedBox1.getLabel());
        }
        else
        {
            mPickedBox1 = new Box();
            txtBox1AtSetupConfirmation.setText(getString(R.string.box_nos));
        }

        // The connector is checked apart from the box, so a slot with only one of the two filled
        // moves up just that part.
        if(mPickedConnectorBox2.getUuid()!= null)
        {
            mPickedConnectorBox1 = mPickedConnectorBox2.clone();
            txtConnectorBox1AtSetupConfirmation.setText(mPickedConnectorBox1.getLabel());
        }
        else
        {
            mPickedConnectorBox1 = new Connector();
            txtConnectorBox1AtSetupConfirmation.setText(getString(R.string.connector_nos));
        }

        // Slot 3 moves into slot 2 only after slot 2 has been copied into slot 1. Doing it in the
        // other order would lose slot 2's data.
        if(mPickedBox3.getUuid()!= null)
        {
            mPickedBox2 = mPickedBox3.clone();
            txtBox2AtSetupConfirmation.setText(mPickedBox2.getLabel());
        }
        else
        {
            mPickedBox2 = new Box();
            txtBox2AtSetupConfirmation.setText(getString(R.string.box_nos));
        }

        if(mPickedConnectorBox3.getUuid()!= null)
        {
            mPickedConnectorBox2 = mPickedConnectorBox3.clone();
            txtConnectorBox2AtSetupConfirmation.setText(mPickedConnectorBox2.getLabel());
        }
        else
        {
            mPickedConnectorBox2 = new Connector();
            txtConnectorBox2AtSetupConfirmation.setText(getString(R.string.connector_nos));
        }

        // Slot 3 always ends up empty, because nothing comes after it.
        mPickedBox3 = new Box();
        mPickedConnectorBox3 = new Connector();

        txtBox3AtSetupConfirmation.setText(getString(R.string.box_nos));
        txtConnectorBox3AtSetupConfirmation.setText(getString(R.string.connector_nos));

        // The toast is shown on every path through this method, including when all three slots
        // were already empty.
        Toast.makeText(this, R.string.box_cleared, Toast.LENGTH_SHORT).show();
    }

    /**
     * Works the same way from slot 2. Slot 3's box, connector and scenario move to slot 2, slot 3
     * ends empty, and slot 1 is left as it is.
     */
    private void shiftBox2()
    {
        // Same reference move of the scenario as in shiftBox1, here from slot 3 into slot 2.
        mNewScenarioBox2 = mNewScenarioBox3;
        mNewScenarioBox3 = new BoxScenario();
        mPickedBox2 = new Box();
        mPickedConnectorBox2 = new Connector();

        txtBox2AtSetupConfirmation.setText(getString(R.string.box_nos));
        txtConnectorBox2AtSetupConfirmation.setText(getString(R.string.connector_nos));

        // Slot 2 is refilled from slot 3 when slot 3 has a box. Otherwise it stays empty and shows
        // the placeholder label.
        if(mPickedBox3.getUuid()!= null)
        {
            mPickedBox2 = mPickedBox3.clone();
            txtBox2AtSetupConfirmation.setText(mPickedBox2.getLabel());
        }
        else
        {
            mPickedBox2 = new Box();
            txtBox2AtSetupConfirmation.setText(getString(R.string.box_nos));
        }

        if(mPickedConnectorBox3.getUuid()!= null)
        {
            mPickedConnectorBox2 = mPickedConnectorBox3.clone();
            txtConnectorBox2AtSetupConfirmation.setText(mPickedConnectorBox2.getLabel());
        }
        else
        {
            mPickedConnectorBox2 = new Connector();
            txtConnectorBox2AtSetupConfirmation.setText(getString(R.string.connector_nos));
        }

        // With its contents moved to slot 2, slot 3 is reset to fresh empty objects.
        mPickedBox3 = new Box();
        mPickedConnectorBox3 = new Connector();

        txtBox3AtSetupConfirmation.setText(getString(R.string.box_nos));
        txtConnectorBox3AtSetupConfirmation.setText(getString(R.string.connector_nos));

        Toast.makeText(this, R.string.box_cleared, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empties slot 3 only: new scenario, box and connector, placeholder labels, and the cleared
     * toast.
     */
    private void shiftBox3() {
        mNewScenarioBox3 = new BoxScenario();
        mPickedBox3 = new Box();
        mPickedConnectorBox3 = new Connector();

        txtBox3AtSetupConfirmation.setText(getString(R.string.box_nos));
        txtConnectorBox3AtSetupConfirmation.setText(getString(R.string.connector_nos));

        Toast.makeText(this, R.string.box_cleared, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the slots before moving on. A slot passes when it is fully empty or has both a box
     * and a connector. At least one of the six picks has to be present.
     */
    public void confirmBoxesSetup(View v)
    {
        //Check if at least one box and at least one connector is selected
        if( (mPickedBox1.getUuid() == null) && (mPickedConnectorBox1.getUuid() == null) &&
                (mPickedBox2.getUuid() == null) && (mPickedConnectorBox2.getUuid() == null) &&
                (mPickedBox3.getUuid() == null) && (mPickedConnectorBox3.getUuid() == null))
            Toast.makeText(this, getString(R.string.at_least_one_bos_one_connector), Toast.LENGTH_SHORT).show();
        else //check if atatches of box has been chosen
        {
            // This is set when any slot has exactly one of box or connector. For example, box 1
            // picked with no connector 1 sets it, while box 1 and connector 1 with slots 2 and 3
            // empty does not.
            boolean notFullyConfigured = false;

            // This is an exclusive-or on the two UUIDs being null: true when one is null and the
            // other is not.
            if( (mPickedBox1.getUuid() == null && mPickedConnectorBox1.getUuid() != null) ||
                    (mPickedBox1.getUuid() != null && mPickedConnectorBox1.getUuid() == null))
                notFullyConfigured = true;

            if( (mPickedBox2.getUuid() == null && mPickedConnectorBox2.getUuid() != null) ||
                    (mPickedBox2.getUuid() != null && mPickedConnectorBox2.getUuid() == null))
                notFullyConfigured = true;

            if( (mPickedBox3.getUuid() == null && mPickedConnectorBox3.getUuid() != null) ||
                    (mPickedBox3.getUuid() != null && mPickedConnectorBox3.getUuid() == null))
                notFullyConfigured = true;


            // Because the first check passed and no slot is half-filled, at least one slot here
            // has both a box and a connector. It does not have to be slot 1.
            if(notFullyConfigured)
                Toast.makeText(this, R.string.missing_box_attributes, Toast.LENGTH_SHORT).show();
            else
            {
                Intent it = new Intent(ActivitySetupConfirmation.this, ActivitySetupTracks.class);

                // The flag travels as a string. getExtras compares the same key against "true"
                // when this screen is opened with data passed back.
                if(previousState)
                    it.putExtra("previousStatus", "true");
                else
                    it.putExtra("previousStatus", "false");

                // All ten objects go out under the same keys getExtras reads, so
                // ActivitySetupTracks can send them back unchanged.
                it.putExtra("mPickedTestSession", mPickedTestSession);

                it.putExtra("mPickedBox1", mPickedBox1);
                it.putExtra("mPickedBox2", mPickedBox2);
                it.putExtra("mPickedBox3", mPickedBox3);

                it.putExtra("mPickedConnectorBox1", mPickedConnectorBox1);
                it.putExtra("mPickedConnectorBox2", mPickedConnectorBox2);
                it.putExtra("mPickedConnectorBox3", mPickedConnectorBox3);

                it.putExtra("mNewScenarioBox1", mNewScenarioBox1);
                it.putExtra("mNewScenarioBox2", mNewScenarioBox2);
                it.putExtra("mNewScenarioBox3", mNewScenarioBox3);

                startActivity(it);
                // Finishing here means going back from ActivitySetupTracks does not come back to
                // this instance.
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles picker results. The box chain and the connector chain are separate, and each
        // tests only its own three request codes.
        if(requestCode == PICK_BOX_1_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                // The picked box is stored first and then checked against the other two slots.
                // Only this slot is reverted when it clashes.
                mPickedBox1 = (Box)data.getSerializableExtra(Box.EXTRA);
                boolean used = false;

                // For example, if slot 2 already holds UUID "b" and the picker returns "b" for
                // slot 1, used becomes true and slot 1 is reset to an empty Box.
                if(mPickedBox2.getUuid() != null && (mPickedBox2.getUuid().equals(mPickedBox1.getUuid())))
                    used = true;
                if(mPickedBox3.getUuid() != null && (mPickedBox3.getUuid().equals(mPickedBox1.getUuid())))
                    used = true;

                // A clash empties this slot rather than restoring its earlier value, so a previous
                // valid pick in the slot is lost.
                if(used)
                {
                    mPickedBox1 = new Box();
                    txtBox1AtSetupConfirmation.setText(getString(R.string.box_nos));
                    Toast.makeText(this, R.string.box_already_selected, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    txtBox1AtSetupConfirmation.setText(mPickedBox1.getLabel());
                    Toast.makeText(this, mPickedBox1.getLabel() +" "+ getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(requestCode == PICK_BOX_2_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                // Same duplicate rule for slot 2, checked against slots 1 and 3.
                mPickedBox2 = (Box)data.getSerializableExtra(Box.EXTRA);
                boolean used = false;

                if(mPickedBox1.getUuid() != null && (mPickedBox1.getUuid().equals(mPickedBox2.getUuid())))
                    used = true;
                if(mPickedBox3.getUuid() != null && (mPickedBox3.getUuid().equals(mPickedBox2.getUuid())))
                    used = true;

                if(used)
                {
                    mPickedBox2 = new Box();
                    txtBox2AtSetupConfirmation.setText(getString(R.string.box_nos));
                    Toast.makeText(this, R.string.box_already_selected, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    txtBox2AtSetupConfirmation.setText(mPickedBox2.getLabel());
                    Toast.makeText(this, mPickedBox2.getLabel() +" "+ getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(requestCode == PICK_BOX_3_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                // Same rule for slot 3, checked against slots 1 and 2.
                mPickedBox3 = (Box)data.getSerializableExtra(Box.EXTRA);
                boolean used = false;

                if(mPickedBox1.getUuid() != null && (mPickedBox1.getUuid().equals(mPickedBox3.getUuid())))
                    used = true;
                if(mPickedBox2.getUuid() != null && (mPickedBox2.getUuid().equals(mPickedBox3.getUuid())))
                    used = true;

                if(used)
                {
                    mPickedBox3 = new Box();
                    txtBox3AtSetupConfirmation.setText(getString(R.string.box_nos));
                    Toast.makeText(this, R.string.box_already_selected, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    txtBox3AtSetupConfirmation.setText(mPickedBox3.getLabel());
                    Toast.makeText(this, mPickedBox3.getLabel() +" "+ getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
                }
            }
        }


        // A new if chain rather than an else-if. This is harmless because connector codes never
        // equal box codes.
        if(requestCode == PICK_CONNECTOR_1_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                // Connectors follow the same rule as boxes: store the pick, compare its UUID with
                // the other two slots, and empty this slot with a toast when it clashes.
                mPickedConnectorBox1 = (Connector)data.getSerializableExtra(Connector.EXTRA);
                boolean used = false;

                if(mPickedConnectorBox2.getUuid() != null && (mPickedConnectorBox2.getUuid().equals(mPickedConnectorBox1.getUuid())))
                    used = true;
                if(mPickedConnectorBox3.getUuid() != null && (mPickedConnectorBox3.getUuid().equals(mPickedConnectorBox1.getUuid())))
                    used = true;

                if(used)
                {
                    mPickedConnectorBox1 = new Connector();
                    txtConnectorBox1AtSetupConfirmation.setText(getString(R.string.connector_nos));
                    Toast.makeText(this, R.string.connector_already_selected, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    txtConnectorBox1AtSetupConfirmation.setText(mPickedConnectorBox1.getLabel());
                    Toast.makeText(this, mPickedConnectorBox1.getLabel() +" "+ getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(requestCode == PICK_CONNECTOR_2_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                mPickedConnectorBox2 = (Connector)data.getSerializableExtra(Connector.EXTRA);
                boolean used = false;

                // This compares against slots 1 and 3. A cancelled picker, where resultCode is not
                // RESULT_OK, leaves slot 2 untouched.
                if(mPickedConnectorBox1.getUuid() != null &&(mPickedConnectorBox1.getUuid().equals(mPickedConnectorBox2.getUuid())))
                    used = true;
                if(mPickedConnectorBox3.getUuid() != null && (mPickedConnectorBox3.getUuid().equals(mPickedConnectorBox2.getUuid())))
                    used = true;

                if(used)
                {
                    mPickedConnectorBox2 = new Connector();
                    txtConnectorBox2AtSetupConfirmation.setText(getString(R.string.connector_nos));
                    Toast.makeText(this, R.string.connector_already_selected, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    txtConnectorBox2AtSetupConfirmation.setText(mPickedConnectorBox2.getLabel());
                    Toast.makeText(this, mPickedConnectorBox2.getLabel() +" "+ getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(requestCode == PICK_CONNECTOR_3_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                mPickedConnectorBox3 = (Connector)data.getSerializableExtra(Connector.EXTRA);
                boolean used = false;

                // The last case compares slot 3's new connector with slots 1 and 2.
                if(mPickedConnectorBox1.getUuid() != null &&(mPickedConnectorBox1.getUuid().equals(mPickedConnectorBox3.getUuid())))
                    used = true;
                if(mPickedConnectorBox2.getUuid() != null &&(mPickedConnectorBox2.getUuid().equals(mPickedConnectorBox3.getUuid())))
                    used = true;

                if(used)
                {
                    mPickedConnectorBox3 = new Connector();
                    txtConnectorBox3AtSetupConfirmation.setText(getString(R.string.connector_nos));
                    Toast.makeText(this, R.string.connector_already_selected, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    txtConnectorBox3AtSetupConfirmation.setText(mPickedConnectorBox3.getLabel());
                    Toast.makeText(this, mPickedConnectorBox3.getLabel() +" "+ getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so that the Calligraphy font settings from onCreate are applied
        // when views are inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //Intercept the back button
    @Override
    public void onBackPressed() {
        // Back does not close the screen right away. It asks whether to end the test session, and
        // only Yes leaves.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.want_end_test_session);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                // Deletes every entry in the "sessionInProgress" preference file. commit() writes
                // it to disk before the task starts.
                SharedPreferences sharedPref = getBaseContext().getSharedPreferences("sessionInProgress", Context.MODE_PRIVATE);
                sharedPref.edit().clear().commit();

                // The end time is taken once, in seconds, so the session and all its scenarios get
                // the same ended_at value.
                FinishTestSession task = new FinishTestSession(ActivitySetupConfirmation.this, String.valueOf(System.currentTimeMillis()/1000));
                task.execute();
                // The activity finishes while FinishTestSession is still running. That task is an
                // inner class, so it keeps reading mPickedTestSession from this instance.
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the toolbar's home/Up item gets handled here. It shows the same end-session dialog
        // as the Back button.
        switch (item.getItemId())
        {
            case android.R.id.home:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.want_end_test_session);

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        SharedPreferences sharedPref = getBaseContext().getSharedPreferences("sessionInProgress", Context.MODE_PRIVATE);
                        sharedPref.edit().clear().commit();

                        FinishTestSession task = new FinishTestSession(ActivitySetupConfirmation.this, String.valueOf(System.currentTimeMillis()/1000));
                        task.execute();
                        finish();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                break;
        }
        // super is still called after the dialog is shown, and its return value is passed back for
        // every item, home included.
        return super.onOptionsItemSelected(item);
    }

    //Bottom Navigation View
    private void bottomNavigationViewEvents()
    {
        // The home icon opens ActivityHome with CLEAR_TOP but does not finish this activity. The
        // calendar icon below does finish it.
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(ActivitySetupConfirmation.this, ActivityHome.class);
                // If ActivityHome is already in the back stack, CLEAR_TOP closes the activities
                // above it instead of stacking a new copy.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivitySetupConfirmation.this.startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(ActivitySetupConfirmation.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivitySetupConfirmation.this.startActivity(it);
                // Finishing here drops this screen from the stack without running the end-session
                // flow that Back and Up trigger.
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the bare scheme "skype:" with nothing after it, so the external app just
                // opens.
                initiateSkypeUri(ActivitySetupConfirmation.this, "skype:");
            }
        });
    }

    /**
     * Opens the given URI in one particular external app. If its package is not installed, the
     * user is sent to the store page instead and the method returns early.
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
        // NEW_TASK is set because the Context passed in may not be an Activity, and startActivity
        // from a plain Context needs it.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        myContext.startActivity(myIntent);
    }

    /**
     * The package counts as installed when getPackageInfo returns. NameNotFoundException is the
     * only outcome that gives false.
     */
    public boolean isSkypeClientInstalled(Context myContext)
    {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try
        {
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        return true;
    }

    public void goToMarket(Context myContext)
    {
        // The market: scheme is handled by whatever store app is installed. If no app handles it,
        // startActivity throws ActivityNotFoundException, which is not caught here.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    /**
     * Ends the whole test session on the server in two steps. First it PATCHes the session's
     * ended_at, then it lists the session's box scenarios and PATCHes each one with the same
     * timestamp.
     */
    class FinishTestSession extends AsyncTask<Void,Void,Void>
    {
        /**
         * The given Context supplies the token controller and the resources for the scenario URLs.
         * timestamp is the end time in seconds, already turned into a string by the caller.
         */
        private Context mContext;
        private String timestamp;

        public FinishTestSession(Context c, String t) {
            mContext = c;
            timestamp = t;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Auth0Controller mAuth0Controller = new Auth0Controller(mContext);
            String accessToken = mAuth0Controller.getAccessToken();

            OkHttpClient client = new OkHttpClient();

            try
            {

                // Step 1. Update the end time of this session
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                // The session URL comes from the enclosing activity's mPickedTestSession. If it is
                // null, this line throws and the task fails.
                String url = getString(R.string.com_api_domain)+ "/api/v1/test-sessions/" + mPickedTestSession.getUuid();

                int code = 0;
                // Repeats until the session PATCH answers 200, at most MAX_ATTEMPTS times. The
                // scenario PATCHes below also take 201 as success.
                int sessionAttempts = 0;
                // Only 200 ends this loop. A 201 or any other status sends the PATCH again.
                while (code != 200) {
                    ServerController.countAttempt(sessionAttempts++);
                    JsonObject jObject = new JsonObject();
                    jObject.addProperty("ended_at", timestamp);
                    RequestBody body = RequestBody.create(JSON, jObject.toString());

                    Request request = new Request.Builder()
                            .url(url)
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + accessToken)
                            .patch(body)
                            .build();

                    Response response = client.newCall(request).execute();
                    // The response body is read in full and then ignored. Only the status code is
                    // used.
                    response.body().string();
                    code = response.code();
                }

                // Step 2. Update all scenarios tied with this session
                url = getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios";
                // code is reset so that the list loop below runs at least once.
                code = 0;

                int listAttempts = 0;
                // Retries the GET until it returns 200. The PATCHes for each scenario run inside
                // the same pass that got the 200, so the outer loop then ends.
                while (code != 200)
                {
                    ServerController.countAttempt(listAttempts++);
                    // Step 2.1 Get list of all scenarios.
                    Request request = new Request.Builder().url(url).header("Content-Type", "application/json").header("Authentication", "Bearer " + accessToken).build();

                    Response response = client.newCall(request).execute();
                    // The body is read before the code is checked, because the scenario list is
                    // parsed from this same string.
                    String responseString = response.body().string();

                    code = response.code();

                    if (code == 200)
                    {
                        // Step 2.2 Update all of them to stop.
                        JsonObject jObject = new JsonObject();
                        jObject.addProperty("ended_at", timestamp);
                        // A single body carrying the shared timestamp is built once and reused for
                        // every scenario and every retry.
                        RequestBody body = RequestBody.create(JSON, jObject.toString());

                        JsonParser parse = new JsonParser();
                        // The response is expected to be a JSON array of objects, each with an
                        // "id" field that is read as a string.
                        JsonArray jsonArray = parse.parse(responseString).getAsJsonArray();

                        // An empty array sends no scenario PATCHes, and the task moves straight on
                        // to return.
                        for (int i = 0; i < jsonArray.size(); i++) {
                            int scenarioCode = 0;
                            // Each scenario is retried until it answers 200 or 201 before the next
                            // is sent, so they are ended in list order.
                            int scenarioAttempts = 0;
                            while (scenarioCode != 200 && scenarioCode != 201) {
                                ServerController.countAttempt(scenarioAttempts++);
                                // The domain here comes from mContext's resources, while the
                                // session URLs above use the activity's getString. Both read the
                                // same string resource.
                                request = new Request.Builder()
                                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios/" + jsonArray.get(i).getAsJsonObject().get("id").getAsString())
                                        .header("Content-Type", "application/json")
                                        .header("Authentication", "Bearer " + accessToken)
                                        .patch(body)
                                        .build();

                                response = client.newCall(request).execute();
                                response.body().string();
                                scenarioCode = response.code();
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // Only IOException is caught. A network failure at any point stops the task, and
                // any scenarios not yet PATCHed stay open.
                e.printStackTrace();
            }

            // Nothing is returned, and onPostExecute only calls super, so the user is never told
            // whether ending the session worked.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
