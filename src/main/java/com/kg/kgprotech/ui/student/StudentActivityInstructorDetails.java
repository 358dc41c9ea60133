/*
 * Shows one account's profile, passed in through the launching Intent as a serialized Account. It
 * displays the first matching site's name and address, the contact details, the picture, and a
 * horizontal carousel of test sessions read from the local database for that account's id.
 * onCreate sets up the toolbar, carousel and bottom bar, then fillUserInformation stores mAccount,
 * which every fill method reads. The phone, Skype and email views are kept as fields so the click
 * handlers can reuse the text shown in them. Skype actions go through initiateSkypeUri, which
 * opens the store page when the Skype client is missing.
 */
package com.kg.kgprotech.ui.student;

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
import com.kg.kgprotech.ui.instructor.ActivityCalendar;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StudentActivityInstructorDetails extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView mRecyclerCarousel;
    /**
     * This is the same list instance handed to the carousel adapter in onCreate.
     * fillPreviousSessions appends to it and then notifies the adapter, so it must not be replaced
     * by a new list.
     */
    private ArrayList<TestSession> mItemsArray;
    private ItemSessionCarouselAdapter mCarouselAdapter;
    Account mAccount;
    /**
     * These are assigned in fillContact and read by clickPhone, clickSkypeUsername and
     * openInEmail, so those handlers depend on fillContact having run from onCreate.
     */
    TextView txtPhoneAtInstructorDetails, txtSkypeAtInstructorDetails, txtEmailAtInstructorDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_instructor_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBarAtStudentDetails);
        setSupportActionBar(toolbar);
        // Shows the up arrow in the toolbar; its clicks arrive in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.instructor_profile);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Sets the process-wide default font for Calligraphy, which applies it through the context
        // wrapped in attachBaseContext; views that name a font through the fontPath attribute use
        // that font instead.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        mRecyclerCarousel = (RecyclerView) findViewById(R.id.recyclerCarousel);
        mRecyclerCarousel.hasFixedSize();
        // Lays the list out horizontally and not reversed, so sessions scroll sideways in the
        // order the cursor returned them.
        LinearLayoutManager horizontalManager = new LinearLayoutManager(
                this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerCarousel.setLayoutManager(horizontalManager);

        // The adapter must exist before fillUserInformation runs, because fillPreviousSessions
        // fills this list and calls notifyDataSetChanged on the adapter.
        mItemsArray = new ArrayList<>();
        mCarouselAdapter = new ItemSessionCarouselAdapter(this, mItemsArray);
        mRecyclerCarousel.setAdapter(mCarouselAdapter);

        bottomNavigationViewEvents();

        fillUserInformation();
    }

    private void fillUserInformation() {
        // Precondition: the launching Intent carries a Serializable Account under Account.EXTRA.
        // It must be stored before the three fill calls below, since each of them reads mAccount.
        mAccount = (Account) getIntent().getExtras().getSerializable(Account.EXTRA);
        fillSites();
        fillContact();
        fillPreviousSessions();
    }

    private void fillSites() {
        DataBaseController db = new DataBaseController(this);
        // readSite receives the account's site ids as one value. Only the first row of the result
        // is shown, even if several sites match.
        Cursor cursor = db.readSite(mAccount.getSiteIds());
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // A null or empty cursor skips this block, leaving the site views with their
                // layout text.
                cursor.moveToFirst();
                // #garage module
                TextView txtGarageAtStudentListing = (TextView) findViewById(R.id.txtGarageAtStudentListing);
                TextView txtAddress1AtStudentListing = (TextView) findViewById(R.id.txtAddress1AtStudentListing);
                TextView txtAddress2AtStudentListing = (TextView) findViewById(R.id.txtAddress2AtStudentListing);
                TextView txtCityAtStudentListing = (TextView) findViewById(R.id.txtCityAtStudentListing);
                txtGarageAtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.NAME)));
                txtAddress1AtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.STREET1)));
                // The second street line is optional. For example, a site with an empty STREET2
                // hides the view with GONE so it takes no space, instead of leaving a blank line.
                if (!cursor.getString(cursor.getColumnIndex(Site.STREET2)).equals("")) {
                    txtAddress2AtStudentListing.setVisibility(View.VISIBLE);
                    txtAddress2AtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.STREET2)));
                } else {
                    txtAddress2AtStudentListing.setVisibility(View.GONE);
                }
                txtCityAtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.CITY)));
            }
        }
    }

    private void fillContact() {
        TextView txtStudentAtStudentDetails = (TextView) findViewById(R.id.txtStudentAtStudentDetails);
        txtPhoneAtInstructorDetails = (TextView) findViewById(R.id.txtPhoneAtStudentDetails);
        // Underlines the contact values; OR-ing keeps any paint flags already set on the view.
        txtPhoneAtInstructorDetails.setPaintFlags(txtPhoneAtInstructorDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtSkypeAtInstructorDetails = (TextView) findViewById(R.id.txtSkypeAtStudentDetails);
        txtSkypeAtInstructorDetails.setPaintFlags(txtPhoneAtInstructorDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtEmailAtInstructorDetails = (TextView) findViewById(R.id.txtEmailAtStudentDetails);
        txtEmailAtInstructorDetails.setPaintFlags(txtPhoneAtInstructorDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        txtStudentAtStudentDetails.setText(mAccount.getName());
        txtPhoneAtInstructorDetails.setText(mAccount.getPhone());
        txtSkypeAtInstructorDetails.setText(mAccount.getSkypeId());
        txtEmailAtInstructorDetails.setText(mAccount.getEmail());

        // Load Picture in CircularImageView
        CircleImageView pictureProfile = (CircleImageView) findViewById(R.id.profileImageAtStudentDetails);
        String url = mAccount.getPictureUrl();
        // An empty picture url skips Picasso and keeps whatever image the layout defines.
        // Otherwise Picasso loads the image asynchronously and fills the circle view when it
        // arrives.
        if (!url.equals("")) {
            Picasso.with(this).load(url).into(pictureProfile);
        }
    }

    private void fillPreviousSessions() {
        DataBaseController db = new DataBaseController(this);
        // Sessions are looked up by this account's id. Every column is copied as a string into a
        // new TestSession, one per row.
        Cursor cursor = db.readTestSessionWithInstructor(mAccount.getId());
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Calling moveToFirst before this do/while visits each row once, the first row
                // included; the count check above keeps the loop off an empty cursor.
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
                    newPreviousTest.setSiteName(cursor.getString(cursor.getColumnIndex(TestSession.SITE_NAME)));
                    newPreviousTest.setInstructorName(cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_NAME)));
                    newPreviousTest.setStudentName(cursor.getString(cursor.getColumnIndex(TestSession.STUDENT_NAME)));
                    newPreviousTest.setNumberOfScenarios(cursor.getString(cursor.getColumnIndex(TestSession.NUMBER_SCENARIOS)));
                    mItemsArray.add(newPreviousTest);
                } while (cursor.moveToNext());
            } else {
                // An empty result shows the "no previous sessions" label. A null cursor shows
                // neither sessions nor the label.
                TextView noPreviousSessionsYetAtStudentDetails = (TextView) findViewById(R.id.noPreviousSessionsYetAtStudentDetails);
                noPreviousSessionsYetAtStudentDetails.setVisibility(View.VISIBLE);
            }
        }
        // Runs even when nothing was added, so the carousel always redraws from mItemsArray.
        mCarouselAdapter.notifyDataSetChanged();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
     * number comes from the text shown on screen, prefixed with "tel:".
     */
    public void clickPhone(View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + txtPhoneAtInstructorDetails.getText().toString()));
        startActivity(intent);
    }

    public void clickSkypeUsername(View v) {
        // Passes the shown Skype id unchanged as the URI string for the Skype client.
        initiateSkypeUri(this, txtSkypeAtInstructorDetails.getText().toString());
    }

    public void openInEmail(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A mailto: URI sent with ACTION_VIEW lets a mail app open a new message addressed to the
        // shown email.
        Uri data = Uri.parse("mailto:" + txtEmailAtInstructorDetails.getText().toString());
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // The toolbar up arrow finishes this screen, returning to whichever screen started it; any
        // other item gets the default handling.
        switch (item.getItemId()) {
            case android.R.id.home: // BackButton
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //==========| Bottom Navigation View Methods Start |==========================================
    private void bottomNavigationViewEvents() {
        // Only icons 0, 1 and 3 of the bottom bar get listeners here.
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityInstructorDetails.this, ActivityHome.class);
                // With CLEAR_TOP, if ActivityHome is already in the task, the activities above it
                // are closed and the existing instance is brought forward instead of a new copy
                // being stacked.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityInstructorDetails.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // Finishes this screen explicitly, so it does not stay behind the calendar even
                // when no calendar was already in the task.
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bare "skype:" URI opens the Skype client with no contact or call target.
                initiateSkypeUri(StudentActivityInstructorDetails.this, "skype:");
            }
        });
    }

    /**
     * Opens the store page when the client is missing. Otherwise it builds a VIEW intent from the
     * URI string, for example "skype:" from the bottom bar or the shown Skype id from
     * clickSkypeUsername.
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
        // NEW_TASK lets the launch work from any Context passed in, not only from an Activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the final return means the client is present.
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
        // market: URIs are handled by the device's app store, which opens on the Skype client's
        // page.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }
    //==========| Bottom Navigation View Methods End |============================================
}
