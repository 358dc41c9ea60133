/*
 * Builds a student profile screen from the local database: on creation it sets up the toolbar, the
 * Calligraphy font, and a horizontal carousel of past test sessions, then fills the site, contact
 * and session views. The carousel adapter is created around mItemsArray before
 * fillPreviousSessions appends rows to that list, and notifyDataSetChanged then shows them. A
 * bottom bar moves to the home or calendar screen or launches Skype, falling back to the market
 * listing when Skype is absent. attachBaseContext wraps every context so the font set in onCreate
 * applies to inflated text.
 */
package com.kg.kgprotech.ui.student;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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

public class StudentActivityViewMyStudentProfile extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView txtEmailAtMyStudentProfile,
            txtInstructorAtMyStudentProfile,
            txtPhoneAtMyStudentProfile,
            txtSkypeAtMyStudentProfile;
    private RecyclerView mRecyclerCarousel;
    private ItemSessionCarouselAdapter mCarouselAdapter;
    /**
     * The same list instance handed to mCarouselAdapter in onCreate; fillPreviousSessions adds to
     * it in place and then notifies the adapter, so replacing the reference would leave the
     * adapter showing the old list.
     */
    private ArrayList<TestSession> mItemsArray;
    Account mAccount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_student_view_my_details);
        toolbar = (Toolbar) findViewById(R.id.actionBarAtMyStudentProfile);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.student_profile);

        // Keeps the soft keyboard closed when the screen opens, since the profile is read-only
        // text.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Calligraphy setup
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        mRecyclerCarousel = (RecyclerView) findViewById(R.id.recyclerCarouselAtMyStudentProfile);
        mRecyclerCarousel.hasFixedSize();
        // Horizontal and not reversed, so the first row read from the cursor appears at the left
        // edge.
        LinearLayoutManager horizontalManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerCarousel.setLayoutManager(horizontalManager);
        mItemsArray = new ArrayList<>();
        mCarouselAdapter = new ItemSessionCarouselAdapter(this, mItemsArray);
        mRecyclerCarousel.setAdapter(mCarouselAdapter);
        // Listeners are attached before data loads, so navigation works even if the database reads
        // find nothing.
        bottomNavigationViewEvents();
        fillUserInformation();
    }

    /**
     * Runs after the adapter exists in onCreate, which fillPreviousSessions needs; the three fills
     * read separate tables and do not depend on each other.
     */
    private void fillUserInformation() {
        fillSites();
        fillContact();
        fillPreviousSessions();
    }

    /**
     * Only the first site row is shown; with a null or empty cursor the four views keep whatever
     * the layout gives them.
     */
    private void fillSites() {
        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readAllSite();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            TextView txtGarageAtMyStudentProfile = (TextView) findViewById(R.id.txtGarageAtMyStudentProfile);
            TextView txtAddress1AtMyStudentProfile = (TextView) findViewById(R.id.txtAddress1AtMyStudentProfile);
            TextView txtAddress2AtMyStudentProfile = (TextView) findViewById(R.id.txtAddress2AtMyStudentProfile);
            TextView txtCityAtMyStudentProfile = (TextView) findViewById(R.id.txtCityAtMyStudentProfile);
            txtGarageAtMyStudentProfile.setText(cursor.getString(cursor.getColumnIndex(Site.NAME)));
            txtAddress1AtMyStudentProfile.setText(cursor.getString(cursor.getColumnIndex(Site.STREET1)));
            // An empty second street hides that line with GONE so the city moves up; any other
            // value makes it visible and shows it.
            if (!cursor.getString(cursor.getColumnIndex(Site.STREET2)).equals("")) {
                txtAddress2AtMyStudentProfile.setVisibility(View.VISIBLE);
                txtAddress2AtMyStudentProfile.setText(cursor.getString(cursor.getColumnIndex(Site.STREET2)));
            }
            else {
                txtAddress2AtMyStudentProfile.setVisibility(View.GONE);
            }
            txtCityAtMyStudentProfile.setText(cursor.getString(cursor.getColumnIndex(Site.CITY)));
        }
    }

    private void fillContact() {
        // Empty-string defaults mean the text views are cleared rather than left with layout text
        // when no account row exists.
        String mName = "", mPhone = "", mEmail = "", mSkype = "";
        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readMyAccount();
        if (cursor != null) {
            // moveToFirst before the count check is harmless: on an empty cursor it just returns
            // false, and nothing is read.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                mName = cursor.getString(cursor.getColumnIndex(Account.NAME));
                mPhone = cursor.getString(cursor.getColumnIndex(Account.PHONE));
                mEmail = cursor.getString(cursor.getColumnIndex(Account.EMAIL));
                mSkype = cursor.getString(cursor.getColumnIndex(Account.SKYPE_ID));
            }
        }
        TextView txtInstructorAtMyStudentProfile = (TextView) findViewById(R.id.txtInstructorAtMyStudentProfile);
        TextView txtPhoneAtMyStudentProfile = (TextView) findViewById(R.id.txtPhoneAtMyStudentProfile);
        TextView txtSkypeAtMyStudentProfile = (TextView) findViewById(R.id.txtSkypeAtMyStudentProfile);
        TextView txtEmailAtMyStudentProfile = (TextView) findViewById(R.id.txtEmailAtMyStudentProfile);
        txtInstructorAtMyStudentProfile.setText(mName);
        txtPhoneAtMyStudentProfile.setText(mPhone);
        txtSkypeAtMyStudentProfile.setText(mSkype);
        txtEmailAtMyStudentProfile.setText(mEmail);
        CircleImageView pictureProfile = (CircleImageView) findViewById(R.id.profileImageAtMyStudentProfile);
        String url = "";
        // Reads the picture URL from the same cursor, still on its first row, so it belongs to the
        // same account as the fields above.
        if (cursor != null && cursor.getCount() > 0) {
            url = cursor.getString(cursor.getColumnIndex(Account.PICTURE));
        }
        // Picasso is only asked to load when a URL was found; otherwise the image view keeps its
        // layout default.
        if(!url.equals("")) {
            Picasso.with(this).load(url).into(pictureProfile);
        }
    }

    /**
     * Turns every test session row into a TestSession, copying each column as a string, and
     * appends it to the carousel list.
     */
    private void fillPreviousSessions() {
        DataBaseController db = new DataBaseController(this);
        TestSession newPreviousTest;
        Cursor cursor = db.readAllTestSession();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // A do-while is valid here because the count is above zero and moveToFirst has
                // placed the cursor on a row; moveToNext returning false ends the loop after the
                // last row.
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
                    mItemsArray.add(newPreviousTest);
                } while (cursor.moveToNext());
            } else {
                ((TextView) findViewById(R.id.noPreviousSessionsYetAtMyStudentProfile)).setVisibility(View.VISIBLE);
            }
        }
        // Called in every case, including the null cursor, so the adapter always matches the list
        // contents.
        mCarouselAdapter.notifyDataSetChanged();
    }

    public void clickPhone(View v) {
    }

    public void clickSkypeUsername(View v) {
    }

    public void openInEmail(View v) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen, returning to whatever activity started
            // it.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                // Other menu items are left to the base class, and its result is returned
                // unchanged.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font path to views as they
        // are inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Wires three of the bottom bar's entries: index 0 to home, 1 to calendar, 3 to Skype.
     */
    private void bottomNavigationViewEvents() {
        /**
         * Go to home
         */
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityViewMyStudentProfile.this, ActivityHome.class);
                // CLEAR_TOP reuses an ActivityHome already in the task and removes the activities
                // above it, this one included.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        /**
         * Go to calendar
         */
        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityViewMyStudentProfile.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // Unlike the home entry, this one also finishes the profile, so it is gone whether
                // or not a calendar activity was already in the task.
                finish();
            }
        });

        /**
         * Open Skype
         */
        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A bare "skype:" URI with no target just brings up the Skype app.
                initiateSkypeUri(StudentActivityViewMyStudentProfile.this, "skype:");
            }
        });
    }

    /**
     * The install check runs first so the explicit component below is only used when the package
     * is present; otherwise the market listing opens and the method returns.
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {
        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
            return;
        }
        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
        // The explicit component sends the intent to the Skype main activity instead of letting
        // the system pick any handler for the scheme.
        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        // NEW_TASK is required when the caller passes a non-activity context, and it is set for
        // every caller.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            // Only used as an existence probe: a missing package throws NameNotFoundException,
            // which maps to false.
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    public void goToMarket(Context myContext) {
        // The market scheme opens the store app's detail page for the Skype package.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }
}
