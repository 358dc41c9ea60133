/*
 * Lets an instructor attach faults to the tracks of up to three boxes in a test session, then
 * hands the result on as box scenarios. Boxes, connectors, the session and any earlier scenarios
 * arrive as intent extras or from saved instance state. Each box's track definitions are then read
 * from the database as JSON into Track objects, and the seek arc's maximum is set from the active
 * box's track count. The six fault buttons keep at most one of six boolean flags set, and the
 * three value faults open a dialog that stores the typed number as a string. Pressing add checks
 * the flag, the track index under the seek arc, that track's supported actions and the value's
 * range, then appends a BasicTrack to that box's list, whose adapter feeds the drop-down list.
 * Leaving through the box-home button or the up button rebuilds three BoxScenario objects from
 * these lists and passes everything to the next screen.
 */
package com.kg.kgprotech.ui.instructor;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.SetBoxTrackActivityDropListAdapter;
import com.kg.kgprotech.components.SeekArc;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.BasicTrack;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.Connector;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.pojo.Track;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The public methods that take a single View have the signature Android uses for onClick
 * attributes in a layout; this class sets no listener for them in code. Only the bottom navigation
 * icons get listeners here, in bottomNavigationViewEvents.
 */
public class ActivitySetupTracks extends AppCompatActivity
{
    /**
     * The arc's progress is the track index that the add methods look up in the active box's track
     * list. configureTrackBar sets its maximum from that box's track count, and the fault handlers
     * write the chosen fault's name into its type label.
     */
    private SeekArc mSeekRoundedAtBoxTrack;
    /**
     * Emptied whenever a fault without a value is toggled. It is set to the fault's name after a
     * numeric value is confirmed for resistance, PWM or voltage divider.
     */
    private TextView txtLabelBarAtBoxTrack;

    /**
     * changeButtonColor picks the left, middle or right drawable by comparing a button against
     * these fields by reference, so a new fault button needs its own branch there as well as in
     * resolveColorFaultButtons.
     */
    private Button mButtonGrounded,mButtonShortCircuit,mButtonOpenCircuit,mButtonResistance,mButtonPWM, mButtonVoltageDivider;
    /**
     * One flag per fault. Every handler that sets one of them clears the other five, so at most
     * one is true at a time. The add methods read them to choose the action, and clear all six
     * once an add attempt gets past the in-use check.
     */
    private boolean stateGrounded=false,stateShortCircuit=false,stateOpenCircuit=false,stateResistance=false,statePwm=false,stateVoltageDivider=false;

    /**
     * A new builder is made every time a value fault is switched on, so each dialog starts from a
     * blank input.
     */
    private AlertDialog.Builder mResistanceAlert,mPWMAlert, mVoltageDividerAlert;
    /**
     * The dialog listeners read these fields, not a local, so they always see the input of the
     * most recently built dialog of that kind.
     */
    private EditText mEdtResistanceValue,mEdtPWMValue, mEdtVoltageDividerValue;

    /**
     * Disabled at start and whenever a fault without a value is toggled. A numeric confirm for
     * resistance or voltage divider enables it. addTrackToBox2 and addTrackToBox3 copy its
     * progress into each new BasicTrack as a first value.
     */
    private SeekBar mSeekBarResistance;
    /**
     * Holds the recycler. The showTracksBox methods collapse it when the chosen box has no faults
     * yet, and toggle it around an adapter swap otherwise.
     */
    private ExpandableRelativeLayout dropListContainerAtSetBoxHome;
    private RecyclerView mRecyclerBoxAtSetBoxHome;
    /**
     * Vertical and not reversed, so faults appear in the order they were added to the list.
     */
    private LinearLayoutManager linear;

    /**
     * disableUnusedBoxes greys the button of any box whose uuid is null. resolveColorBoxButtons
     * paints the selected box green and the rest white.
     */
    private Button btnBox1AtSetBoxTrack,btnBox2AtSetBoxTrack,btnBox3AtSetBoxTrack;

    /**
     * One adapter per box, each given that box's list. The recycler shows one of them at a time.
     * fillDropTracks may replace both the lists and the adapters, so any code keeping the older
     * objects would stop seeing new faults.
     */
    private SetBoxTrackActivityDropListAdapter mAdapterBox1,mAdapterBox2,mAdapterBox3;
    /**
     * Faults added on this screen, one list per box. isIndexInUse allows only one fault per track
     * index in each list. createBoxScenarios hands these lists to the scenarios when the screen is
     * left.
     */
    private ArrayList<BasicTrack> mArrayBox1, mArrayBox2, mArrayBox3;

    /**
     * A box whose uuid is null counts as unused in every check here. getTracks replaces a used
     * box's track list with the one read from the database.
     */
    private Box mPickedBox1, mPickedBox2, mPickedBox3;
    /**
     * Rebuilt from the current lists by createBoxScenarios just before leaving. Read back in
     * fillDropTracks when previousStatus is "true".
     */
    private BoxScenario mNewScenarioBox1, mNewScenarioBox2, mNewScenarioBox3;
    /**
     * Its uuid becomes the session ID of each scenario built for a used box.
     */
    TestSession mPickedTestSession;
    /**
     * Each connector's uuid becomes the cable ID of the matching box's scenario.
     */
    private Connector mPickedConnectorBox1, mPickedConnectorBox2, mPickedConnectorBox3;

    /**
     * Codes stored in BasicTrack.setAction. Grounded is saved as ACTION_PULL_DOWN and short
     * circuit as ACTION_PULL_UP, the same pairing the support check uses with isPullDown and
     * isPullUp. These numbers differ from the selectors of resolveColorFaultButtons: there 4 is
     * resistance, while here 4 is PWM.
     */
    private static final int ACTION_PULL_UP = 1;
    private static final int ACTION_PULL_DOWN = 2;
    private static final int ACTION_OPEN_CIRCUIT = 3;
    private static final int ACTION_PWM = 4;
    private static final int ACTION_POTENTIOMETER = 5;
    private static final int ACTION_VOLTAGE_DIVIDER = 6;
    /**
     * These hold the last text confirmed in each value dialog, or "0.0" before any confirm, after
     * an empty entry or after a cancel. The add methods check and parse them later.
     */
    private String mResistanceValue = "0.0",mPWMValue = "0.0",mVoltageDividerValue = "0.0";

    /**
     * The box, 1 to 3, that the add button, the arc maximum and the list swap act on.
     * configureTrackBar and resolveColorBoxButtons set it. It starts at 1 until fillDropTracks
     * chooses the first box that has a uuid.
     */
    private int boxContext=1;
    /**
     * Passed between screens as a string. Only the text "true" makes fillDropTracks take the fault
     * lists from the passed scenarios; any other value leaves the lists empty.
     */
    private String previousStatus="";

