/*
 * Collects the fields of a new test session on an instructor's screen, posts them to the server,
 * then opens the created session. Each form row opens a dialog or starts a picker activity, and
 * the result lands in a label or in one of the picked-object fields; a label still showing its
 * placeholder text counts as unset. confirmBoxesSetup checks connectivity and those labels, then
 * starts AsyncSetupSession. That task reads the instructor's own account id from the local
 * database, builds a JSON body from the labels and fields, and repeats the POST until the server
 * answers 201. On success it stores the session locally, fetches the student's record to send a
 * notification, and onPostExecute opens ActivityViewSession with the new session; a carousel of
 * sessions already stored locally is filled once in onCreate.
 */
package com.kg.kgprotech.ui.instructor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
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
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.ItemSessionCarouselAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.firebase.FCMMessageController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.pojo.Connector;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.util.ConnectionTest;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/*
* activity_setup_session.xml
* Lets the instructor set up and create a new test session
 */
public class ActivitySetupSession extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult and the id for showDialog; onActivityResult and
     * onCreateDialog tell the answers apart only by comparing against these values.
     */
    private static final int PICK_SITE_REQUEST = 400;
    private static final int TIME_DIALOG_ID = 300;
    private static final int DATE_DIALOG_ID = 200;
    private static final int PICK_STUDENT_REQUEST = 100;
    private static final int PICK_BOX_1_REQUEST = 501;
    private static final int PICK_BOX_2_REQUEST = 501;
    private static final int PICK_BOX_3_REQUEST = 501;
    private static final int PICK_CONNECTOR_1_REQUEST = 601;
    private static final int PICK_CONNECTOR_2_REQUEST = 602;
    private static final int PICK_CONNECTOR_3_REQUEST = 603;

    /**
     * Date and time chosen in the pickers. mMonth keeps the picker's zero-based month (0 is
     * January) and is shown and sent plus one, and mHour runs 0 to 23 because the time picker is
     * in 24-hour mode. A day of 0 means no date has reached the fields yet.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    /**
     * Input boxes of the three text dialogs; a new one is made each time a dialog opens, and that
     * dialog's confirm handler reads it back.
     */
    private EditText mEdtcarModel;
    private EditText mEdtCarVin;
    private EditText mEdtDuration;
    /**
     * Student returned by ActivitySelectStudent or passed in the starting intent; required for a
     * remote session, whose request sends its id as student_id.
     */
    private Account mPickedStudent;
    /**
     * Site returned by ActivitySelectSite; required for both session kinds, and its id is sent as
     * site_id.
     */
    private Site mPickedSite;
    /**
     * These labels double as the form's state: each starts with a placeholder string,
     * confirmBoxesSetup treats a label still equal to its placeholder as unfilled, and
     * generateCreateSessionBody sends their text as it stands.
     */
    private TextView txtSessionNameAtSetupSession;
    private TextView txtCarModelAtSetupSession;
    private TextView txtSiteAddress;
    private TextView txtStudentName;
    private TextView txtDateTime;
    private TextView txtCarVinAtSetupSession;
    private TextView txtEstimatedDurationAtSetupSession;
    private AlertDialog.Builder mCarModelAlert;
    private AlertDialog.Builder mCarVinAlert;
    private AlertDialog.Builder mDurationAlert;
    private RecyclerView mRecyclerCarousel;
    private ItemSessionCarouselAdapter mCarouselAdapter;
    /**
     * Sessions read from the local database for the carousel; the adapter holds this same list
     * object, so fillCarousel adds to it and then notifies the adapter.
     */
    private ArrayList<TestSession> mItemsCarousel;
    /**
     * Progress dialog shown while the session is being created; turnOnDialog replaces it, while
     * turnOffDialog and onPause dismiss it.
     */
    private ProgressDialog mCreationDialog;
    private AlertDialog.Builder mBoxTypeAlert;
    private EditText mEdtBoxType;
    private AlertDialog.Builder mConnectorAlert;
    private EditText mEdtConnector;
    private Box mPickedBox1;
    private Box mPickedBox2;
    private Box mPickedBox3;
    /**
     * Connectors picked for the three slots, filled from onActivityResult under request codes 601,
     * 602 and 603.
     */
    private Connector mPickedConnectorBox1;
    private Connector mPickedConnectorBox2;
    private Connector mPickedConnectorBox3;
    private TextView txtBoxType1AtSetupSession;
    private TextView txtConnector1AtSetupSession;
    private TextView txtBoxType2AtSetupSession;
    private TextView txtConnector2AtSetupSession;
    private TextView txtBoxType3AtSetupSession;
    private TextView txtConnector3AtSetupSession;
    private RadioButton inPersonTestSession;
    private RadioButton remoteTestSession;
    private EditText mEdtInputSetupSite;
    private AlertDialog.Builder mSiteAlert;
    private RelativeLayout chooseStudentSetupSession;
    /**
     * True for a remote session, which needs a picked student and sends that student's id; false
     * for in person, where the instructor's own id is sent as the student. findViews starts it at
     * true to match the remote button it checks.
     */
    private boolean isRemoteTestSession;


    /**
     * Order matters here. findViews must run before the restore block writes to the labels, and
     * resolveDate runs after it so a restored date is not replaced by today. The carousel list and
     * adapter must exist before fillCarousel adds to them, and fromStudentDetailsActivity runs
     * last, so a student from the starting intent replaces a restored one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        /** Setup Layout **/
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_session);

        // Set Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBarAtSetupSession);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.setup_session);
        // Keeps the soft keyboard hidden when the window first takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Default font
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());


        /** Get Views  **/

        findViews();

        // Restore instance state

        if (savedInstanceState != null) {

            // Values saved by onSaveInstanceState under the same keys. The text values are label
            // contents, possibly placeholders, and are written back unchanged, so a restored
            // placeholder still counts as unset.
            String sessionName = savedInstanceState.getString("mSessionName");
            mPickedStudent = (Account) savedInstanceState.getSerializable("mPickedStudent");
            mPickedSite = (Site) savedInstanceState.getSerializable("mPickedSite");
            mDay = savedInstanceState.getInt("mDay");
            mMonth = savedInstanceState.getInt("mMonth");
            mYear = savedInstanceState.getInt("mYear");
            mHour = savedInstanceState.getInt("mHour");
            mMinute = savedInstanceState.getInt("mMinute");
            String mCarModel = savedInstanceState.getString("mCarModel");
            String mCarVin = savedInstanceState.getString("mCarVin");
            String mEstimatedDuration = savedInstanceState.getString("mEstimatedDuration");

            txtSessionNameAtSetupSession.setText(sessionName);

            if (mPickedStudent != null) {
                txtStudentName.setText(mPickedStudent.getName());
            }
            if (mPickedSite != null) {
                txtSiteAddress.setText(mPickedSite.getName());
            }
            // Rebuilds the date label in the same day/month/year, hour:minute form as
            // finishDateTimePicker. resolveDate seeds mDay during onCreate, so any state saved
            // after that carries a nonzero day and the label is rewritten here.
            if (mDay != 0) {
                txtDateTime.setText(mDay + "/" + (mMonth + 1) + "/" + mYear + ", " + mHour + ":" + mMinute);
            }

            txtCarModelAtSetupSession.setText(mCarModel);
            txtCarVinAtSetupSession.setText(mCarVin);
            txtEstimatedDurationAtSetupSession.setText(mEstimatedDuration);

        }


        /** Setup Carousel with Items  **/

        mRecyclerCarousel = (RecyclerView) findViewById(R.id.recyclerCarouselAtStudentListing);
        mRecyclerCarousel.hasFixedSize();
        LinearLayoutManager horizontalManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // Horizontal and not reversed, so the carousel scrolls sideways with the first stored
        // session at the start.
        mRecyclerCarousel.setLayoutManager(horizontalManager);
        mItemsCarousel = new ArrayList<>();
        // The adapter receives the same list object that fillCarousel fills, so no list is handed
        // over again later.
        mCarouselAdapter = new ItemSessionCarouselAdapter(this,mItemsCarousel);
        mRecyclerCarousel.setAdapter(mCarouselAdapter);
        fillCarousel();

        // Click Events
        clickEventsOnGrid();
        bottomNavigationViewEvents();
        fromStudentDetailsActivity();

    }


    /**
     * Saves label texts rather than separate fields, so placeholders survive a restore and still
     * fail the checks in confirmBoxesSetup. The picked student and site go in as Serializable
     * objects, and the date parts as plain ints.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putString("mSessionName", txtSessionNameAtSetupSession.getText().toString());
        savedInstanceState.putSerializable("mPickedStudent", mPickedStudent);
        savedInstanceState.putSerializable("mPickedSite", mPickedSite);
        savedInstanceState.putInt("mDay", mDay);
        savedInstanceState.putInt("mMonth", mMonth);
        savedInstanceState.putInt("mYear", mYear);
        savedInstanceState.putInt("mHour", mHour);
        savedInstanceState.putInt("mMinute", mMinute);
        savedInstanceState.putString("mCarModel", txtCarModelAtSetupSession.getText().toString());
        savedInstanceState.putString("mCarVin", txtCarVinAtSetupSession.getText().toString());
        savedInstanceState.putString("mEstimatedDuration", txtEstimatedDurationAtSetupSession.getText().toString());

        // Calls through last so the framework also stores its own view state in the same bundle.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Looks up the labels used across the class and wires the two session-kind radio buttons. The
     * remote button is checked here, and each button's listener sets isRemoteTestSession and shows
     * or hides the student row to match.
     */
    private void findViews() {

        remoteTestSession = (RadioButton) findViewById(R.id.remoteTestSession);
        inPersonTestSession = (RadioButton) findViewById(R.id.inPersonTestSession);
        txtSessionNameAtSetupSession = (TextView) findViewById(R.id.txtSessionNameAtSetupSession);
        txtStudentName = (TextView) findViewById(R.id.txt_user_name_setup_session_activity);
        txtSiteAddress = (TextView) findViewById(R.id.txtSiteAtSessionActivity);
        txtDateTime = (TextView) findViewById(R.id.txtDateTimeAtSetupSession);
        txtCarModelAtSetupSession = (TextView) findViewById(R.id.txtCarModelAtSetupSession);
        txtCarVinAtSetupSession = (TextView) findViewById(R.id.txtCarVinAtSetupSession);
        txtEstimatedDurationAtSetupSession = (TextView) findViewById(R.id.txtEstimatedDurationAtSetupSession);
        chooseStudentSetupSession = (RelativeLayout) findViewById(R.id.chooseStudentSetupSession);

        txtBoxType1AtSetupSession = (TextView) findViewById(R.id.txtBoxType1AtSetupSession);
        txtConnector1AtSetupSession = (TextView) findViewById(R.id.txtConnector1AtSetupSession);
        txtBoxType2AtSetupSession = (TextView) findViewById(R.id.txtBoxType2AtSetupSession);
        txtConnector2AtSetupSession = (TextView) findViewById(R.id.txtConnector2AtSetupSession);
        txtBoxType3AtSetupSession = (TextView) findViewById(R.id.txtBoxType3AtSetupSession);
        txtConnector3AtSetupSession = (TextView) findViewById(R.id.txtConnector3AtSetupSession);

        isRemoteTestSession = true;
        remoteTestSession.setChecked(true);
        remoteTestSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isRemoteTestSession = true;
                // Remote sessions need a student, so the row that opens the student picker is
                // shown again.
                chooseStudentSetupSession.setVisibility(View.VISIBLE);
            }
        });

        inPersonTestSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isRemoteTestSession = false;
                // In-person sessions need no student, so the row that opens the student picker is
                // hidden.
                chooseStudentSetupSession.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Any extras bundle on the starting intent is read as carrying an Account under Account.EXTRA,
     * and the student label is filled from it at once.
     */
    private void fromStudentDetailsActivity() {

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Log.e("ecgfs","Student passed as parameter");
            mPickedStudent = (Account) getIntent().getExtras().getSerializable(Account.EXTRA);
            txtStudentName.setText(mPickedStudent.getName());

        }
    }

    /**
     * Wires each form row to its picker or dialog. resolveDate also seeds today's date into the
     * fields, which is why this runs after the restore block in onCreate.
     */
    private void clickEventsOnGrid() {

        resolveDate();
        resolveStudent();
        resolveSite();
        resolveCarModel();
        resolveCarVin();
        resolveEstimatedDuration();
    }

    /**
     * Seeds the date fields and makes the date row open the date picker; the time picker follows
     * from myDateListener.
     */
    private void resolveDate() {

        RelativeLayout chooseDateTimeAtSetupSession = (RelativeLayout) findViewById(R.id.chooseDateTimeAtSetupSession);

        // Get the current date from java
        final Calendar c = Calendar.getInstance();
        // Today's date seeds the fields, which give the date picker its starting values, unless
        // a date restored from the saved state is already in them.
        if (mDay == 0) {
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // Define Onlick Listener
        chooseDateTimeAtSetupSession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // showDialog goes through onCreateDialog only the first time for a given id; later
                // calls reuse the same DatePickerDialog, which then starts at the date last chosen
                // in it.
                showDialog(DATE_DIALOG_ID);
            }
        });
    }

    /**
     * Opens ActivitySelectStudent; its answer comes back in onActivityResult under
     * PICK_STUDENT_REQUEST.
     */
    private void resolveStudent() {

        RelativeLayout chooseStudentSetupSession = (RelativeLayout) findViewById(R.id.chooseStudentSetupSession);
        // Define Onlick Listener
        chooseStudentSetupSession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent it = new Intent(ActivitySetupSession.this, ActivitySelectStudent.class);
                startActivityForResult(it, PICK_STUDENT_REQUEST);
            }
        });
    }

    /**
     * Opens ActivitySelectSite; its answer comes back in onActivityResult under PICK_SITE_REQUEST.
     */
    private void resolveSite() {

        RelativeLayout chooseSiteSetupSession = (RelativeLayout) findViewById(R.id.chooseSiteSetupSession);
        // Define Onlick Listener
        chooseSiteSetupSession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent it = new Intent(ActivitySetupSession.this, ActivitySelectSite.class);
                startActivityForResult(it, PICK_SITE_REQUEST);
            }
        });
    }

    /**
     * Builds a fresh dialog with a new, empty EditText on each click, so the box does not show the
     * model currently in the label.
     */
    private void resolveCarModel() {

        RelativeLayout chooseCarModelSetupSession = (RelativeLayout) findViewById(R.id.chooseCarModelAtSetupSession);
        // Define Onlick Listener
        chooseCarModelSetupSession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mCarModelAlert = new AlertDialog.Builder(ActivitySetupSession.this);
                mEdtcarModel = new EditText(ActivitySetupSession.this);
                mCarModelAlert.setTitle(R.string.choose_car_model);
                mCarModelAlert.setView(mEdtcarModel);
                mCarModelAlert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = mEdtcarModel.getText().toString();
                        // Empty input restores the placeholder text
                        if (text.equals("")) {
                            txtCarModelAtSetupSession.setText(getResources().getText(R.string.choose_car_model));
                        }
                        else {
                            // Any other text, even spaces only, is accepted as the model.
                            txtCarModelAtSetupSession.setText(text);
                        }
                    }
                });
                mCarModelAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                mCarModelAlert.show();
            }
        });
    }

    /**
     * Same dialog pattern as resolveCarModel, plus a length rule. A VIN is accepted only at
     * exactly 17 characters, spaces included. Any other length puts the placeholder back, so the
     * field counts as unset again, and shows an error toast; 16 characters, for example, clear a
     * VIN that was accepted earlier.
     */
    private void resolveCarVin() {

        RelativeLayout chooseCarVinAtSetupSession = (RelativeLayout) findViewById(R.id.chooseCarVinAtSetupSession);
        // Define Onlick Listener
        chooseCarVinAtSetupSession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mCarVinAlert = new AlertDialog.Builder(ActivitySetupSession.this);
                mEdtCarVin = new EditText(ActivitySetupSession.this);
                mCarVinAlert.setTitle(R.string.define_car_vin);
                mCarVinAlert.setView(mEdtCarVin);
                mCarVinAlert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = mEdtCarVin.getText().toString();
                        // Empty input restores the placeholder text
                        if (text.equals("")) {
                            txtCarVinAtSetupSession.setText(getResources().getText(R.string.define_car_vin));
                        } else {
                            // If the VIN number has exactly 17 characters
                            // Else send a toast informing
                            if (text.length() == 17) {
                                txtCarVinAtSetupSession.setText(text);
                            } else {
                                txtCarVinAtSetupSession.setText(getResources().getText(R.string.define_car_vin));
                                Toast.makeText(ActivitySetupSession.this, R.string.error_vin_17_char, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                mCarVinAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                mCarVinAlert.show();
            }
        });
    }

    /**
     * Same dialog pattern again; any non-empty text is stored as typed and later sent unchanged as
     * estimated_duration.
     */
    private void resolveEstimatedDuration() {

        RelativeLayout estimatedDurationAtSetupSession = (RelativeLayout) findViewById(R.id.estimatedDurationAtSetupSession);
        // Define Onlick Listener
        estimatedDurationAtSetupSession.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mDurationAlert = new AlertDialog.Builder(ActivitySetupSession.this);
                mEdtDuration = new EditText(ActivitySetupSession.this);
                mDurationAlert.setTitle(R.string.duration_in_minutes);
                mDurationAlert.setView(mEdtDuration);
                mDurationAlert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = mEdtDuration.getText().toString();
                        // Empty input restores the placeholder text
                        if (text.equals("")) {
                            txtEstimatedDurationAtSetupSession.setText(getResources().getText(R.string.define_estimated_duration));
                        }
                        else {
                            txtEstimatedDurationAtSetupSession.setText(text);
                        }
                    }
                });
                mDurationAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                mDurationAlert.show();
            }
        });
    }

    /**
     * Only DATE_DIALOG_ID builds a dialog here, and the picker starts from mYear, mMonth and mDay,
     * which resolveDate has already seeded; every other id gets null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, myDateListener, mYear, mMonth, mDay);
        }
        return null;
    }

    /**
     * Stores the chosen date and chains straight into the time picker, so the label is written
     * only after both date and time are set. Cancelling the time picker leaves the new date in the
     * fields but the label unchanged.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {

            // Get the Year,Month and Day
            mYear = selectedYear;
            mMonth = selectedMonth;
            mDay = selectedDay;

            beginTimePicker();
        }
    };


    /**
     * The time picker starts at the current clock time on every opening, not at mHour and mMinute,
     * and its last argument puts it in 24-hour mode.
     */
    private void beginTimePicker() {

        // Use the current time as the default values for the picker
        Calendar mcurrentTime = Calendar.getInstance();
        final int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        final int minute = mcurrentTime.get(Calendar.MINUTE);

        // Build Time Picker Dialog
        TimePickerDialog mTimePicker = new TimePickerDialog(this, myTimeListener, hour, minute, true);
        mTimePicker.setTitle("");
        mTimePicker.show();
    }

    /**
     * Stores the chosen time, then writes the date label from all five fields.
     */
    private TimePickerDialog.OnTimeSetListener myTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

            // Get time calendar Hour and minute
            mHour = selectedHour;
            mMinute = selectedMinute;

            finishDateTimePicker();
        }
    };


    /**
     * The month is stored zero-based and shown plus one, and no part is padded. Day 7, month index
     * 3, hour 9 and minute 5 give 7/4/ followed by the year, then 9:5.
     */
    private void finishDateTimePicker() {

        txtDateTime.setText(mDay + "/" + (mMonth + 1) + "/" + mYear + ", " + mHour + ":" + mMinute);
    }


    /**
     * Each picker returns its choice as a Serializable extra. A result other than RESULT_OK leaves
     * the current choice and label as they were. The toast names the picked item followed by the
     * was_selected string.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PICK_STUDENT_REQUEST) {
            if (resultCode == RESULT_OK) {
                mPickedStudent = (Account) data.getSerializableExtra(Account.EXTRA);
                txtStudentName.setText(mPickedStudent.getName());
                Toast.makeText(this, mPickedStudent.getName()+" "+getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == PICK_SITE_REQUEST) {
            if (resultCode == RESULT_OK) {
                mPickedSite = (Site) data.getSerializableExtra(Site.EXTRA);
                txtSiteAddress.setText(mPickedSite.getName());
                Toast.makeText(this, mPickedSite.getName() + " " + getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == PICK_CONNECTOR_1_REQUEST) {

            // Connector picks fill one field and one label per slot, and the request code decides
            // the slot.
            if (resultCode == RESULT_OK) {

                mPickedConnectorBox1 = (Connector) data.getSerializableExtra(Connector.EXTRA);
                txtConnector1AtSetupSession.setText(mPickedConnectorBox1.getLabel());
                Toast.makeText(this, mPickedConnectorBox1.getLabel() + " " + getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == PICK_CONNECTOR_2_REQUEST) {

            if (resultCode == RESULT_OK) {

                mPickedConnectorBox2 = (Connector) data.getSerializableExtra(Connector.EXTRA);
                txtConnector2AtSetupSession.setText(mPickedConnectorBox2.getLabel());
                Toast.makeText(this, mPickedConnectorBox2.getLabel() + " " + getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == PICK_CONNECTOR_3_REQUEST) {

            if (resultCode == RESULT_OK) {

                mPickedConnectorBox3 = (Connector) data.getSerializableExtra(Connector.EXTRA);
                txtConnector3AtSetupSession.setText(mPickedConnectorBox3.getLabel());
                Toast.makeText(this, mPickedConnectorBox3.getLabel() + " " + getString(R.string.was_selected), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Entry point for creating the session; its View parameter is not used. Checks run in order:
     * connectivity, then the required fields for the chosen session kind, then a name of at least
     * 5 characters. Only then do the dialog and AsyncSetupSession start. Each failed check shows
     * its own toast and sends nothing.
     */
    public void confirmBoxesSetup(View v) {

        ConnectionTest connection = new ConnectionTest(this);

        if (connection.isConnected()) {

            if (isRemoteTestSession) {
                // Remote session: a site and a student must be picked, and every label must differ
                // from its placeholder string.
                if (mPickedSite != null
                        && mPickedStudent != null
                        && !txtDateTime.getText()
                        .toString()
                        .equals(getResources().getString(R.string.choose_date))
                        && !txtSessionNameAtSetupSession.getText()
                        .toString()
                        .equals(getResources().getString(R.string.session_name_topic))
                        && !txtCarModelAtSetupSession.getText()
                        .toString()
                        .equals(getResources().getString(R.string.choose_car_model))
                        && !txtCarVinAtSetupSession.getText()
                        .toString()
                        .equals(getResources().getString(R.string.define_car_vin))
                        && !txtEstimatedDurationAtSetupSession.getText()
                        .toString()
                        .equals(getResources().getString(R.string.define_estimated_duration))) {

                    // Length counts every character, so a four-letter name is refused while five
                    // characters, spaces included, pass.
                    if (txtSessionNameAtSetupSession.getText().toString().length() < 5) {
                        Toast.makeText(this, R.string.at_least_5_char, Toast.LENGTH_SHORT).show();

                    } else {

                        // turnOnDialog runs again in onPreExecute, which dismisses this dialog and
                        // shows a new one, so only one stays on screen.
                        turnOnDialog();
                        AsyncSetupSession task = new AsyncSetupSession();
                        task.execute();
                    }

                } else {

                    Toast.makeText(this, R.string.error_all_attributes, Toast.LENGTH_SHORT).show();

                }
            } else {
                // In-person session: the same checks without the student, since
                // generateCreateSessionBody sends the instructor's own id as student_id.
                if (mPickedSite != null
                        && !txtDateTime.getText()
                        .toString()
                        .equals(getResources().getString(R.string.choose_date))
                        && !txtSessionNameAtSetupSession.getText()
                        .toString()
                        .equals(getResources().getString(R.string.session_name_topic))
                        && !txtCarModelAtSetupSession.getText()
                        .toString()
                        .equals(getResources().getString(R.string.choose_car_model))
                        && !txtCarVinAtSetupSession.getText()
                        .toString()
                        .equals(getResources().getString(R.string.define_car_vin))
                        && !txtEstimatedDurationAtSetupSession.getText()
                        .toString()
                        .equals(getResources().getString(R.string.define_estimated_duration))) {

                    if (txtSessionNameAtSetupSession.getText().toString().length() < 5) {
                        Toast.makeText(this, R.string.at_least_5_char, Toast.LENGTH_SHORT).show();

                    } else {

                        turnOnDialog();
                        AsyncSetupSession task = new AsyncSetupSession();
                        task.execute();
                    }

                } else {

                    Toast.makeText(this, R.string.error_all_attributes, Toast.LENGTH_SHORT).show();

                }
            }

        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Copies every row of the local test-session table into the carousel list, one TestSession per
     * row, with columns looked up by name. An empty table shows the no-previous-sessions label
     * instead. A null cursor leaves the list empty and the label untouched. The adapter is
     * notified once at the end.
     */
    private void fillCarousel() {

        DataBaseController db = new DataBaseController(this);
        TestSession newPreviousTest;
        Cursor cursor = db.readAllTestSession();

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                // Needed before the do-while because its body reads the current row before moving
                // on; the count check above guarantees a first row.
                cursor.moveToFirst();

                do {

                    newPreviousTest = new TestSession();

                    newPreviousTest.setUuid(cursor.getString(cursor.getColumnIndex(TestSession.UUID)));
                    newPreviousTest.setLabel(cursor.getString(cursor.getColumnIndex(TestSession.LABEL)));
                    newPreviousTest.setSiteId(cursor.getString(cursor.getColumnIndex(TestSession.SITE_ID)));
                    newPreviousTest.setInstructorId(cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_ID)));
                    newPreviousTest.setStudentId(cursor.getString(cursor.getColumnIndex(TestSession.STUDENT_ID)));
                    newPreviousTest.setVehicleType(cursor.getString(cursor.getColumnIndex(TestSession.VEHICLE_TYPE)));
                    newPreviousTest.setVin(cursor.getString(cursor.getColumnIndex(TestSession.VIN)));
                    newPreviousTest.setEstimatedDuration(cursor.getString(cursor.getColumnIndex(TestSession.ESTIMATED_DURATION)));
                    newPreviousTest.setStartsAt(cursor.getString(cursor.getColumnIndex(TestSession.STARTS_AT)));
                    newPreviousTest.setStartedAt(cursor.getString(cursor.getColumnIndex(TestSession.STARTED_AT)));
                    newPreviousTest.setEndedAt(cursor.getString(cursor.getColumnIndex(TestSession.ENDED_AT)));
                    newPreviousTest.setScore(cursor.getString(cursor.getColumnIndex(TestSession.SCORE)));
                    newPreviousTest.setSiteName(cursor.getString(cursor.getColumnIndex(TestSession.SITE_NAME)));
                    newPreviousTest.setInstructorName(cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_NAME)));
                    newPreviousTest.setStudentName(cursor.getString(cursor.getColumnIndex(TestSession.STUDENT_NAME)));
                    newPreviousTest.setNumberOfScenarios(cursor.getString(cursor.getColumnIndex(TestSession.NUMBER_SCENARIOS)));

                    mItemsCarousel.add(newPreviousTest);

                } while (cursor.moveToNext());
            } else {

                // Only an empty result reveals this label.
                TextView noPreviousSessionsYet = (TextView) findViewById(R.id.noPreviousSessionsYetAtSetupSession);
                noPreviousSessionsYet.setVisibility(View.VISIBLE);

            }
        }

        mCarouselAdapter.notifyDataSetChanged();
    }

    /**
     * Wires the bottom bar. Home reopens ActivityHome with FLAG_ACTIVITY_CLEAR_TOP, which removes
     * the activities above an existing ActivityHome in the task. Calendar does the same for
     * ActivityCalendar and also finishes this screen. The third icon hands off to an external
     * client through initiateSkypeUri.
     */
    private void bottomNavigationViewEvents() {

        // Go to Home Activity
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent it = new Intent(ActivitySetupSession.this, ActivityHome.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        // Go to Calendar Activity
        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent it = new Intent(ActivitySetupSession.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                finish();
            }
        });

        // Open Skype
        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A bare scheme with nothing after the colon opens the client itself rather than a
                // contact or call.
                initiateSkypeUri(ActivitySetupSession.this, "skype:");

            }
        });

    }

    // Manage the ProgressDialog
    private void turnOnDialog() {

        // Create Dialog
        if (mCreationDialog == null) {

            // Create New
            mCreationDialog = new ProgressDialog(this);
            mCreationDialog.setMessage(getString(R.string.updating_your_info));
            mCreationDialog.show();

        } else {

            // Destroy if is currently on screen
            if (mCreationDialog.isShowing()) {
                // A dialog still showing is dismissed before the field is replaced, so no dialog
                // stays on screen without a reference to close it.
                mCreationDialog.dismiss();
            }
            // Recreate
            mCreationDialog = new ProgressDialog(this);
            mCreationDialog.setMessage(getString(R.string.updating_your_info));
            mCreationDialog.show();
        }
    }

    // Turn Off the Dialog
    public void turnOffDialog() {

        // Expects turnOnDialog to have run, since mCreationDialog is used without a null check; a
        // dialog already dismissed is left alone.
        if (mCreationDialog.isShowing()) {

            if (mCreationDialog.isShowing()) {

                mCreationDialog.dismiss();
            }
        }
    }

    // onPause
    @Override
    public void onPause() {
        // Dismisses the progress dialog whenever the screen pauses, including when onPostExecute
        // starts ActivityViewSession and finishes this one.
        super.onPause();

        // Kill Dialog
        if (mCreationDialog != null) {
            mCreationDialog.dismiss();
        }
    }

    // For Custom Font
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply the default font, set up in onCreate, to
        // the views it inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // For Back Action in Action Bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow enabled in onCreate finishes this screen instead of navigating to a
        // declared parent.
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * If the client package is not installed, the user is sent to its store page and nothing else
     * happens. Otherwise the URI is sent with an explicit component, so only that client's main
     * activity receives it. FLAG_ACTIVITY_NEW_TASK lets the start work from any Context passed in,
     * not only an Activity.
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {

        // Make sure the Skype for Android client is installed.
        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
            return;
        }

        // Create the Intent from our Skype URI.
        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent("android.intent.action.VIEW", skypeUri);

        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package of that name is installed, and
     * that exception becomes false.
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

    public void goToMarket(Context myContext) {
        // A market: URI is handled by the device's app store, which opens the details page for the
        // package id given.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent("android.intent.action.VIEW", marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }

    /**
     * Async Task to create a new test session
     */
    class AsyncSetupSession extends AsyncTask<String, Void, String> {
        /**
         * Instructor's own account UUID, read in doInBackground and sent as instructor_id, and as
         * student_id for in-person sessions; it stays empty if no account row exists.
         */
        private String mAccountID = "";
        /**
         * Session built from the 201 response; notifyStudent reads its student id and uuid, and
         * onPostExecute hands it to ActivityViewSession.
         */
        private TestSession createTestSession;
        /**
         * The enclosing activity, cast back to ActivitySetupSession for turnOffDialog,
         * startActivity and finish.
         */
        private Context mContext = ActivitySetupSession.this;

        public AsyncSetupSession() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces the dialog confirmBoxesSetup just showed with a new one; turnOnDialog
            // dismisses the old one first.
            turnOnDialog();

        }

        /**
         * Runs off the main thread. It returns "201" only after a 201 answer has been parsed,
         * stored and the student notified. Otherwise it returns the last response body, or an
         * empty string if no response arrived, and onPostExecute treats anything but "201" as
         * failure.
         */
        @Override
        protected String doInBackground(String... strings) {

            // Define objects
            DataBaseController db = new DataBaseController(mContext);
            Cursor cursor = db.readMyAccount();

            // Get own account UUID
            if (cursor != null) {
                // moveToFirst comes before the count check; on an empty cursor it returns false
                // and mAccountID stays empty.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {

                    mAccountID = cursor.getString(cursor.getColumnIndex(Account.UUID));
                }
            }

            // One access token is fetched for the whole loop and sent in the Authentication header
            // of every attempt.
            Auth0Controller auth0Controller = new Auth0Controller(mContext);
            String accessToken = auth0Controller.getAccessToken();

            OkHttpClient client = new OkHttpClient();
            Request request;
            Response response;

            String status = "";
            String responseString = "";
            // Base domain from a string resource; the endpoint path is appended per request.
            String url = mContext.getString(R.string.com_api_domain);
            int responseCode = 0;

            // The POST is repeated until the server answers 201 Created, at most MAX_ATTEMPTS
            // times. Only a 429 answer waits before the next attempt, and an IOException ends the
            // loop through the break below. The body is rebuilt on every pass, so each attempt
            // sends what the labels show at that moment.
            int attempts = 0;
            while (responseCode != HttpURLConnection.HTTP_CREATED) {

                try {
                    // The counter is handed to ServerController before each try and then advanced,
                    // so the first try passes 0.
                    ServerController.countAttempt(attempts++);

                    // Build Request
                    request = new Request.Builder()
                            .url(url + "/api/v1/test-sessions/")
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + accessToken.toString())
                            .post(generateCreateSessionBody())
                            .build();

                    // Make Request
                    response = client.newCall(request).execute();


                    // Parse Response
                    responseString = response.body().string();
                    // status keeps the raw body of the latest answer until a 201 replaces it with
                    // the literal "201".
                    status = responseString;
                    responseCode = response.code();

                    // Rate limited: wait before retrying
                    if (responseCode == 429) {

                        try {
                            // Only a 429 pauses, for 800 ms; other codes other than 201 are
                            // retried at once.
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (responseCode == HttpURLConnection.HTTP_CREATED) {

                        // Parse
                        status = "201";

                        JsonParser parse = new JsonParser();
                        JsonObject sessionJsonObject = parse.parse(responseString).getAsJsonObject();
                        // Every field goes through getNullAsEmptyString, so a missing or null
                        // value becomes an empty string; the three names sit in the nested
                        // resources object.
                        String testSessionID = getNullAsEmptyString(sessionJsonObject.get("id"));
                        String label = getNullAsEmptyString(sessionJsonObject.get("label"));
                        String siteID = getNullAsEmptyString(sessionJsonObject.get("site_id"));
                        String instructorID = getNullAsEmptyString(sessionJsonObject.get("instructor_id"));
                        String studentID = getNullAsEmptyString(sessionJsonObject.get("student_id"));
                        String vehicleType = getNullAsEmptyString(sessionJsonObject.get("vehicle_type"));
                        String vehicleVin = getNullAsEmptyString(sessionJsonObject.get("vehicle_vin"));
                        String estimatedDuration = getNullAsEmptyString(sessionJsonObject.get("estimated_duration"));
                        String startsAt = getNullAsEmptyString(sessionJsonObject.get("starts_at"));
                        String endedAt = getNullAsEmptyString(sessionJsonObject.get("ended_at"));
                        String score = getNullAsEmptyString(sessionJsonObject.get("score"));
                        String siteName = getNullAsEmptyString(sessionJsonObject.getAsJsonObject("resources").get("site_name"));
                        String instructorName = getNullAsEmptyString(sessionJsonObject.getAsJsonObject("resources").get("instructor_name"));
                        String studentName = getNullAsEmptyString(sessionJsonObject.getAsJsonObject("resources").get("student_name"));
                        String numberScenarios = getNullAsEmptyString(sessionJsonObject.get("number_of_scenarios"));
                        String startedAt = getNullAsEmptyString(sessionJsonObject.get("started_at"));

                        // Create Session Object to pass to View Session
                        createTestSession = new TestSession();
                        createTestSession.setUuid(testSessionID);
                        createTestSession.setInstructorId(mAccountID);
                        createTestSession.setLabel(label);
                        createTestSession.setSiteId(siteID);
                        // Replaces the mAccountID set just above, so the object ends up with the
                        // instructor id the server returned.
                        createTestSession.setInstructorId(instructorID);
                        createTestSession.setStudentId(studentID);
                        createTestSession.setVehicleType(vehicleType);
                        createTestSession.setVin(vehicleVin);
                        createTestSession.setEstimatedDuration(estimatedDuration);
                        createTestSession.setStartsAt(startsAt);
                        createTestSession.setEndedAt(endedAt);
                        createTestSession.setScore(score);
                        createTestSession.setSiteName(siteName);
                        createTestSession.setInstructorName(instructorName);
                        createTestSession.setStudentName(studentName);
                        createTestSession.setNumberOfScenarios(numberScenarios);
                        createTestSession.setStartedAt(startedAt);

                        //Insert to DB
                        long x = db.insertTestSession(testSessionID, label, siteID,
                                instructorID,
                                studentID,
                                vehicleType,
                                vehicleVin,
                                estimatedDuration,
                                startsAt,
                                startedAt,
                                endedAt,
                                score,
                                siteName,
                                instructorName,
                                studentName,
                                numberScenarios
                        );

                        // Logs the value returned by the local insert; nothing after it depends on
                        // that value, and notifyStudent runs next either way.
                        Log.e("ecgfs", "Test session created:" + x);

                        // Notify Student
                        notifyStudent();
                    }

                } catch (IOException e) {
                    // On a network failure the dialog is closed and the loop ends, leaving status
                    // at the last body or empty, so onPostExecute reports an error.
                    e.printStackTrace();
                    ((ActivitySetupSession) mContext).turnOffDialog();
                    break;
                }
            }

            // Reached only after a 201 or an IOException, since every other answer loops again.
            return status;
        }

        /**
         * Runs on the main thread. On "201" it shows the success toast, opens ActivityViewSession
         * with the new session and finishes this screen, so Back does not return to the filled
         * form. Any other status shows the error toast and keeps the form for another try.
         */
        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            turnOffDialog();

            // Success
            if (status.equals("201")) {

                // Send Toast
                Toast.makeText(ActivitySetupSession.this, getString(R.string.teste_session_was_created), Toast.LENGTH_SHORT).show();


                // Open the created session
                Intent it = new Intent(ActivitySetupSession.this, ActivityViewSession.class);
                // TestSession.EXTRA is the key the viewing screen is passed the session under.
                it.putExtra(TestSession.EXTRA, createTestSession);
                ((ActivitySetupSession) mContext).startActivity(it);
                ((ActivitySetupSession) mContext).finish();
            }

            // Error
            else {

                Toast.makeText(ActivitySetupSession.this, getString(R.string.error_creation_test_session), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Turns an absent field, a JSON null, or a value whose string form is exactly "null" into
         * an empty string. Any other primitive comes back as its string form, so numbers arrive as
         * text: 42 becomes "42".
         */
        private String getNullAsEmptyString(JsonElement json) {


            String result;

            if (json == null) {
                result = "";
            } else if (json.isJsonNull()) {
                result = "";
            } else if (json.getAsString().equals("null")) {
                result = "";
            } else {
                result = json.getAsString();
            }


            return result;
        }

        /**
         * Builds the JSON body from the current picks and label texts, and is called anew on every
         * attempt. It needs mPickedSite, and mPickedStudent for a remote session, both of which
         * confirmBoxesSetup checked before the task started. starts_at goes out as whole seconds
         * and started_at as an empty string.
         */
        private RequestBody generateCreateSessionBody() {

            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("site_id", mPickedSite.getId());
            jsonObject.addProperty("instructor_id", mAccountID);
            // A remote session sends the picked student; an in-person one sends the instructor's
            // own id in the student slot.
            if (isRemoteTestSession) {
                jsonObject.addProperty("student_id", mPickedStudent.getId());
            } else {
                jsonObject.addProperty("student_id", mAccountID);
            }
            jsonObject.addProperty("label", txtSessionNameAtSetupSession.getText().toString());
            jsonObject.addProperty("vehicle_type", txtCarModelAtSetupSession.getText().toString());
            jsonObject.addProperty("vehicle_vin", txtCarVinAtSetupSession.getText().toString());
            jsonObject.addProperty("estimated_duration", txtEstimatedDurationAtSetupSession.getText().toString());

            // Get Timestamp from date
            String stringYear = "" + mYear;
            // Each part is zero-padded to two digits to fit the yyyy-MM-dd HH:mm:ss pattern below:
            // hour 9 gives "09", minute 5 gives "05", and month index 3 becomes "04" after adding
            // one.
            String stringMonth = "";
            String stringDay = "";
            String stringHour = "";
            String stringMinute = "";

            if (mMonth < 10) {
                stringMonth = "0" + (mMonth + 1);
            } else {
                stringMonth = "" + (mMonth + 1);
            }

            if (mDay < 10) {
                stringDay = "0" + mDay;
            } else {
                stringDay = "" + mDay;
            }

            if (mHour < 10) {
                stringHour = "0" + mHour;
            } else {
                stringHour = "" + (mHour);
            }

            if (mMinute < 10) {
                stringMinute = "0" + mMinute;
            } else {
                stringMinute = "" + (mMinute);
            }

            // Seconds are always 00, since the pickers only give minutes.
            String stringEndTimestamp = stringYear + "-" + stringMonth + "-" + stringDay + " " + stringHour + ":" + stringMinute + ":" + "00";

            // Hour is in 24-hour form (picker is set to 24h)
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                // SimpleDateFormat parses in the device's default time zone, so the same picked
                // time gives different epoch values on devices set to different zones.
                date = formatter.parse(stringEndTimestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // getTime is milliseconds since the epoch; integer division by 1000 drops the
            // remainder and leaves whole seconds.
            jsonObject.addProperty("starts_at", (date.getTime() / 1000));
            jsonObject.addProperty("started_at", "");

            // Convert to String
            String body = jsonObject.toString();

            // The body goes out as UTF-8 JSON, matching the Content-Type header set on the
            // request.
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        }

        /**
         * Called inside doInBackground after the local insert, so it runs off the main thread and
         * its network calls delay onPostExecute. It fetches the student's record by the id in
         * createTestSession. When that record carries a non-empty firebase_token, it hands the
         * token and the new session's uuid to FCMMessageController. Its outcome does not change
         * the status returned to onPostExecute.
         */
        private void notifyStudent() {

            Auth0Controller mAuth0Controller = new Auth0Controller(ActivitySetupSession.this);
            String accessToken = mAuth0Controller.getAccessToken();

            OkHttpClient client = new OkHttpClient();
            Request request;
            Response response;

            String responseString = "";
            String url = getResources().getString(R.string.com_api_domain);
            int responseCode = 0;
            JsonObject accountJson;

            // Like the create loop, this repeats until a 200 answer, at most MAX_ATTEMPTS times. A
            // 429 waits 800 ms, and an IOException stops it.
            int attempts = 0;
            while (responseCode != HttpURLConnection.HTTP_OK) {
                try {
                    ServerController.countAttempt(attempts++);

                    // Build Request
                    request = new Request.Builder()
                            .url(url + "/api/v1/students/" + createTestSession.getStudentId())
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + accessToken)
                            .build();

                    // Make Request
                    response = client.newCall(request).execute();

                    // Parse Response
                    responseString = response.body().string();
                    // Only a 200 ends the loop normally; the body is read before the code so it is
                    // available when parsing.
                    responseCode = response.code();

                    // Rate limited: wait before retrying
                    if (responseCode == 429) {

                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        // Parse
                        JsonParser parse = new JsonParser();
                        accountJson = parse.parse(responseString).getAsJsonObject();
                        String studentFirebaseToken = getNullAsEmptyString(accountJson.get("firebase_token"));

                        // A student without a stored token is not notified, but the loop still
                        // ends because the answer was 200.
                        if(!studentFirebaseToken.equals("")) {
                            String FCMRegID = FirebaseInstanceId.getInstance().getToken();

                            SharedPreferences sharedPref = getBaseContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
                            String oldToken = sharedPref.getString("firebase_token", FCMRegID);

                            // Instantiate FCM Controller
                            FCMMessageController fcmController = new FCMMessageController(ActivitySetupSession.this);
                            // The student's token picks the receiving device, and the session uuid
                            // tells it which session is new.
                            fcmController.notifyStudentAboutNewSession(studentFirebaseToken ,createTestSession.getUuid());

                        }
                    }


                } catch (IOException e) {
                    // A network failure ends the attempts without notifying; the session has
                    // already been created on the server and stored locally.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}
