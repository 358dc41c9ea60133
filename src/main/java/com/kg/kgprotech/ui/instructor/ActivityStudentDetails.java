/*
 * Shows one student's profile to an instructor: the site address, contact details, picture and a
 * horizontal carousel of that student's test sessions, all drawn from the Account passed in the
 * launching Intent and from local database queries. onCreate builds the toolbar, font setup and
 * the carousel adapter over mItemsArray before filling the views, so fillPreviousSessions can
 * append to the list the adapter already holds and then notify it. Contact views are kept in
 * fields so the click handlers can turn their shown text into dial, mailto or Skype intents. Skype
 * launches first check that the client is installed and otherwise open its store listing.
 */
package com.kg.kgprotech.ui.instructor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.ItemSessionCarouselAdapter;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.pojo.TestSession;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityStudentDetails extends AppCompatActivity {
    /**
     * Kept as fields, not locals, because clickPhone, clickSkypeUsername and openInEmail read back
     * the text that fillContact put in them.
     */
    TextView txtPhoneAtStudentDetails;
    TextView txtSkypeAtStudentDetails;
    TextView txtEmailAtStudentDetails;
    /**
     * Set in fillUserInformation from the Intent extras and null before that; addToSession
     * forwards it unchanged to ActivitySetupSession.
     */
    Account mAccount;
    private Toolbar toolbar;
    private RecyclerView mRecyclerCarousel;
    /**
     * The adapter is given this exact list instance, so sessions must be added to it in place;
     * assigning a new list here later would leave the carousel showing the old one.
     */
    private ArrayList<TestSession> mItemsArray;
    private ItemSessionCarouselAdapter mCarouselAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_of_student);

        toolbar = (Toolbar) findViewById(R.id.actionBarAtStudentDetails);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.student_profile);

        // keep the soft keyboard hidden at creation time
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Sets the default font for the whole process each time this screen is created;
        // attachBaseContext below wraps the context so Calligraphy can apply fonts to views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        mRecyclerCarousel = (RecyclerView) findViewById(R.id.recyclerCarousel);
        mRecyclerCarousel.hasFixedSize();
        // Horizontal and not reversed, so sessions scroll left to right in cursor order.
        LinearLayoutManager horizontalManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerCarousel.setLayoutManager(horizontalManager);
        mItemsArray = new ArrayList<>();
        mCarouselAdapter = new ItemSessionCarouselAdapter(this, mItemsArray);
        mRecyclerCarousel.setAdapter(mCarouselAdapter);

        // fillUserInformation must come after the adapter is built, since fillPreviousSessions
        // ends by calling notifyDataSetChanged on mCarouselAdapter.
        bottomNavigationViewEvents();
        fillUserInformation();

    }

    /**
     * The View parameter gives this the signature of a click handler; it opens session setup for
     * the student shown here.
     */
    public void addToSession(View v) {
        Intent it = new Intent(this, ActivitySetupSession.class);
        it.putExtra(Account.EXTRA, mAccount);
        startActivity(it);
    }

    private void fillUserInformation() {
        // Must run before the three fill methods, which all read mAccount; the cast means the
        // sender stored an Account as a Serializable extra under Account.EXTRA.
        mAccount = (Account) getIntent().getExtras().getSerializable(Account.EXTRA);
        fillSites();
        fillContact();
        fillPreviousSessions();
    }

    private void fillSites() {
        DataBaseController db = new DataBaseController(this);
        // Only the first returned row is shown; if the cursor is null or empty, the garage and
        // address views keep whatever the layout gives them.
        Cursor cursor = db.readSite(mAccount.getSiteIds());
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                TextView txtGarageAtStudentListing = (TextView) findViewById(R.id.txtGarageAtStudentListing);
                TextView txtAddress1AtStudentListing = (TextView) findViewById(R.id.txtAddress1AtStudentListing);
                TextView txtAddress2AtStudentListing = (TextView) findViewById(R.id.txtAddress2AtStudentListing);
                TextView txtCityAtStudentListing = (TextView) findViewById(R.id.txtCityAtStudentListing);

                txtGarageAtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.NAME)));
                txtAddress1AtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.STREET1)));
                // An empty second street line hides that view so no blank row is left; for
                // example, STREET2 of "Unit 4" makes it VISIBLE with that text, while "" makes it
                // GONE.
                if (!cursor.getString(cursor.getColumnIndex(Site.STREET2)).equals(""))
                {
                    txtAddress2AtStudentListing.setVisibility(View.VISIBLE);
                    txtAddress2AtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.STREET2)));
                }
                else
                {
                txtAddress2AtStudentListing.setVisibility(View.GONE);
                }
                txtCityAtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.CITY)));
            }
        }
    }

    private void fillContact() {
        TextView txtStudentAtStudentDetails = (TextView) findViewById(R.id.txtStudentAtStudentDetails);
        txtPhoneAtStudentDetails = (TextView) findViewById(R.id.txtPhoneAtStudentDetails);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the view's existing paint flags and only adds the
        // underline.
        txtPhoneAtStudentDetails.setPaintFlags(txtPhoneAtStudentDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtSkypeAtStudentDetails = (TextView) findViewById(R.id.txtSkypeAtStudentDetails);
        txtSkypeAtStudentDetails.setPaintFlags(txtPhoneAtStudentDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtEmailAtStudentDetails = (TextView) findViewById(R.id.txtEmailAtStudentDetails);
        txtEmailAtStudentDetails.setPaintFlags(txtPhoneAtStudentDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        txtStudentAtStudentDetails.setText(mAccount.getName());
        txtPhoneAtStudentDetails.setText(mAccount.getPhone());
        txtSkypeAtStudentDetails.setText(mAccount.getSkypeId());
        txtEmailAtStudentDetails.setText(mAccount.getEmail());


        // account picture
        CircleImageView pictureProfile = (CircleImageView) findViewById(R.id.profileImageAtStudentDetails);
        String url = mAccount.getPictureUrl();
        // An empty URL skips Picasso entirely, so the image set in the layout stays in place.
        if (!url.equals(""))
            Picasso.with(this)
                    .load(url)
                    .into(pictureProfile);
    }

    private void fillPreviousSessions() {
        DataBaseController db = new DataBaseController(this);
        // Each returned row is one test session where this account's id is the student.
        Cursor cursor = db.readTestSessionWithStudent(mAccount.getId());
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // moveToFirst followed by a do-while turns every row, the first included, into one
                // TestSession; the count check above keeps moveToFirst from being called on an
                // empty result.
                cursor.moveToFirst();
                do {
                    TestSession newPreviousTest = new TestSession();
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

                    // The site, instructor and student names are read from the same row as their
                    // ids, so the query must supply these columns too or getColumnIndex returns
                    // -1.
                    newPreviousTest.setSiteName(cursor.getString(cursor.getColumnIndex(TestSession.SITE_NAME)));
                    newPreviousTest.setInstructorName(cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_NAME)));
                    newPreviousTest.setStudentName(cursor.getString(cursor.getColumnIndex(TestSession.STUDENT_NAME)));

                    newPreviousTest.setNumberOfScenarios(cursor.getString(cursor.getColumnIndex(TestSession.NUMBER_SCENARIOS)));

                    mItemsArray.add(newPreviousTest);
                } while (cursor.moveToNext());

            } else {
                // An empty result shows the no-sessions label; a null cursor shows neither
                // sessions nor this label.
                TextView noPreviousSessionsYetAtStudentDetails = (TextView) findViewById(R.id.noPreviousSessionsYetAtStudentDetails);
                noPreviousSessionsYetAtStudentDetails.setVisibility(View.VISIBLE);
            }
        }
        // Runs on every path, including a null cursor, so the carousel always redraws from
        // mItemsArray.
        mCarouselAdapter.notifyDataSetChanged();
    }

    public void clickPhone(View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call; a
        // shown phone of "555 0100" becomes the URI "tel:555 0100".
        intent.setData(Uri.parse("tel:" + txtPhoneAtStudentDetails.getText().toString()));
        startActivity(intent);
    }

    public void clickSkypeUsername(View v) {
        // The shown Skype id text is passed on as the URI string itself and parsed as such in
        // initiateSkypeUri.
        initiateSkypeUri(this, txtSkypeAtStudentDetails.getText().toString());
    }

    public void openInEmail(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A mailto: URI with ACTION_VIEW lets an installed mail app open a draft to the shown
        // address.
        Uri data = Uri.parse("mailto:" + txtEmailAtStudentDetails.getText().toString());
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, simply closes this screen and returns
            // to whatever is below it in the task.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void bottomNavigationViewEvents() {
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ActivityStudentDetails.this, ActivityHome.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if ActivityHome is already in the task, every
                // activity above it, this one included, is finished.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ActivityStudentDetails.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // Finishing here means this profile is not left behind the calendar when the
                // calendar was not already in the task.
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A bare "skype:" URI opens the Skype client without naming any contact.
                initiateSkypeUri(ActivityStudentDetails.this, "skype:");
            }
        });
    }

    public void initiateSkypeUri(Context myContext, String mySkypeUri) {

        // Make sure the Skype for Android client is installed.
        if (!isSkypeClientInstalled(myContext)) {
            // Without the client the user is sent to the store listing instead, and the return
            // keeps the explicit Skype intent from being launched.
            goToMarket(myContext);
            return;
        }

        // Create the Intent from our Skype URI.
        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);

        // Restrict the Intent to being handled by the Skype for Android client only.
        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        // FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not only an Activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Initiate the Intent; the Skype client was checked to be installed above.
        myContext.startActivity(myIntent);

    }

    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            // Only whether the lookup throws matters; the returned PackageInfo is discarded.
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is how PackageManager reports that the package is not
            // installed.
            return (false);
        }
        return (true);
    }

    public void goToMarket(Context myContext) {
        // A market: details URI needs an installed store app to handle ACTION_VIEW.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }
}