    /**
     * Binds the views, builds three empty lists with their adapters and shows box 1's first. It
     * also clears the fault flags and wires the bottom navigation. Every box, connector and
     * scenario field gets a fresh object before state is restored from the bundle or, on a first
     * start, read from the intent. The order matters: fillDropTracks and disableUnusedBoxes use
     * the views and adapters made above.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_box_track);

        Toolbar toolbar = (Toolbar)findViewById(R.id.actionBarAtBoxTrack);
        setSupportActionBar(toolbar);
        // With the up arrow shown, a tap on it reaches onOptionsItemSelected as android.R.id.home.
        // That handler is the path back to the confirmation screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.setup_track);

        // Sets the process-wide default font and the attribute that Calligraphy reads. The wrapper
        // installed in attachBaseContext then applies it to the text views it inflates.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        mSeekRoundedAtBoxTrack = (SeekArc)findViewById(R.id.seekRoundedAtBoxTrack);

        mSeekBarResistance = (SeekBar)findViewById(R.id.seekBarResistance);

        dropListContainerAtSetBoxHome = (ExpandableRelativeLayout)findViewById(R.id.dropListContainerAtSetBoxHome);

        mRecyclerBoxAtSetBoxHome = (RecyclerView)findViewById(R.id.recyclerBoxAtSetBoxHome);

        txtLabelBarAtBoxTrack = (TextView)findViewById(R.id.txtLabelBarAtBoxTrack);

        // The value bar stays off until a numeric value is confirmed for resistance or voltage
        // divider.
        mSeekBarResistance.setEnabled(false);
        linear = new LinearLayoutManager(ActivitySetupTracks.this,LinearLayoutManager.VERTICAL,false);
        mRecyclerBoxAtSetBoxHome.setLayoutManager(linear);

        mArrayBox1 = new ArrayList<>();
        mArrayBox2 = new ArrayList<>();
        mArrayBox3 = new ArrayList<>();

        // Each adapter keeps the list object it is given here. Faults added later to mArrayBox1..3
        // show up after notifyDataSetChanged only while the field still refers to that same
        // object.
        mAdapterBox1 = new SetBoxTrackActivityDropListAdapter(ActivitySetupTracks.this,mArrayBox1);
        mAdapterBox2 = new SetBoxTrackActivityDropListAdapter(ActivitySetupTracks.this,mArrayBox2);
        mAdapterBox3 = new SetBoxTrackActivityDropListAdapter(ActivitySetupTracks.this,mArrayBox3);

        // Box 1's list is shown first, matching boxContext's starting value of 1.
        mRecyclerBoxAtSetBoxHome.setAdapter(mAdapterBox1);

        stateGrounded = false;
        stateShortCircuit = false;
        stateOpenCircuit = false;
        stateResistance = false;
        statePwm = false;
        stateVoltageDivider=false;

        btnBox1AtSetBoxTrack = (Button) findViewById(R.id.btnBox1AtSetBoxTrack);
        btnBox2AtSetBoxTrack = (Button) findViewById(R.id.btnBox2AtSetBoxTrack);
        btnBox3AtSetBoxTrack = (Button) findViewById(R.id.btnBox3AtSetBoxTrack);

        mButtonGrounded = (Button) findViewById(R.id.buttonGrounded);
        mButtonShortCircuit = (Button) findViewById(R.id.buttonShortCircuit);
        mButtonOpenCircuit = (Button) findViewById(R.id.buttonOpenCircuit);
        mButtonResistance = (Button) findViewById(R.id.buttonResistance);
        mButtonPWM = (Button) findViewById(R.id.buttonPWM);
        mButtonVoltageDivider = (Button) findViewById(R.id.buttonVoltageDivider);

        // Must come after setContentView, because it looks up the navigation icons in the inflated
        // layout.
        bottomNavigationViewEvents();

        //Pick up all passed systems parameters
        mPickedConnectorBox1 = new Connector();
        // These fields hold objects even when getExtras finds no bundle. disableUnusedBoxes and
        // the showTracksBox methods call getUuid on the boxes without a null check.
        mPickedConnectorBox2 = new Connector();
        mPickedConnectorBox3 = new Connector();

        mPickedBox1 = new Box();
        mPickedBox2 = new Box();
        mPickedBox3 = new Box();

        mNewScenarioBox1 = new BoxScenario();
        mNewScenarioBox2 = new BoxScenario();
        mNewScenarioBox3 = new BoxScenario();

        // Restores every key onSaveInstanceState wrote. fillDropTracks then reloads each used
        // box's track definitions from the database and sets up the arc. The saved fault lists are
        // loaded last, so they win over any lists fillDropTracks took from scenarios.
        if(savedInstanceState!=null)
        {
            previousStatus=savedInstanceState.getString("previousStatus");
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

            // fillDropTracks re-reads the connectors, and with "true" also the scenarios, from
            // getIntent().getExtras(). After a restore those values therefore come from the launch
            // intent, not from the bundle read just above.
            fillDropTracks(previousStatus);
            // The drop lists hold the faults added on this screen, which no scenario holds yet.
            mArrayBox1.clear();
            // clear and addAll fill whichever list object the field holds after fillDropTracks.
            // That is the object the same box's adapter was given, so the restored faults reach
            // the drop-down list.
            mArrayBox1.addAll((ArrayList<BasicTrack>) savedInstanceState.getSerializable("mArrayBox1"));
            mArrayBox2.clear();
            mArrayBox2.addAll((ArrayList<BasicTrack>) savedInstanceState.getSerializable("mArrayBox2"));
            mArrayBox3.clear();
            mArrayBox3.addAll((ArrayList<BasicTrack>) savedInstanceState.getSerializable("mArrayBox3"));
        }
        else getExtras();
    }

    /**
     * Writes every field that onCreate reads back, under the same key names. All values must be
     * Serializable. previousStatus goes in through putSerializable but is still read back with
     * getString, because the stored object is a String.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putSerializable("previousStatus", previousStatus);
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
        savedInstanceState.putSerializable("mArrayBox1", mArrayBox1);
        savedInstanceState.putSerializable("mArrayBox2", mArrayBox2);
        savedInstanceState.putSerializable("mArrayBox3", mArrayBox3);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reads the session, boxes, connectors and scenarios from the launch intent under the keys
     * that boxHome and the up handler also use for their own extras. With no extras at all, the
     * fields keep the fresh objects made in onCreate. Unused boxes are greyed out in either case.
     */
    private void getExtras()
    {
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null)
        {
            Log.e("ecgfs","TestSession passed as parameter");
            // fillDropTracks calls equals on this value, so a bundle without "previousStatus"
            // gives null and an exception there.
            previousStatus = getIntent().getExtras().getString("previousStatus");
            mPickedTestSession = (TestSession) getIntent().getExtras().getSerializable("mPickedTestSession");
            mPickedBox1 = (Box) getIntent().getExtras().getSerializable("mPickedBox1");
            mPickedBox2 = (Box) getIntent().getExtras().getSerializable("mPickedBox2");
            mPickedBox3 = (Box) getIntent().getExtras().getSerializable("mPickedBox3");

            mPickedConnectorBox1= (Connector)getIntent().getExtras().getSerializable("mPickedConnectorBox1");
            mPickedConnectorBox2= (Connector)getIntent().getExtras().getSerializable("mPickedConnectorBox2");
            mPickedConnectorBox3= (Connector)getIntent().getExtras().getSerializable("mPickedConnectorBox3");

            mNewScenarioBox1 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox1");
            mNewScenarioBox2 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox2");
            mNewScenarioBox3 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox3");

            // Runs after the boxes are read, because it uses their uuids to decide which track
            // lists to load and which box becomes active.
            fillDropTracks(previousStatus);
        }
        // Outside the bundle check, so the box buttons are greyed even when no extras arrived.
        disableUnusedBoxes();
    }

    /**
     * The parameter shadows the field of the same name; callers pass that field. Track definitions
     * are loaded only for boxes with a uuid, and the first such box in order 1, 2, 3 becomes the
     * active one for the arc. With "true", each box's fault list is taken from its scenario when
     * that scenario carries a session ID, otherwise a new empty list is used. New adapters are
     * then built, because the old ones still hold the replaced lists.
     */
    private void fillDropTracks(String previousStatus)
    {
        // Each getTracks call replaces that box's track list with the database copy.
        // configureTrackBar below relies on this to size the arc.
        if(mPickedBox1!=null && mPickedBox1.getUuid()!=null) getTracks(mPickedBox1);
        if(mPickedBox2!=null && mPickedBox2.getUuid()!=null) getTracks(mPickedBox2);
        if(mPickedBox3!=null && mPickedBox3.getUuid()!=null) getTracks(mPickedBox3);

        // getIntent().getExtras() must be non-null here. This method therefore assumes the screen
        // was started with extras, even on the restore path.
        mPickedConnectorBox1 = (Connector) getIntent().getExtras().getSerializable("mPickedConnectorBox1");
        mPickedConnectorBox2 = (Connector) getIntent().getExtras().getSerializable("mPickedConnectorBox2");
        mPickedConnectorBox3 = (Connector) getIntent().getExtras().getSerializable("mPickedConnectorBox3");

        // Example: box 1 has no uuid and box 2 has one with 12 tracks. configureTrackBar(2) then
        // sets boxContext to 2 and the arc maximum to 12, and box 3 is not checked.
        if(mPickedBox1!=null && mPickedBox1.getUuid()!=null) { configureTrackBar(1); }
        else if(mPickedBox2!=null && mPickedBox2.getUuid()!=null) { configureTrackBar(2); }
        else if(mPickedBox3!=null && mPickedBox3.getUuid()!=null) { configureTrackBar(3); }

        if(previousStatus.equals("true"))
        {
            mNewScenarioBox1 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox1");
            mNewScenarioBox2 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox2");
            mNewScenarioBox3 = (BoxScenario)getIntent().getExtras().getSerializable("mNewScenarioBox3");

            // createBoxScenarios in this class sets a session ID only for boxes that have a uuid.
            // A scenario without one is therefore treated as holding no faults. The list the
            // scenario returns becomes this box's fault list.
            if(mNewScenarioBox1.getTestSessionID()!=null) mArrayBox1 = mNewScenarioBox1.getTracks();
            else mArrayBox1 = new ArrayList<>();

            if(mNewScenarioBox2.getTestSessionID()!=null) mArrayBox2 = mNewScenarioBox2.getTracks();
            else mArrayBox2 = new ArrayList<>();

            if(mNewScenarioBox3.getTestSessionID()!=null) mArrayBox3 = mNewScenarioBox3.getTracks();
            else mArrayBox3 = new ArrayList<>();

            // The lists were just replaced, so new adapters are made to show them; the adapters
            // from onCreate still hold the lists they were built with.
            mAdapterBox1 = new SetBoxTrackActivityDropListAdapter(ActivitySetupTracks.this,mArrayBox1);
            mAdapterBox2 = new SetBoxTrackActivityDropListAdapter(ActivitySetupTracks.this,mArrayBox2);
            mAdapterBox3 = new SetBoxTrackActivityDropListAdapter(ActivitySetupTracks.this,mArrayBox3);

            // Box 1's list is attached whatever box configureTrackBar made active. The
            // showTracksBox methods swap it when the user picks a box.
            mRecyclerBoxAtSetBoxHome.setAdapter(mAdapterBox1);
        }
    }

    /**
     * Makes the given box the active one and sizes the arc to its track count. Example: box 3 with
     * 8 tracks gives boxContext 3 and a maximum of 8. The box's track list must already be set, by
     * getTracks or by whatever created the box. Any number other than 1, 2 or 3 changes nothing.
     */
    private void configureTrackBar(int boxNumber)
    {
        if(boxNumber==1)
        {
            boxContext=1;
            mSeekRoundedAtBoxTrack.setMax(mPickedBox1.getTracks().size());
            // Redraws the arc so the new maximum shows at once.
            mSeekRoundedAtBoxTrack.invalidate();
        }
        if(boxNumber==2)
        {
            boxContext=2;
            mSeekRoundedAtBoxTrack.setMax(mPickedBox2.getTracks().size());
            mSeekRoundedAtBoxTrack.invalidate();
        }
        if(boxNumber==3)
        {
            boxContext=3;
            mSeekRoundedAtBoxTrack.setMax(mPickedBox3.getTracks().size());
            mSeekRoundedAtBoxTrack.invalidate();
        }
    }

    /**
     * Looks up the box's row by uuid and parses the TRACKS column, a JSON array, into one Track
     * per element. It then replaces the box's track list with the result. When the cursor is null
     * or empty the box keeps whatever track list it had. Each element must be an object with a
     * "supported_actions" object. If that member is missing, get returns null and the
     * getAsJsonObject call throws.
     */
    private void getTracks(Box sentBox)
    {
        JsonArray jsonArray;
        JsonParser parse = new JsonParser();
        DataBaseController db = new DataBaseController(this);
        Cursor c=db.readBox(sentBox.getUuid());
        if(c!=null && c.getCount()>0)
        {
            c.moveToFirst();
            // Only the first row of the cursor is used.
            String tracks=c.getString(c.getColumnIndex(Box.TRACKS));

            //Parse to Json to get the values
            jsonArray = parse.parse(tracks).getAsJsonArray();

            ArrayList<Track> arrayTrack = new ArrayList<Track>();
            for(int j=0;j<jsonArray.size();j++)
            {
                JsonObject jsonObject=jsonArray.get(j).getAsJsonObject();
                Track mNewTrack = new Track();

                // Every field is stored as a string, with an absent or null member turned into "".
                // The add methods later parse the min and max values with Float.valueOf, which
                // throws NumberFormatException on "". A track that supports a value fault
                // therefore needs both of its bounds present.
                mNewTrack.setIndex(getNullAsEmptyString(jsonObject.get("index")));
                mNewTrack.setDefaultAction(getNullAsEmptyString(jsonObject.get("default_action")));
                mNewTrack.setDefaultValue(getNullAsEmptyString(jsonObject.get("default_value")));
                mNewTrack.setVoltage(getNullAsEmptyString(jsonObject.get("voltage")));
                mNewTrack.setCurrentRating(getNullAsEmptyString(jsonObject.get("current_rating")));

                // These min and max pairs are the inclusive ranges the add methods check typed
                // values against: pwm for PWM, potentiometer for resistance, potential_divider for
                // voltage divider.
                mNewTrack.setPwmValueDefault(getNullAsEmptyString(jsonObject.get("pwm_value_default")));
                mNewTrack.setPwmValueMin(getNullAsEmptyString(jsonObject.get("pwm_value_min")));
                mNewTrack.setPwmValueMax(getNullAsEmptyString(jsonObject.get("pwm_value_max")));
                mNewTrack.setPotentiometerValueDefault(getNullAsEmptyString(jsonObject.get("potentiometer_value_default")));
                mNewTrack.setPotentiometerValueMin(getNullAsEmptyString(jsonObject.get("potentiometer_value_min")));
                mNewTrack.setPotentiometerValueMax(getNullAsEmptyString(jsonObject.get("potentiometer_value_max")));
                mNewTrack.setPotentialDividerValueDefault(getNullAsEmptyString(jsonObject.get("potential_divider_value_default")));
                mNewTrack.setPotentialDividerValueMin(getNullAsEmptyString(jsonObject.get("potential_divider_value_min")));
                mNewTrack.setPotentialDividerValueMax(getNullAsEmptyString(jsonObject.get("potential_divider_value_max")));

                // Flags for which faults this track accepts. The support check in the add methods
                // reads them through isPullDown, isPullUp, isOpenCircuit, isPotentiometer, isPwm
                // and isVoltageDivider.
                JsonObject subJsonObject = jsonObject.get("supported_actions").getAsJsonObject();
                mNewTrack.setPullUp(getNullAsEmptyString(subJsonObject.get("pull_up")));
                mNewTrack.setPullDown(getNullAsEmptyString(subJsonObject.get("pull_down")));
                mNewTrack.setOpenCircuit(getNullAsEmptyString(subJsonObject.get("open_circuit")));
                mNewTrack.setPwm(getNullAsEmptyString(subJsonObject.get("pwm")));
                mNewTrack.setPotentiometer(getNullAsEmptyString(subJsonObject.get("potentiometer")));
                // The JSON member is named "potential_divider", but it is stored through
                // setVoltageDivider.
                mNewTrack.setVoltageDivider(getNullAsEmptyString(subJsonObject.get("potential_divider")));

                arrayTrack.add(mNewTrack);
            }
            sentBox.setTracks(arrayTrack);
        }
    }

    /**
     * Gives "" for a member that is absent (Java null), a JSON null, or the text "null". Anything
     * else is returned through getAsString. Example: {"index": 3} gives "3", and {"pwm_value_min":
     * "null"} gives "". A nested object as the value makes getAsString throw.
     */
    private String getNullAsEmptyString(JsonElement jsonElement)
    {
        if(jsonElement==null) return "";
        else if(jsonElement.isJsonNull()) return "";
        else if(jsonElement.getAsString().equals("null")) return "";
        else return jsonElement.getAsString();
    }

    /**
     * Greys out the button of each box whose uuid is null, with white text. The left, middle and
     * right drawables keep the shape of the three-part selector. The boxes must be non-null,
     * because getUuid is called on them directly.
     */
    private void disableUnusedBoxes()
    {
        if(mPickedBox1.getUuid()==null)
        {
            // Context.getDrawable exists from API 21. Older devices fall back to the deprecated
            // Resources.getDrawable. The same split is repeated for every background change in
            // this class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                btnBox1AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_grey_left));
            }
            else
            {
                btnBox1AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_grey_left));
            }
            btnBox1AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this, R.color.white));
        }
        if(mPickedBox2.getUuid()==null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                btnBox2AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_grey_middle));
            }
            else
            {
                btnBox2AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_grey_middle));
            }
            btnBox2AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this, R.color.white));
        }
        if(mPickedBox3.getUuid()==null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                btnBox3AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_grey_right));
            }
            else
            {
                btnBox3AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_grey_right));
            }
            btnBox3AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this, R.color.white));
        }
    }

    /**
     * Marks the chosen box as active: green background with white text for it, white background
     * with default text for the others. It also sets boxContext, so later add presses go to that
     * box. Example: selector 2 paints box 2 green and boxes 1 and 3 white. A selector outside 1..3
     * only changes boxContext.
     */
    private void resolveColorBoxButtons(int selector)
    {
        boxContext=selector;
        if(selector==1)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                if(mPickedBox1!=null) btnBox1AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_green_middle));
                if(mPickedBox2!=null) btnBox2AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_white_middle));
                if(mPickedBox3!=null) btnBox3AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_white_middle));
            }
            else
            {
                if(mPickedBox1!=null) btnBox1AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_green_middle));
                if(mPickedBox2!=null) btnBox2AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                if(mPickedBox3!=null) btnBox3AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
            }
            if(mPickedBox1!=null) btnBox1AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.white));
            if(mPickedBox2!=null) btnBox2AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            if(mPickedBox3!=null) btnBox3AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
        }
        if(selector==2)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                if(mPickedBox1!=null) btnBox1AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_white_middle));
                if(mPickedBox2!=null) btnBox2AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_green_middle));
                if(mPickedBox3!=null) btnBox3AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_white_middle));
            }
            else
            {
                if(mPickedBox1!=null) btnBox1AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                if(mPickedBox2!=null) btnBox2AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_green_middle));
                if(mPickedBox3!=null) btnBox3AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
            }
            if(mPickedBox1!=null) btnBox1AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            if(mPickedBox2!=null) btnBox2AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.white));
            if(mPickedBox3!=null) btnBox3AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
        }
        if(selector==3)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                if(mPickedBox1!=null) btnBox1AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_white_middle));
                if(mPickedBox2!=null) btnBox2AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_white_middle));
                if(mPickedBox3!=null) btnBox3AtSetBoxTrack.setBackground(getDrawable(R.drawable.button_green_middle));
            }
            else
            {
                if(mPickedBox1!=null) btnBox1AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                if(mPickedBox2!=null) btnBox2AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                if(mPickedBox3!=null) btnBox3AtSetBoxTrack.setBackground(getResources().getDrawable(R.drawable.button_green_middle));
            }
            if(mPickedBox1!=null) btnBox1AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            if(mPickedBox2!=null) btnBox2AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            if(mPickedBox3!=null) btnBox3AtSetBoxTrack.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.white));
        }
    }

    /**
     * Selectors 1 to 6 stand for grounded, short circuit, open circuit, resistance, PWM and
     * voltage divider, as passed by the click handlers. The chosen button turns green with white
     * text, and all six others are reset to white with default text. Repainting all six is what
     * removes the previous selection when the user switches faults. A selector outside 1..6
     * changes nothing.
     */
    private void resolveColorFaultButtons(int selector)
    {
        if(selector==1)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                mButtonGrounded.setBackground(getDrawable(R.drawable.button_green_left));
                mButtonResistance.setBackground(getDrawable(R.drawable.button_white_left));
                mButtonShortCircuit.setBackground(getDrawable(R.drawable.button_white_middle));
                mButtonPWM.setBackground(getDrawable(R.drawable.button_white_middle));
                mButtonOpenCircuit.setBackground(getDrawable(R.drawable.button_white_right));
                mButtonVoltageDivider.setBackground(getDrawable(R.drawable.button_white_right));
            }
            else
            {
                mButtonGrounded.setBackground(getResources().getDrawable(R.drawable.button_green_left));
                mButtonResistance.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonShortCircuit.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonPWM.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonOpenCircuit.setBackground(getResources().getDrawable(R.drawable.button_white_right));
                mButtonVoltageDivider.setBackground(getResources().getDrawable(R.drawable.button_white_right));
            }
            mButtonGrounded.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.white));
            mButtonShortCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonOpenCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonResistance.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonPWM.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonVoltageDivider.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
        }
        if(selector==2)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                mButtonGrounded.setBackground(getDrawable(R.drawable.button_white_left));
                mButtonResistance.setBackground(getDrawable(R.drawable.button_white_left));
                mButtonShortCircuit.setBackground(getDrawable(R.drawable.button_green_middle));
                mButtonPWM.setBackground(getDrawable(R.drawable.button_white_middle));
                mButtonOpenCircuit.setBackground(getDrawable(R.drawable.button_white_right));
                mButtonVoltageDivider.setBackground(getDrawable(R.drawable.button_white_right));
            }
            else
            {
                mButtonGrounded.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                mButtonResistance.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                mButtonShortCircuit.setBackground(getResources().getDrawable(R.drawable.button_green_middle));
                mButtonPWM.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonOpenCircuit.setBackground(getResources().getDrawable(R.drawable.button_white_right));
                mButtonVoltageDivider.setBackground(getResources().getDrawable(R.drawable.button_white_right));
            }
            mButtonGrounded.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonShortCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.white));
            mButtonOpenCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonResistance.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonPWM.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonVoltageDivider.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
        }
        if(selector==3)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                mButtonGrounded.setBackground(getDrawable(R.drawable.button_white_left));
                mButtonResistance.setBackground(getDrawable(R.drawable.button_white_left));
                mButtonShortCircuit.setBackground(getDrawable(R.drawable.button_white_middle));
                mButtonPWM.setBackground(getDrawable(R.drawable.button_white_middle));
                mButtonOpenCircuit.setBackground(getDrawable(R.drawable.button_green_right));
                mButtonVoltageDivider.setBackground(getDrawable(R.drawable.button_white_right));
            }
            else
            {
                mButtonGrounded.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                mButtonResistance.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                mButtonShortCircuit.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonPWM.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonOpenCircuit.setBackground(getResources().getDrawable(R.drawable.button_green_right));
                mButtonVoltageDivider.setBackground(getResources().getDrawable(R.drawable.button_white_right));
            }
            mButtonGrounded.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonShortCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonOpenCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.white));
            mButtonResistance.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonPWM.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonVoltageDivider.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
        }
        if(selector==4)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                mButtonGrounded.setBackground(getDrawable(R.drawable.button_white_left));
                mButtonResistance.setBackground(getDrawable(R.drawable.button_green_left));
                mButtonShortCircuit.setBackground(getDrawable(R.drawable.button_white_middle));
                mButtonPWM.setBackground(getDrawable(R.drawable.button_white_middle));
                mButtonOpenCircuit.setBackground(getDrawable(R.drawable.button_white_right));
                mButtonVoltageDivider.setBackground(getDrawable(R.drawable.button_white_right));
            }
            else
            {
                mButtonGrounded.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                mButtonResistance.setBackground(getResources().getDrawable(R.drawable.button_green_left));
                mButtonShortCircuit.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonPWM.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonOpenCircuit.setBackground(getResources().getDrawable(R.drawable.button_white_right));
                mButtonVoltageDivider.setBackground(getResources().getDrawable(R.drawable.button_white_right));
            }
            mButtonGrounded.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonShortCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonOpenCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonResistance.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.white));
            mButtonPWM.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonVoltageDivider.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
        }
        if(selector==5)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                mButtonGrounded.setBackground(getDrawable(R.drawable.button_white_left));
                mButtonResistance.setBackground(getDrawable(R.drawable.button_white_left));
                mButtonShortCircuit.setBackground(getDrawable(R.drawable.button_white_middle));
                mButtonPWM.setBackground(getDrawable(R.drawable.button_green_middle));
                mButtonOpenCircuit.setBackground(getDrawable(R.drawable.button_white_right));
                mButtonVoltageDivider.setBackground(getDrawable(R.drawable.button_white_right));
            }
            else
            {
                mButtonGrounded.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                mButtonResistance.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                mButtonShortCircuit.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonPWM.setBackground(getResources().getDrawable(R.drawable.button_green_middle));
                mButtonOpenCircuit.setBackground(getResources().getDrawable(R.drawable.button_white_right));
                mButtonVoltageDivider.setBackground(getResources().getDrawable(R.drawable.button_white_right));
            }
            mButtonGrounded.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonShortCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonOpenCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonResistance.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonPWM.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.white));
            mButtonVoltageDivider.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
        }
        if(selector==6)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                mButtonGrounded.setBackground(getDrawable(R.drawable.button_white_left));
                mButtonResistance.setBackground(getDrawable(R.drawable.button_white_left));
                mButtonShortCircuit.setBackground(getDrawable(R.drawable.button_white_middle));
                mButtonPWM.setBackground(getDrawable(R.drawable.button_white_middle));
                mButtonOpenCircuit.setBackground(getDrawable(R.drawable.button_white_right));
                mButtonVoltageDivider.setBackground(getDrawable(R.drawable.button_green_right));
            }
            else
            {
                mButtonGrounded.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                mButtonResistance.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                mButtonShortCircuit.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonPWM.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                mButtonOpenCircuit.setBackground(getResources().getDrawable(R.drawable.button_white_right));
                mButtonVoltageDivider.setBackground(getResources().getDrawable(R.drawable.button_green_right));
            }
            mButtonGrounded.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonShortCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonOpenCircuit.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonResistance.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonPWM.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
            mButtonVoltageDivider.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.white));
        }
    }

    /**
     * Shows box 1's fault list and makes box 1 active, or reports that the box is unavailable when
     * its uuid is null. An empty list collapses the container and shows a toast instead of an
     * empty list.
     */
    public void showTracksBox1(View v)
    {
        if(mPickedBox1.getUuid()!=null)
        {
            if(mArrayBox1.size()<1)
            {
                // Collapsing here means the list of another box does not stay open while box 1 is
                // highlighted.
                if(dropListContainerAtSetBoxHome.isExpanded()) dropListContainerAtSetBoxHome.toggle();
                Toast.makeText(this, R.string.no_track_yet,Toast.LENGTH_SHORT ).show();
            }
            else
            {
                //If the list is open for another box, just swap its content
                if(dropListContainerAtSetBoxHome.isExpanded() && boxContext!=1)
                {
                    mRecyclerBoxAtSetBoxHome.setAdapter(mAdapterBox1);
                }
                //Otherwise toggle, change the content and toggle back
                else
                {
                    dropListContainerAtSetBoxHome.toggle();
                    mRecyclerBoxAtSetBoxHome.setAdapter(mAdapterBox1);
                    dropListContainerAtSetBoxHome.toggle();
                }
            }
            // This runs after the swap and sets boxContext to 1. The isExpanded check above
            // therefore compared against the box that was active before this tap.
            configureTrackBar(1);
            resolveColorBoxButtons(1);
        }
        else
        {
            Toast.makeText(this, R.string.box_is_not_available,Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Same flow as showTracksBox1 for box 2, using mArrayBox2 and mAdapterBox2 and finishing with
     * boxContext set to 2.
     */
    public void showTracksBox2(View v)
    {
        if(mPickedBox2.getUuid()!=null)
        {
            if(mArrayBox2.size()<1)
            {
                if(dropListContainerAtSetBoxHome.isExpanded()) dropListContainerAtSetBoxHome.toggle();
                Toast.makeText(this, R.string.no_track_yet,Toast.LENGTH_SHORT ).show();
            }
            else
            {
                //If the list is open for another box, just swap its content
                if(dropListContainerAtSetBoxHome.isExpanded() && boxContext!=2)
                {
                    mRecyclerBoxAtSetBoxHome.setAdapter(mAdapterBox2);
                }
                //Otherwise toggle, change the content and toggle back
                else
                {
                    dropListContainerAtSetBoxHome.toggle();
                    mRecyclerBoxAtSetBoxHome.setAdapter(mAdapterBox2);
                    dropListContainerAtSetBoxHome.toggle();
                }
            }
            // Sets the arc maximum to box 2's track count. An index chosen for another box may
            // then fall outside this box's range.
            configureTrackBar(2);
            resolveColorBoxButtons(2);
        }
        else
        {
            Toast.makeText(this, R.string.box_is_not_available,Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Same flow as showTracksBox1 for box 3, using mArrayBox3 and mAdapterBox3 and finishing with
     * boxContext set to 3.
     */
    public void showTracksBox3(View v)
    {
        if(mPickedBox3.getUuid()!=null)
        {
            if(mArrayBox3.size()<1)
            {
                if(dropListContainerAtSetBoxHome.isExpanded()) dropListContainerAtSetBoxHome.toggle();
                Toast.makeText(this, R.string.no_track_yet,Toast.LENGTH_SHORT ).show();
            }
            else
            {
                //If the list is open for another box, just swap its content
                if(dropListContainerAtSetBoxHome.isExpanded() && boxContext!=3)
                {
                    mRecyclerBoxAtSetBoxHome.setAdapter(mAdapterBox3);
                }
                //Otherwise toggle, change the content and toggle back
                else
                {
                    dropListContainerAtSetBoxHome.toggle();
                    mRecyclerBoxAtSetBoxHome.setAdapter(mAdapterBox3);
                    dropListContainerAtSetBoxHome.toggle();
                }
            }
            // Called even when the list is empty, so picking a box with no faults yet still makes
            // it active for the next add.
            configureTrackBar(3);
            resolveColorBoxButtons(3);
        }
        else
        {
            Toast.makeText(this, R.string.box_is_not_available,Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * With state true the button gets the white, unselected look with default text; with false it
     * gets the green, selected look with white text. Callers pass the fault's flag before clearing
     * it, so a selected fault is painted off. The shape is chosen by reference: grounded and
     * resistance are left, short circuit and PWM are middle, and any other button gets the right
     * shape. Example: changeButtonColor(mButtonGrounded, true) sets button_white_left.
     */
    public void changeButtonColor(Button targetButton,boolean state)
    {
        if(state==true)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if(targetButton==mButtonGrounded) targetButton.setBackground(getDrawable(R.drawable.button_white_left));
                else if(targetButton==mButtonResistance) targetButton.setBackground(getDrawable(R.drawable.button_white_left));
                else if(targetButton==mButtonShortCircuit) targetButton.setBackground(getDrawable(R.drawable.button_white_middle));
                else if(targetButton==mButtonPWM) targetButton.setBackground(getDrawable(R.drawable.button_white_middle));
                else targetButton.setBackground(getDrawable(R.drawable.button_white_right));
            }
            else
            {
                if(targetButton==mButtonGrounded) targetButton.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                else if(targetButton==mButtonResistance) targetButton.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                else if(targetButton==mButtonShortCircuit) targetButton.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                else if(targetButton==mButtonPWM) targetButton.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                else targetButton.setBackground(getResources().getDrawable(R.drawable.button_white_right));
            }
            targetButton.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this,R.color.default_color_text));
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if(targetButton==mButtonGrounded) targetButton.setBackground(getDrawable(R.drawable.button_green_left));
                else if(targetButton==mButtonResistance) targetButton.setBackground(getDrawable(R.drawable.button_green_left));
                else if(targetButton==mButtonShortCircuit) targetButton.setBackground(getDrawable(R.drawable.button_green_middle));
                else if(targetButton==mButtonPWM) targetButton.setBackground(getDrawable(R.drawable.button_green_middle));
                else targetButton.setBackground(getDrawable(R.drawable.button_green_right));
            }
            else
            {
                if(targetButton==mButtonGrounded) targetButton.setBackground(getResources().getDrawable(R.drawable.button_green_left));
                else if(targetButton==mButtonResistance) targetButton.setBackground(getResources().getDrawable(R.drawable.button_green_left));
                else if(targetButton==mButtonShortCircuit) targetButton.setBackground(getResources().getDrawable(R.drawable.button_green_middle));
                else if(targetButton==mButtonPWM) targetButton.setBackground(getResources().getDrawable(R.drawable.button_green_middle));
                else targetButton.setBackground(getResources().getDrawable(R.drawable.button_green_right));
            }
            targetButton.setTextColor(ContextCompat.getColor(ActivitySetupTracks.this, R.color.white));
        }
    }

    /**
     * Toggles the grounded fault. Switching it on repaints all six buttons through selector 1.
     * Switching it off repaints only this button, which is enough because no other fault can be
     * selected at that time. Example: with grounded on, tapping short circuit paints grounded
     * white and short circuit green, and leaves only stateShortCircuit true.
     */
    public void clickGrounded(View v)
    {
        if(stateGrounded==true)
        {
            changeButtonColor(mButtonGrounded,stateGrounded);
            mSeekRoundedAtBoxTrack.setTypeLabel("");
        }
        else
        {
            resolveColorFaultButtons(1);
            mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getString(R.string.grounded));
        }
        // Grounded takes no value, so the label is emptied and the value bar disabled whichever
        // way it was toggled.
        txtLabelBarAtBoxTrack.setText(R.string.empty);
        mSeekBarResistance.setEnabled(false);
        // Flipped after the repaint above, which used the old value to choose between painting the
        // button off and repainting all six.
        stateGrounded = !stateGrounded;
        stateShortCircuit = false;
        stateOpenCircuit = false;
        stateResistance = false;
        statePwm = false;
        stateVoltageDivider = false;
    }

    /**
     * Same toggle as clickGrounded, with selector 2 and the short-circuit label. The add methods
     * save this fault as ACTION_PULL_UP.
     */
    public void clickShortCircuit(View v)
    {
        if(stateShortCircuit==true)
        {
            changeButtonColor(mButtonShortCircuit,stateShortCircuit);
            mSeekRoundedAtBoxTrack.setTypeLabel("");
        }
        else
        {
            resolveColorFaultButtons(2);
            mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getString(R.string.short_circuit));
        }
        txtLabelBarAtBoxTrack.setText(R.string.empty);
        mSeekBarResistance.setEnabled(false);
        stateGrounded = false;
        stateShortCircuit = !stateShortCircuit;
        stateOpenCircuit = false;
        stateResistance = false;
        statePwm = false;
        stateVoltageDivider = false;
    }

    /**
     * Same toggle as clickGrounded, with selector 3 and the open-circuit label. The add methods
     * save this fault as ACTION_OPEN_CIRCUIT.
     */
    public void clickOpenCircuit(View v)
    {
        if(stateOpenCircuit==true)
        {
            changeButtonColor(mButtonOpenCircuit,stateOpenCircuit);
            mSeekRoundedAtBoxTrack.setTypeLabel("");
        }
        else
        {
            resolveColorFaultButtons(3);
            mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getString(R.string.open_circuit));
        }
        txtLabelBarAtBoxTrack.setText(R.string.empty);
        mSeekBarResistance.setEnabled(false);
        stateGrounded = false;
        stateShortCircuit = false;
        stateOpenCircuit = !stateOpenCircuit;
        stateResistance = false;
        statePwm = false;
        stateVoltageDivider = false;
    }

    public void clickResistance(View v)
    {
        setResistance();
    }

    /**
     * Switching resistance off clears all flags. Switching it on selects it and opens a dialog for
     * the value. Confirming an empty field keeps resistance selected with "0.0". A number is
     * stored and enables the value bar. Any other text shows a toast and deselects. Cancel resets
     * the value to "0.0" and deselects.
     */
    private void setResistance()
    {
        if(stateResistance==true)
        {
            changeButtonColor(mButtonResistance,stateResistance);
            mSeekRoundedAtBoxTrack.setTypeLabel("");

            stateGrounded = false;
            stateShortCircuit = false;
            stateOpenCircuit = false;
            stateResistance = false;
            statePwm = false;
            stateVoltageDivider = false;
        }
        else
        {
            resolveColorFaultButtons(4);
            mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getString(R.string.resistance));

            stateGrounded = false;
            stateShortCircuit = false;
            stateOpenCircuit = false;
            // This branch runs only when stateResistance was false, so negating it sets it to
            // true.
            stateResistance = !stateResistance;
            statePwm = false;
            stateVoltageDivider = false;

            // A fresh builder and input each time, so the dialog never shows the text typed last
            // time.
            mResistanceAlert = new AlertDialog.Builder(ActivitySetupTracks.this);
            mEdtResistanceValue = new EditText(ActivitySetupTracks.this);

            mResistanceAlert.setTitle(R.string.resistance_format_input);
            mResistanceAlert.setView(mEdtResistanceValue);

            mResistanceAlert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    String temp = mEdtResistanceValue.getText().toString();
                    // An empty confirm keeps resistance selected with "0.0". The add methods then
                    // accept it only if the track's potentiometer range includes 0.
                    if(temp.equals(""))
                    {
                        mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getText(R.string.resistance)+": 0.0");
                        mResistanceValue = "0.0";
                    }
                    else if(isNumeric(temp))
                    {
                        // isNumeric accepts forms like "12" or "-4.7". "12.", ".5" and "1e3" all
                        // fall to the error branch below.
                        mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getText(R.string.resistance)+": "+temp);
                        mResistanceValue = temp;

                        txtLabelBarAtBoxTrack.setText(R.string.resistance);
                        mSeekBarResistance.setEnabled(true);
                    }
                    else
                    {
                        Toast.makeText(ActivitySetupTracks.this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        // stateResistance is still true at this point, so the button is painted in
                        // its unselected look before the flags are cleared.
                        changeButtonColor(mButtonResistance,stateResistance);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");

                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                }
            });

            mResistanceAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Canceled.
                    mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getText(R.string.resistance)+": 0.0");
                    mResistanceValue = "0.0";
                    // Deselects with the same pattern as the error branch of the confirm listener:
                    // the button is painted while the flag is still true, and then all flags are
                    // cleared.
                    changeButtonColor(mButtonResistance, stateResistance);
                    mSeekRoundedAtBoxTrack.setTypeLabel("");

                    stateGrounded = false;
                    stateShortCircuit = false;
                    stateOpenCircuit = false;
                    stateResistance = false;
                    statePwm = false;
                    stateVoltageDivider = false;
                }
            });

            // If the dialog is dismissed without using either button, neither listener runs.
            // Resistance then stays selected, and mResistanceValue keeps its earlier content, "0.0"
            // before any confirm.
            mResistanceAlert.show();
        }
        // AlertDialog.show returns without waiting for a button, so these lines log the flags as
        // they stand before the user answers the dialog.
        Log.d("ecgfs","stateGrounded"+stateGrounded);
        Log.d("ecgfs","stateShortCircuit"+stateShortCircuit);
        Log.d("ecgfs","stateOpenCircuit"+stateOpenCircuit);
        Log.d("ecgfs","stateResistance"+stateResistance);
        Log.d("ecgfs","statePwm"+statePwm);
        Log.d("ecgfs","stateVoltageDivider"+stateVoltageDivider);
    }

    /**
     * Same pattern as setResistance for PWM. Confirming stores the typed text in mPWMValue, and
     * cancel or bad text deselects the fault. The value is range-checked against the track's pwm
     * minimum and maximum only when add is pressed.
     */
    public void clickPWM(View v)
    {
        if(statePwm==true)
        {
            changeButtonColor(mButtonPWM,statePwm);
            mSeekRoundedAtBoxTrack.setTypeLabel("");

            stateGrounded = false;
            stateShortCircuit = false;
            stateOpenCircuit = false;
            stateResistance = false;
            statePwm = false;
            stateVoltageDivider = false;
        }
        else
        {
            resolveColorFaultButtons(5);
            mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getString(R.string.pwm));

            stateGrounded = false;
            stateShortCircuit = false;
            stateOpenCircuit = false;
            stateResistance = false;
            // stateResistance was cleared on the line above, so negating it makes statePwm true.
            statePwm = !stateResistance;
            stateVoltageDivider = false;

            mPWMAlert = new AlertDialog.Builder(ActivitySetupTracks.this);
            mEdtPWMValue = new EditText(ActivitySetupTracks.this);

            mPWMAlert.setTitle(R.string.pwm_format_input);
            mPWMAlert.setView(mEdtPWMValue);

            mPWMAlert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    String temp = mEdtPWMValue.getText().toString();
                    // An empty confirm keeps PWM selected with "0.0" as its value.
                    if(temp.equals(""))
                    {
                        mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getText(R.string.pwm)+": 0.0");
                        mPWMValue = "0.0";
                    }
                    else if(isNumeric(temp))
                    {
                        mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getText(R.string.pwm)+": "+temp);
                        mPWMValue = temp;
                        txtLabelBarAtBoxTrack.setText(R.string.pwm);
                    }
                    else
                    {
                        Toast.makeText(ActivitySetupTracks.this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        // statePwm is still true here, so the button goes back to its unselected
                        // look before the flags are cleared.
                        changeButtonColor(mButtonPWM,statePwm);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");

                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;

                    }
                }
            });

            mPWMAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Canceled.
                    mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getText(R.string.pwm)+": 0.0");
                    mPWMValue = "0.0";
                    changeButtonColor(mButtonPWM,statePwm);
                    mSeekRoundedAtBoxTrack.setTypeLabel("");

                    stateGrounded = false;
                    stateShortCircuit = false;
                    stateOpenCircuit = false;
                    stateResistance = false;
                    statePwm = false;
                    stateVoltageDivider = false;
                }
            });

            mPWMAlert.show();
        }
    }

    /**
     * Same pattern as setResistance for the voltage divider. Confirming stores the typed text in
     * mVoltageDividerValue and enables the value bar. The add methods check it against the track's
     * potential divider minimum and maximum.
     */
    public void clickVoltageDivider(View v)
    {
        if(stateVoltageDivider==true)
        {
            changeButtonColor(mButtonVoltageDivider,stateVoltageDivider);
            mSeekRoundedAtBoxTrack.setTypeLabel("");

            stateGrounded = false;
            stateShortCircuit = false;
            stateOpenCircuit = false;
            stateResistance = false;
            statePwm = false;
            stateVoltageDivider = false;
        }
        else
        {
            resolveColorFaultButtons(6);
            mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getString(R.string.voltage_divider));

            stateGrounded = false;
            stateShortCircuit = false;
            stateOpenCircuit = false;
            stateResistance = false;
            statePwm = false;
            // This branch runs only when stateVoltageDivider was false, so it becomes true here.
            stateVoltageDivider = !stateVoltageDivider;

            mVoltageDividerAlert = new AlertDialog.Builder(ActivitySetupTracks.this);
            mEdtVoltageDividerValue = new EditText(ActivitySetupTracks.this);

            mVoltageDividerAlert.setTitle(R.string.voltage_divider_format_input);
            mVoltageDividerAlert.setView(mEdtVoltageDividerValue);

            mVoltageDividerAlert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    String temp = mEdtVoltageDividerValue.getText().toString();
                    // An empty confirm keeps the fault selected with "0.0", which passes the add
                    // check only if the track's range includes 0.
                    if(temp.equals(""))
                    {
                        mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getText(R.string.voltage_divider)+": 0.0");
                        mVoltageDividerValue = "0.0";
                    }
                    else if(isNumeric(temp))
                    {
                        mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getText(R.string.voltage_divider)+": "+temp);
                        mVoltageDividerValue = temp;
                        txtLabelBarAtBoxTrack.setText(R.string.voltage_divider);
                        mSeekBarResistance.setEnabled(true);
                    }
                    else
                    {
                        Toast.makeText(ActivitySetupTracks.this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        // The flag is still true here, so the button is painted off before all
                        // flags are cleared.
                        changeButtonColor(mButtonVoltageDivider,stateVoltageDivider);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");

                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                }
            });

            mVoltageDividerAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Canceled.
                    mSeekRoundedAtBoxTrack.setTypeLabel(getResources().getText(R.string.voltage_divider)+": 0.0");
                    mVoltageDividerValue = "0.0";
                    changeButtonColor(mButtonVoltageDivider,stateVoltageDivider);
                    mSeekRoundedAtBoxTrack.setTypeLabel("");

                    stateGrounded = false;
                    stateShortCircuit = false;
                    stateOpenCircuit = false;
                    stateResistance = false;
                    statePwm = false;
                    stateVoltageDivider = false;
                }
            });

            mVoltageDividerAlert.show();
        }
    }



    /**
     * Leaves for the box-home screen with "false" as previousStatus, so a later fillDropTracks
     * call with that value would not take lists from these scenarios. finish removes this screen
     * from the back stack.
     */
    public void boxHome(View v)
    {
        Intent it = new Intent(this,ActivityBoxHome.class);
        it.putExtra("previousStatus", "false");
        it.putExtra("mPickedTestSession",mPickedTestSession);

        it.putExtra("mPickedConnectorBox1",mPickedConnectorBox1);
        it.putExtra("mPickedConnectorBox2",mPickedConnectorBox2);
        it.putExtra("mPickedConnectorBox3",mPickedConnectorBox3);

        it.putExtra("mPickedBox1",mPickedBox1);
        it.putExtra("mPickedBox2",mPickedBox2);
        it.putExtra("mPickedBox3",mPickedBox3);

        // putExtra keeps the object a field refers to at that moment. createBoxScenarios replaces
        // all three scenario objects, so it must run before the three scenario extras are added.
        createBoxScenarios();

        it.putExtra("mNewScenarioBox1",mNewScenarioBox1);
        it.putExtra("mNewScenarioBox2",mNewScenarioBox2);
        it.putExtra("mNewScenarioBox3",mNewScenarioBox3);

        startActivity(it);
        finish();
    }

    /**
     * Replaces all three scenarios with new objects and fills in only those whose box has a uuid.
     * The box ID, label, template, cable, session, this screen's fault list and empty notes are
     * copied in. An unused box's scenario is left with no session ID, which is how fillDropTracks
     * recognises it on return. For each used box, mPickedTestSession and that box's connector must
     * be non-null.
     */
    private void createBoxScenarios(){
        mNewScenarioBox1 = new BoxScenario();
        mNewScenarioBox2 = new BoxScenario();
        mNewScenarioBox3 = new BoxScenario();

        if(mPickedBox1.getUuid()!=null)
        {
            mNewScenarioBox1.setBoxID(mPickedBox1.getUuid());
            mNewScenarioBox1.setBoxLabel(mPickedBox1.getLabel());
            mNewScenarioBox1.setBoxTemplateID(mPickedBox1.getBoxTemplateID());
            mNewScenarioBox1.setCableID(mPickedConnectorBox1.getUuid());
            mNewScenarioBox1.setTestSessionID(mPickedTestSession.getUuid());
            mNewScenarioBox1.setTracks(mArrayBox1);
            mNewScenarioBox1.setInstructorNotes("");
            mNewScenarioBox1.setStudentNotes("");
        }

        if(mPickedBox2.getUuid()!=null)
        {
            mNewScenarioBox2.setBoxID(mPickedBox2.getUuid());
            mNewScenarioBox2.setBoxLabel(mPickedBox2.getLabel());
            mNewScenarioBox2.setBoxTemplateID(mPickedBox2.getBoxTemplateID());
            mNewScenarioBox2.setCableID(mPickedConnectorBox2.getUuid());
            mNewScenarioBox2.setTestSessionID(mPickedTestSession.getUuid());
            mNewScenarioBox2.setTracks(mArrayBox2);
            mNewScenarioBox2.setInstructorNotes("");
            mNewScenarioBox2.setStudentNotes("");
        }

        if(mPickedBox3.getUuid()!=null)
        {
            mNewScenarioBox3.setBoxID(mPickedBox3.getUuid());
            mNewScenarioBox3.setBoxLabel(mPickedBox3.getLabel());
            mNewScenarioBox3.setBoxTemplateID(mPickedBox3.getBoxTemplateID());
            mNewScenarioBox3.setCableID(mPickedConnectorBox3.getUuid());
            mNewScenarioBox3.setTestSessionID(mPickedTestSession.getUuid());
            mNewScenarioBox3.setTracks(mArrayBox3);
            mNewScenarioBox3.setInstructorNotes("");
            mNewScenarioBox3.setStudentNotes("");
        }
    }

    /**
     * Sends the add press to the active box. The three checks are separate ifs, but boxContext
     * does not change in between, so at most one runs; a value other than 1..3 does nothing.
     */
    public void addTrackToBox(View v) {
        if (boxContext == 1) addTrackToBox1();
        if (boxContext == 2) addTrackToBox2();
        if (boxContext == 3) addTrackToBox3();
    }

    /**
     * Adds the selected fault to the track under the arc in box 1. It stops with a toast when no
     * fault is selected or that track already has a fault in box 1. It also stops when no track
     * has that index or the track does not support the fault. Faults without a value are added at
     * once. Value faults parse the stored dialog text and are added only inside the track's
     * inclusive range. Once past the in-use check, the fault is deselected whatever the outcome.
     */
    private void addTrackToBox1(){
        boolean isSupported = false;
        // Read before the fault check here; boxes 2 and 3 read it after. Nothing changes the arc
        // in between, so the index is the same either way.
        int index = mSeekRoundedAtBoxTrack.getProgress();

        if(!stateGrounded && !stateShortCircuit && !stateOpenCircuit && !stateResistance && !statePwm && !stateVoltageDivider){
            Toast.makeText(this, R.string.select_fault, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // One fault per track index per box. A second fault on the same track ends at the
            // toast below.
            if(!isIndexInUse(mArrayBox1,index))
            {
                for(int i=0;i<mPickedBox1.getTracks().size();i++){
                    // The index is compared as text. Progress 3 becomes "3", which matches a JSON
                    // index of 3 or "3" but not "03" or "3.0".
                    if(mPickedBox1.getTracks().get(i).getIndex().equals(""+index)){
                        if(stateGrounded && mPickedBox1.getTracks().get(i).isPullDown()) isSupported = true;
                        if(stateShortCircuit && mPickedBox1.getTracks().get(i).isPullUp()) isSupported = true;
                        if(stateOpenCircuit && mPickedBox1.getTracks().get(i).isOpenCircuit()) isSupported = true;
                        if(stateResistance && mPickedBox1.getTracks().get(i).isPotentiometer()) isSupported = true;
                        if(statePwm && mPickedBox1.getTracks().get(i).isPwm()) isSupported = true;
                        if(stateVoltageDivider && mPickedBox1.getTracks().get(i).isVoltageDivider()) isSupported = true;
                        // Stops at the first track with this index. If no track matches,
                        // isSupported stays false and the not-supported branch runs.
                        break;
                    }
                }

                if(isSupported){
                    BasicTrack basicTrack = new BasicTrack();
                    basicTrack.setIndex(index);
                    // The blocks below are separate ifs, but each one clears every flag at its
                    // end. Only the block for the selected fault therefore runs.
                    if (stateGrounded) {
                        basicTrack.setAction(ACTION_PULL_DOWN);
                        mArrayBox1.add(basicTrack);
                        mAdapterBox1.notifyDataSetChanged();
                        Toast.makeText(this, basicTrack.getActionName(this) + " " + getString(R.string.was_added_box_1), Toast.LENGTH_SHORT).show();
                        // stateGrounded is still true here, so the button gets its unselected look
                        // before the flags are cleared.
                        changeButtonColor(mButtonGrounded, stateGrounded);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if (stateShortCircuit) {
                        basicTrack.setAction(ACTION_PULL_UP);
                        mArrayBox1.add(basicTrack);
                        mAdapterBox1.notifyDataSetChanged();
                        Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_1), Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonShortCircuit, stateShortCircuit);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateOpenCircuit){
                        basicTrack.setAction(ACTION_OPEN_CIRCUIT);
                        mArrayBox1.add(basicTrack);
                        mAdapterBox1.notifyDataSetChanged();
                        Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_1), Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonOpenCircuit, stateOpenCircuit);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateResistance){
                        // Once isSupported is true a track with this index exists, so the loop
                        // below always sets both bounds before the range check.
                        float temp = 0.0f;
                        float potentiometerValueMin = 0.0f;
                        float potentiometerValueMax = 0.0f;
                        // The stored text is either "0.0" or text that already passed isNumeric in
                        // the dialog. This check is the last guard before Float.valueOf.
                        if(isNumeric(mResistanceValue))
                        {
                            temp = Float.valueOf(mResistanceValue);
                            for(int i=0;i<mPickedBox1.getTracks().size();i++){
                                if(mPickedBox1.getTracks().get(i).getIndex().equals(""+index)){
                                    // Float.valueOf throws NumberFormatException when a bound is
                                    // "", which happens when the track's JSON had no value for it.
                                    potentiometerValueMin=Float.valueOf(mPickedBox1.getTracks().get(i).getPotentiometerValueMin());
                                    potentiometerValueMax=Float.valueOf(mPickedBox1.getTracks().get(i).getPotentiometerValueMax());
                                }
                            }

                            basicTrack.setAction(ACTION_POTENTIOMETER);
                            // The range is inclusive. Example: min "0" and max "100" accept "100"
                            // and reject "100.5" with the out-of-range toast, and the BasicTrack
                            // is then dropped unused.
                            if(temp>=potentiometerValueMin && temp<=potentiometerValueMax){
                                basicTrack.setValue(temp);
                                mArrayBox1.add(basicTrack);
                                mAdapterBox1.notifyDataSetChanged();
                                Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_1), Toast.LENGTH_SHORT).show();
                            }
                            else Toast.makeText(this, R.string.value_outside_the_range, Toast.LENGTH_SHORT).show();
                        }
                        else Toast.makeText(this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        // Runs after an add, an out-of-range value or a non-numeric value alike.
                        // To retry, the user must select resistance and enter a value again.
                        changeButtonColor(mButtonResistance, stateResistance);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(statePwm){
                        float temp = 0.0f;
                        float pwmValueMin = 0.0f;
                        float pwmValueMax = 0.0f;
                        // PWM follows the resistance steps, using mPWMValue and the track's pwm
                        // minimum and maximum.
                        if(isNumeric(mPWMValue))
                        {
                            temp = Float.valueOf(mPWMValue);
                            for(int i=0;i<mPickedBox1.getTracks().size();i++){
                                if(mPickedBox1.getTracks().get(i).getIndex().equals(""+index)){
                                    pwmValueMin=Float.valueOf(mPickedBox1.getTracks().get(i).getPwmValueMin());
                                    pwmValueMax=Float.valueOf(mPickedBox1.getTracks().get(i).getPwmValueMax());
                                }
                            }

                            basicTrack.setAction(ACTION_PWM);
                            // Example: pwm min "10" and max "90" with "50" typed adds a PWM fault
                            // with value 50.0 to box 1's list.
                            if(temp>=pwmValueMin && temp<=pwmValueMax){
                                basicTrack.setValue(temp);
                                mArrayBox1.add(basicTrack);
                                mAdapterBox1.notifyDataSetChanged();
                                Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_1), Toast.LENGTH_SHORT).show();
                            }
                            else Toast.makeText(this, R.string.value_outside_the_range, Toast.LENGTH_SHORT).show();
                        }
                        else Toast.makeText(this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonPWM, statePwm);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateVoltageDivider){
                        float temp = 0.0f;
                        float voltageDividerMin = 0.0f;
                        float voltageDividerMax = 0.0f;
                        // Voltage divider follows the same steps, using mVoltageDividerValue and
                        // the track's potential divider bounds.
                        if(isNumeric(mVoltageDividerValue))
                        {
                            temp = Float.valueOf(mVoltageDividerValue);
                            for(int i=0;i<mPickedBox1.getTracks().size();i++){
                                if(mPickedBox1.getTracks().get(i).getIndex().equals(""+index)){
                                    voltageDividerMin=Float.valueOf(mPickedBox1.getTracks().get(i).getPotentialDividerValueMin());
                                    voltageDividerMax=Float.valueOf(mPickedBox1.getTracks().get(i).getPotentialDividerValueMax());
                                }
                            }

                            basicTrack.setAction(ACTION_VOLTAGE_DIVIDER);
                            // Example: bounds "0" and "5" with "5.1" typed give the out-of-range
                            // toast, and nothing is added.
                            if(temp>=voltageDividerMin && temp<=voltageDividerMax){
                                basicTrack.setValue(temp);
                                mArrayBox1.add(basicTrack);
                                mAdapterBox1.notifyDataSetChanged();
                                Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_1), Toast.LENGTH_SHORT).show();
                            }
                            else Toast.makeText(this, R.string.value_outside_the_range, Toast.LENGTH_SHORT).show();
                        }
                        else Toast.makeText(this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonVoltageDivider, stateVoltageDivider);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                }
                else
                {
                    // Reached when the track does not accept the fault or no track has this index.
                    // The else-if chain paints the one selected button off, then all flags are
                    // cleared.
                    if(stateGrounded) changeButtonColor(mButtonGrounded, stateGrounded);
                    else if(stateShortCircuit) changeButtonColor(mButtonShortCircuit, stateShortCircuit);
                    else if(stateOpenCircuit) changeButtonColor(mButtonOpenCircuit, stateOpenCircuit);
                    else if(stateResistance) changeButtonColor(mButtonResistance, stateResistance);
                    else if(statePwm) changeButtonColor(mButtonPWM, statePwm);
                    else if(stateVoltageDivider) changeButtonColor(mButtonVoltageDivider, stateVoltageDivider);
                    stateGrounded = false;
                    stateShortCircuit = false;
                    stateOpenCircuit = false;
                    stateResistance = false;
                    statePwm = false;
                    stateVoltageDivider = false;
                    Toast.makeText(this, R.string.fault_not_supported_in_track, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // The fault stays selected here, so the user can move the arc to another track and
                // press add again.
                Toast.makeText(this, R.string.track_in_use, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same checks and outcomes as addTrackToBox1, applied to box 2's tracks, list and adapter,
     * with box 2's toast text. One addition: every new BasicTrack first takes the value bar's
     * progress as its value.
     */
    private void addTrackToBox2(){
        boolean isSupported = false;
        if(!stateGrounded && !stateShortCircuit && !stateOpenCircuit && !stateResistance && !statePwm && !stateVoltageDivider){
            Toast.makeText(this, R.string.select_fault, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The index is taken only once a fault is selected. The selection can't change before
            // it is used below.
            int index = mSeekRoundedAtBoxTrack.getProgress();
            if(!isIndexInUse(mArrayBox2,index))
            {
                for(int i=0;i<mPickedBox2.getTracks().size();i++){
                    // Example: with progress 7 the loop looks for the box 2 track whose index
                    // reads "7". The first such track decides support.
                    if(mPickedBox2.getTracks().get(i).getIndex().equals(""+index)){
                        if(stateGrounded && mPickedBox2.getTracks().get(i).isPullDown()) isSupported = true;
                        if(stateShortCircuit && mPickedBox2.getTracks().get(i).isPullUp()) isSupported = true;
                        if(stateOpenCircuit && mPickedBox2.getTracks().get(i).isOpenCircuit()) isSupported = true;
                        if(stateResistance && mPickedBox2.getTracks().get(i).isPotentiometer()) isSupported = true;
                        if(statePwm && mPickedBox2.getTracks().get(i).isPwm()) isSupported = true;
                        if(stateVoltageDivider && mPickedBox2.getTracks().get(i).isVoltageDivider()) isSupported = true;
                        break;
                    }
                }

                if(isSupported){
                    BasicTrack basicTrack = new BasicTrack();
                    basicTrack.setIndex(index);
                    // Pull-down, pull-up and open-circuit faults added to box 2 keep this progress
                    // as their value. Value faults overwrite it with the typed number before they
                    // are added.
                    basicTrack.setValue(mSeekBarResistance.getProgress());

                    if(stateGrounded){
                        basicTrack.setAction(ACTION_PULL_DOWN);
                        mArrayBox2.add(basicTrack);
                        mAdapterBox2.notifyDataSetChanged();
                        Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_2), Toast.LENGTH_SHORT).show();
                        // The flag is still true, so changeButtonColor paints grounded off before
                        // the flags are cleared.
                        changeButtonColor(mButtonGrounded,stateGrounded);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateShortCircuit){
                        basicTrack.setAction(ACTION_PULL_UP);
                        mArrayBox2.add(basicTrack);
                        mAdapterBox2.notifyDataSetChanged();
                        Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_2), Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonShortCircuit, stateShortCircuit);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateOpenCircuit){
                        basicTrack.setAction(ACTION_OPEN_CIRCUIT);
                        mArrayBox2.add(basicTrack);
                        mAdapterBox2.notifyDataSetChanged();
                        Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_2), Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonOpenCircuit, stateOpenCircuit);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateResistance){
                        float temp = 0.0f;
                        float potentiometerValueMin = 0.0f;
                        float potentiometerValueMax = 0.0f;
                        // Example: "2.2" typed with potentiometer bounds "1" and "10" adds a
                        // resistance fault whose value 2.2 replaces the value bar's progress.
                        if(isNumeric(mResistanceValue))
                        {
                            temp = Float.valueOf(mResistanceValue);
                            for(int i=0;i<mPickedBox2.getTracks().size();i++){
                                if(mPickedBox2.getTracks().get(i).getIndex().equals(""+index)){
                                    potentiometerValueMin=Float.valueOf(mPickedBox2.getTracks().get(i).getPotentiometerValueMin());
                                    potentiometerValueMax=Float.valueOf(mPickedBox2.getTracks().get(i).getPotentiometerValueMax());
                                }
                            }

                            basicTrack.setAction(ACTION_POTENTIOMETER);
                            if(temp>=potentiometerValueMin && temp<=potentiometerValueMax){
                                basicTrack.setValue(temp);
                                mArrayBox2.add(basicTrack);
                                mAdapterBox2.notifyDataSetChanged();
                                Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_2), Toast.LENGTH_SHORT).show();
                            }
                            else Toast.makeText(this, R.string.value_outside_the_range, Toast.LENGTH_SHORT).show();
                        }
                        else Toast.makeText(this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonResistance, stateResistance);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(statePwm){
                        float temp = 0.0f;
                        float pwmValueMin = 0.0f;
                        float pwmValueMax = 0.0f;
                        if(isNumeric(mPWMValue))
                        {
                            temp = Float.valueOf(mPWMValue);
                            for(int i=0;i<mPickedBox2.getTracks().size();i++){
                                if(mPickedBox2.getTracks().get(i).getIndex().equals(""+index)){
                                    pwmValueMin=Float.valueOf(mPickedBox2.getTracks().get(i).getPwmValueMin());
                                    pwmValueMax=Float.valueOf(mPickedBox2.getTracks().get(i).getPwmValueMax());
                                }
                            }

                            basicTrack.setAction(ACTION_PWM);
                            // Both bounds are inclusive: with pwm bounds "0" and "100", a typed
                            // "0" is accepted.
                            if(temp>=pwmValueMin && temp<=pwmValueMax){
                                basicTrack.setValue(temp);
                                mArrayBox2.add(basicTrack);
                                mAdapterBox2.notifyDataSetChanged();
                                Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_2), Toast.LENGTH_SHORT).show();
                            }
                            else Toast.makeText(this, R.string.value_outside_the_range, Toast.LENGTH_SHORT).show();
                        }
                        else Toast.makeText(this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonPWM, statePwm);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateVoltageDivider){
                        float temp = 0.0f;
                        float voltageDividerMin = 0.0f;
                        float voltageDividerMax = 0.0f;
                        if(isNumeric(mVoltageDividerValue))
                        {
                            temp = Float.valueOf(mVoltageDividerValue);
                            for(int i=0;i<mPickedBox2.getTracks().size();i++){
                                if(mPickedBox2.getTracks().get(i).getIndex().equals(""+index)){
                                    voltageDividerMin=Float.valueOf(mPickedBox2.getTracks().get(i).getPotentialDividerValueMin());
                                    voltageDividerMax=Float.valueOf(mPickedBox2.getTracks().get(i).getPotentialDividerValueMax());
                                }
                            }

                            basicTrack.setAction(ACTION_VOLTAGE_DIVIDER);
                            // A number too long for a float is parsed by Float.valueOf as
                            // Infinity, which is above any finite maximum and ends at the
                            // out-of-range toast.
                            if(temp>=voltageDividerMin && temp<=voltageDividerMax){
                                basicTrack.setValue(temp);
                                mArrayBox2.add(basicTrack);
                                mAdapterBox2.notifyDataSetChanged();
                                Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_2), Toast.LENGTH_SHORT).show();
                            }
                            else Toast.makeText(this, R.string.value_outside_the_range, Toast.LENGTH_SHORT).show();
                        }
                        else Toast.makeText(this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonVoltageDivider, stateVoltageDivider);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                }
                else
                {
                    // Only the selected fault's button is repainted, since at most one flag can be
                    // true.
                    if(stateGrounded) changeButtonColor(mButtonGrounded, stateGrounded);
                    else if(stateShortCircuit) changeButtonColor(mButtonShortCircuit, stateShortCircuit);
                    else if(stateOpenCircuit) changeButtonColor(mButtonOpenCircuit, stateOpenCircuit);
                    else if(stateResistance) changeButtonColor(mButtonResistance, stateResistance);
                    else if(statePwm) changeButtonColor(mButtonPWM, statePwm);
                    else if(stateVoltageDivider) changeButtonColor(mButtonVoltageDivider, stateVoltageDivider);
                    stateGrounded = false;
                    stateShortCircuit = false;
                    stateOpenCircuit = false;
                    stateResistance = false;
                    statePwm = false;
                    stateVoltageDivider = false;
                    Toast.makeText(this, R.string.fault_not_supported_in_track, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // The fault stays selected so the user can pick a free track on box 2 and try
                // again.
                Toast.makeText(this, R.string.track_in_use, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same checks and outcomes as addTrackToBox2, applied to box 3's tracks, list and adapter,
     * with box 3's toast text. Each new BasicTrack again starts with the value bar's progress as
     * its value.
     */
    private void addTrackToBox3(){
        boolean isSupported = false;
        if(!stateGrounded && !stateShortCircuit && !stateOpenCircuit && !stateResistance && !statePwm && !stateVoltageDivider){
            Toast.makeText(this, R.string.select_fault, Toast.LENGTH_SHORT).show();
        }
        else
        {
            int index = mSeekRoundedAtBoxTrack.getProgress();
            // isIndexInUse checks only box 3's list. The same index may already hold a fault on
            // box 1 or box 2.
            if(!isIndexInUse(mArrayBox3,index))
            {
                for(int i=0;i<mPickedBox3.getTracks().size();i++){
                    // Example: box 3 has tracks with indices "0" to "5". Progress 6 matches none
                    // of them, so support stays false and the not-supported toast is shown.
                    if(mPickedBox3.getTracks().get(i).getIndex().equals(""+index)){
                        if(stateGrounded && mPickedBox3.getTracks().get(i).isPullDown()) isSupported = true;
                        if(stateShortCircuit && mPickedBox3.getTracks().get(i).isPullUp()) isSupported = true;
                        if(stateOpenCircuit && mPickedBox3.getTracks().get(i).isOpenCircuit()) isSupported = true;
                        if(stateResistance && mPickedBox3.getTracks().get(i).isPotentiometer()) isSupported = true;
                        if(statePwm && mPickedBox3.getTracks().get(i).isPwm()) isSupported = true;
                        if(stateVoltageDivider && mPickedBox3.getTracks().get(i).isVoltageDivider()) isSupported = true;
                        break;
                    }
                }

                if(isSupported){
                    BasicTrack basicTrack = new BasicTrack();
                    basicTrack.setIndex(index);
                    // Kept as the value for faults without a typed number. The value branches
                    // below overwrite it when the typed number is in range.
                    basicTrack.setValue(mSeekBarResistance.getProgress());

                    if(stateGrounded){
                        basicTrack.setAction(ACTION_PULL_DOWN);
                        mArrayBox3.add(basicTrack);
                        mAdapterBox3.notifyDataSetChanged();
                        Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_3), Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonGrounded,stateGrounded);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateShortCircuit){
                        basicTrack.setAction(ACTION_PULL_UP);
                        mArrayBox3.add(basicTrack);
                        mAdapterBox3.notifyDataSetChanged();
                        Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_3), Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonShortCircuit, stateShortCircuit);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateOpenCircuit){
                        basicTrack.setAction(ACTION_OPEN_CIRCUIT);
                        mArrayBox3.add(basicTrack);
                        mAdapterBox3.notifyDataSetChanged();
                        Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_3), Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonOpenCircuit, stateOpenCircuit);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateResistance){
                        float temp = 0.0f;
                        float potentiometerValueMin = 0.0f;
                        float potentiometerValueMax = 0.0f;
                        // A leading or trailing space in the stored text passes isNumeric, which
                        // trims, and Float.valueOf also ignores surrounding whitespace.
                        if(isNumeric(mResistanceValue))
                        {
                            temp = Float.valueOf(mResistanceValue);
                            for(int i=0;i<mPickedBox3.getTracks().size();i++){
                                if(mPickedBox3.getTracks().get(i).getIndex().equals(""+index)){
                                    potentiometerValueMin=Float.valueOf(mPickedBox3.getTracks().get(i).getPotentiometerValueMin());
                                    potentiometerValueMax=Float.valueOf(mPickedBox3.getTracks().get(i).getPotentiometerValueMax());
                                }
                            }

                            basicTrack.setAction(ACTION_POTENTIOMETER);
                            if(temp>=potentiometerValueMin && temp<=potentiometerValueMax){
                                basicTrack.setValue(temp);
                                mArrayBox3.add(basicTrack);
                                mAdapterBox3.notifyDataSetChanged();
                                Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_3), Toast.LENGTH_SHORT).show();
                            }
                            else Toast.makeText(this, R.string.value_outside_the_range, Toast.LENGTH_SHORT).show();
                        }
                        else Toast.makeText(this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonResistance, stateResistance);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(statePwm){
                        float temp = 0.0f;
                        float pwmValueMin = 0.0f;
                        float pwmValueMax = 0.0f;
                        if(isNumeric(mPWMValue))
                        {
                            temp = Float.valueOf(mPWMValue);
                            for(int i=0;i<mPickedBox3.getTracks().size();i++){
                                if(mPickedBox3.getTracks().get(i).getIndex().equals(""+index)){
                                    pwmValueMin=Float.valueOf(mPickedBox3.getTracks().get(i).getPwmValueMin());
                                    pwmValueMax=Float.valueOf(mPickedBox3.getTracks().get(i).getPwmValueMax());
                                }
                            }

                            basicTrack.setAction(ACTION_PWM);
                            // Example: pwm bounds "20" and "80" with "-5" typed: isNumeric accepts
                            // the minus sign, and the range check then rejects the value.
                            if(temp>=pwmValueMin && temp<=pwmValueMax){
                                basicTrack.setValue(temp);
                                mArrayBox3.add(basicTrack);
                                mAdapterBox3.notifyDataSetChanged();
                                Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_3), Toast.LENGTH_SHORT).show();
                            }
                            else Toast.makeText(this, R.string.value_outside_the_range, Toast.LENGTH_SHORT).show();
                        }
                        else Toast.makeText(this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonPWM, statePwm);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                    if(stateVoltageDivider){
                        float temp = 0.0f;
                        float voltageDividerMin = 0.0f;
                        float voltageDividerMax = 0.0f;
                        if(isNumeric(mVoltageDividerValue))
                        {
                            temp = Float.valueOf(mVoltageDividerValue);
                            for(int i=0;i<mPickedBox3.getTracks().size();i++){
                                if(mPickedBox3.getTracks().get(i).getIndex().equals(""+index)){
                                    voltageDividerMin=Float.valueOf(mPickedBox3.getTracks().get(i).getPotentialDividerValueMin());
                                    voltageDividerMax=Float.valueOf(mPickedBox3.getTracks().get(i).getPotentialDividerValueMax());
                                }
                            }

                            basicTrack.setAction(ACTION_VOLTAGE_DIVIDER);
                            // Example: potential divider bounds "1.5" and "4.5" with "4.5" typed
                            // add a voltage divider fault with value 4.5 to box 3.
                            if(temp>=voltageDividerMin && temp<=voltageDividerMax){
                                basicTrack.setValue(temp);
                                mArrayBox3.add(basicTrack);
                                mAdapterBox3.notifyDataSetChanged();
                                Toast.makeText(this, basicTrack.getActionName(this)+" "+getString(R.string.was_added_box_3), Toast.LENGTH_SHORT).show();
                            }
                            else Toast.makeText(this, R.string.value_outside_the_range, Toast.LENGTH_SHORT).show();
                        }
                        else Toast.makeText(this, R.string.type_a_decimal_number, Toast.LENGTH_SHORT).show();
                        changeButtonColor(mButtonVoltageDivider, stateVoltageDivider);
                        mSeekRoundedAtBoxTrack.setTypeLabel("");
                        stateGrounded = false;
                        stateShortCircuit = false;
                        stateOpenCircuit = false;
                        stateResistance = false;
                        statePwm = false;
                        stateVoltageDivider = false;
                    }
                }
                else
                {
                    if(stateGrounded) changeButtonColor(mButtonGrounded, stateGrounded);
                    else if(stateShortCircuit) changeButtonColor(mButtonShortCircuit, stateShortCircuit);
                    else if(stateOpenCircuit) changeButtonColor(mButtonOpenCircuit, stateOpenCircuit);
                    else if(stateResistance) changeButtonColor(mButtonResistance, stateResistance);
                    else if(statePwm) changeButtonColor(mButtonPWM, statePwm);
                    else if(stateVoltageDivider) changeButtonColor(mButtonVoltageDivider, stateVoltageDivider);
                    stateGrounded = false;
                    stateShortCircuit = false;
                    stateOpenCircuit = false;
                    stateResistance = false;
                    statePwm = false;
                    stateVoltageDivider = false;

                    // The toast is shown after the flags are cleared, so the user has to select a
                    // fault again before the next add.
                    Toast.makeText(this, R.string.fault_not_supported_in_track, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.track_in_use, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Trims, then requires an optional minus sign, one or more digits, and optionally a dot
     * followed by one or more digits. " 4.7 " and "-2" pass; "+2", ".5", "5.", "1e3" and "" fail.
     * A null argument throws NullPointerException. Any text that passes can be parsed by
     * Float.valueOf.
     */
    public static boolean isNumeric(String str)
    {
        return str.trim().matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Scans the whole list and reports whether any fault already uses this index; an empty list
     * gives false. Example: faults at indices 2 and 5 make index 5 in use and index 3 free.
     */
    private boolean isIndexInUse(ArrayList<BasicTrack> tracks, int index)
    {
        boolean alreadyExist=false;
        for(int i=0;i<tracks.size();i++)
        {
            if(tracks.get(i).getIndex()==index) alreadyExist=true;
        }
        return alreadyExist;
    }

    /**
     * Wraps the base context so the Calligraphy settings made in onCreate apply to views this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

    }

    /**
     * The up arrow leads back to the confirmation screen. It sends "true" as previousStatus, the
     * value that makes fillDropTracks take fault lists from passed scenarios. The session goes
     * under TestSession.EXTRA, while boxHome puts it under "mPickedTestSession". finish removes
     * this screen, so its lists survive only inside the scenarios passed along. Any other menu
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean def = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                Intent it = new Intent(ActivitySetupTracks.this, ActivitySetupConfirmation.class);
                it.putExtra("previousStatus", "true");
                it.putExtra(TestSession.EXTRA,mPickedTestSession);

                it.putExtra("mPickedBox1", mPickedBox1);
                it.putExtra("mPickedBox2", mPickedBox2);
                it.putExtra("mPickedBox3", mPickedBox3);

                it.putExtra("mPickedConnectorBox1", mPickedConnectorBox1);
                it.putExtra("mPickedConnectorBox2", mPickedConnectorBox2);
                it.putExtra("mPickedConnectorBox3", mPickedConnectorBox3);

                // Must run before the scenario extras are put, because it replaces the three
                // scenario objects those fields refer to.
                createBoxScenarios();

                it.putExtra("mNewScenarioBox1", mNewScenarioBox1);
                it.putExtra("mNewScenarioBox2", mNewScenarioBox2);
                it.putExtra("mNewScenarioBox3", mNewScenarioBox3);
                startActivity(it);
                finish();
                def = true;
                break;
            default:
                def = super.onOptionsItemSelected(item);
                break;
        }
        return def;
    }

    /**
     * Wires three icons of the bottom bar. FLAG_ACTIVITY_CLEAR_TOP finishes the activities above
     * the target when the target is already in the task. The home icon relies on that alone, while
     * the calendar icon also calls finish. The third icon opens an external client through
     * initiateSkypeUri.
     */
    private void bottomNavigationViewEvents(){
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ActivitySetupTracks.this, ActivityHome.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ActivitySetupTracks.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateSkypeUri(ActivitySetupTracks.this, "skype:");
            }
        });
    }

    /**
     * If the client package named below is not installed, this opens its store page instead and
     * returns. Otherwise it sends a VIEW intent for the given URI, aimed by ComponentName at one
     * activity of that package. FLAG_ACTIVITY_NEW_TASK lets the call work with a context that is
     * not an activity.
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {
        // Make sure the Skype for Android client is installed.
        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
            return;
        }

        // Skype for Android is installed. Carry on...
        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);

        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);

        return;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not found, and that
     * exception is the only path that returns false.
     */
    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    /**
     * Opens the store details page for the client's package through a market: URI. If no installed
     * app handles that scheme, startActivity throws ActivityNotFoundException, which is not caught
     * here.
     */
    public void goToMarket(Context myContext) {
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }
}
