/*
 * Shows one student's profile screen from an Account passed in the launching intent. onCreate sets
 * up the toolbar, fonts, the session carousel and the bottom bar, then calls fillUserInformation.
 * That method fills the student's site address from the local database, the contact fields and
 * profile image, and the list of the student's test sessions. The carousel adapter and
 * fillPreviousSessions share mItemsArray, so the adapter must exist before sessions are loaded.
 * Contact views are kept in fields so the click handlers dial, email or open Skype with the text
 * currently shown, and Skype actions fall back to the store page when the Skype package cannot be
 * found.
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

/**
 * Activity whose layout wires clickPhone, clickSkypeUsername and openInEmail as view click
 * handlers, since none of them is attached in code.
 */
public class StudentActivityDetails extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView mRecyclerCarousel;
    private ItemSessionCarouselAdapter mCarouselAdapter;
    /**
     * Backing list owned by this activity and handed to the carousel adapter by reference; rows
     * are appended to it in fillPreviousSessions and become visible after notifyDataSetChanged.
     */
    private ArrayList<TestSession> mItemsArray;
    /**
     * Null until fillUserInformation runs; every fill method reads it afterwards.
     */
    Account mAccount;
    /**
     * Assigned in fillContact and read later by the click handlers, so clicks before fillContact
     * would find these null.
     */
    TextView txtPhoneAtStudentDetails;
    TextView txtSkypeAtStudentDetails;
    TextView txtEmailAtStudentDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_details);

        // init toolbar
        toolbar = (Toolbar) findViewById(R.id.actionBarAtStudentDetails);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.student_profile);
        // Keeps the soft keyboard closed when the screen opens, since it has no text input to
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // create a calligraphy config
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // setup the recycler carousel
        mRecyclerCarousel = (RecyclerView) findViewById(R.id.recyclerCarousel);
        mRecyclerCarousel.hasFixedSize();
        // Horizontal, non-reversed layout, so sessions appear left to right in cursor order.
        LinearLayoutManager horizontalManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerCarousel.setLayoutManager(horizontalManager);
        mItemsArray = new ArrayList<>();
        // The adapter keeps mItemsArray itself, so anything added to that list later shows once
        // the adapter is notified.
        mCarouselAdapter = new ItemSessionCarouselAdapter(this, mItemsArray);
        mRecyclerCarousel.setAdapter(mCarouselAdapter);

        //bottom navigation view
        bottomNavigationViewEvents();


        // Runs last because fillPreviousSessions writes into mItemsArray and notifies
        // mCarouselAdapter, both created above.
        fillUserInformation();
    }

    private void fillUserInformation() {
        // Precondition: the launching intent must carry a serializable Account under
        // Account.EXTRA, because the fill methods use mAccount without a null check.
        mAccount  = (Account) getIntent().getExtras().getSerializable(Account.EXTRA);
        fillSites();
        fillContact();
        fillPreviousSessions();
    }

    private void fillSites() {
        DataBaseController db = new DataBaseController(StudentActivityDetails.this);
        // Only the first row of the result is shown, even if the account lists several site ids.
        Cursor cursor = db.readSite(mAccount.getSiteIds());

        // With a null or empty cursor the site views keep whatever the layout gives them.
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            TextView txtGarageAtStudentListing = (TextView) findViewById(R.id.txtGarageAtStudentListing);
            TextView txtAddress1AtStudentListing = (TextView) findViewById(R.id.txtAddress1AtStudentListing);
            TextView txtAddress2AtStudentListing = (TextView) findViewById(R.id.txtAddress2AtStudentListing);
            TextView txtCityAtStudentListing = (TextView) findViewById(R.id.txtCityAtStudentListing);

            txtGarageAtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.NAME)));
            txtAddress1AtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.STREET1)));
            // The second street line is shown only when non-empty. For example, STREET2 of ""
            // hides the view with GONE, so the city line moves up in place of it.
            if(!cursor.getString(cursor.getColumnIndex(Site.STREET2)).equals("")){
                txtAddress2AtStudentListing.setVisibility(View.VISIBLE);
                txtAddress2AtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.STREET2)));
            }else{
                txtAddress2AtStudentListing.setVisibility(View.GONE);
            }
            txtCityAtStudentListing.setText(cursor.getString(cursor.getColumnIndex(Site.CITY)));
        }

    }

    private void fillContact() {
        TextView txtStudentAtStudentDetails = (TextView) findViewById(R.id.txtStudentAtStudentDetails);
        txtPhoneAtStudentDetails = (TextView) findViewById(R.id.txtPhoneAtStudentDetails);
        // OR-ing adds the underline flag while keeping the paint flags the view already has,
        // marking the contact fields as tappable.
        txtPhoneAtStudentDetails.setPaintFlags(txtPhoneAtStudentDetails.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        txtSkypeAtStudentDetails = (TextView) findViewById(R.id.txtSkypeAtStudentDetails);
        txtSkypeAtStudentDetails.setPaintFlags(txtPhoneAtStudentDetails.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        txtEmailAtStudentDetails = (TextView) findViewById(R.id.txtEmailAtStudentDetails);
        txtEmailAtStudentDetails.setPaintFlags(txtPhoneAtStudentDetails.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);

        txtStudentAtStudentDetails.setText(mAccount.getName());
        txtPhoneAtStudentDetails.setText(mAccount.getPhone());
        txtSkypeAtStudentDetails.setText(mAccount.getSkypeId());
        txtEmailAtStudentDetails.setText(mAccount.getEmail());

        CircleImageView pictureProfile = (CircleImageView) findViewById(R.id.profileImageAtStudentDetails);
        String url = mAccount.getPictureUrl();
        // An empty URL skips loading, so the layout's default image stays in place.
        if(!url.equals("")) Picasso.with(this).load(url).into(pictureProfile);
    }

    private void fillPreviousSessions() {
        DataBaseController db = new DataBaseController(StudentActivityDetails.this);
        // Reads the sessions whose student id matches this account.
        Cursor cursor = db.readTestSessionWithStudent(mAccount.getId());

        if(cursor != null) {
            if(cursor.getCount() > 0){
                // Moving to the first row is required before the do-while loop, which reads the
                // current row before advancing; each row becomes one TestSession with every column
                // copied as a string.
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
                    newPreviousTest.setSiteName(cursor.getString(cursor.getColumnIndex(TestSession.SITE_NAME)));
                    newPreviousTest.setInstructorName(cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_NAME)));
                    newPreviousTest.setStudentName(cursor.getString(cursor.getColumnIndex(TestSession.STUDENT_NAME)));
                    newPreviousTest.setNumberOfScenarios(cursor.getString(cursor.getColumnIndex(TestSession.NUMBER_SCENARIOS)));
                    mItemsArray.add(newPreviousTest);
                }while (cursor.moveToNext());
            }else{
                // The placeholder appears only for an empty result; a null cursor shows neither
                // sessions nor the placeholder.
                TextView noPreviousSessionsYetAtStudentDetails = (TextView) findViewById(R.id.noPreviousSessionsYetAtStudentDetails);
                noPreviousSessionsYetAtStudentDetails.setVisibility(View.VISIBLE);
            }
        }
        // Called on every path so the carousel redraws from mItemsArray after loading.
        mCarouselAdapter.notifyDataSetChanged();

    }

    public void clickPhone(View v){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call. For
        // example, shown text 5551234 becomes the URI tel:5551234.
        intent.setData(Uri.parse("tel:" + txtPhoneAtStudentDetails.getText().toString()));
        startActivity(intent);
    }

    public void clickSkypeUsername(View v){
        // Passes the shown Skype id straight through as the URI string handed to initiateSkypeUri.
        initiateSkypeUri(this, txtSkypeAtStudentDetails.getText().toString());
    }

    public void openInEmail(View v){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("mailto:" + txtEmailAtStudentDetails.getText().toString());
        intent.setData(data);
        startActivity(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, just closes this screen and returns to
            // the previous one.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // add calligraphy
        super.attachBaseContext( CalligraphyContextWrapper.wrap(newBase));
    }

    private void bottomNavigationViewEvents() {
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityDetails.this, ActivityHome.class);
                // CLEAR_TOP removes any activities above an existing ActivityHome in the task, so
                // returning home does not stack a new copy on top of them.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });
        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityDetails.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // Unlike the home button, this one also closes this screen after opening the
                // calendar.
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the Skype client with a bare skype: URI, which carries no contact.
                initiateSkypeUri(StudentActivityDetails.this, "skype:");
            }
        });
    }

    public void initiateSkypeUri(Context myContext, String mySkypeUri) {

        // Make sure the Skype for Android client is installed.
        if (!isSkypeClientInstalled(myContext)) {
            // Without the client, the user is sent to the store listing instead and nothing else
            // is launched.
            goToMarket(myContext);
            return;
        }

        // Create the appropriate component name, intent action and intent data uri in order to
        // create the intent that will initiate the Skype uri.
        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
        // The explicit component makes the intent go to this package's Main activity rather than
        // to any other app that handles the URI.
        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        // NEW_TASK lets the intent start even when the given context is not an activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Initiate the Intent. It should invoke the Skype client.
        myContext.startActivity(myIntent);

        return;
    }

    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            // The lookup is used only for its exception: NameNotFoundException means the package
            // is absent, and any successful return counts as installed.
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }
    public void goToMarket(Context myContext) {
        // The market scheme is handled by an installed app store, which opens the listing for the
        // given package id.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }
}
