/*
 * Shows an instructor profile screen built only from the local database. It lists sites
 * vertically, shows a contact block with name, phone, Skype ID, email and picture, and scrolls
 * test sessions sideways in a carousel. onCreate sets up the toolbar, fonts and both RecyclerViews
 * over empty backing lists, then fillUserInformation fills those lists, so the adapters must exist
 * before any fill method runs. The contact strings read in fillContact stay on the activity and
 * are reused by the dial, Skype and email click handlers. Every Skype action goes through
 * initiateSkypeUri, which opens the store listing instead when the Skype client package is not
 * installed.
 */
package com.kg.kgprotech.ui.instructor;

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
import android.widget.Toast;

import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.InstructorDetailsSitesItemAdapter;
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

public class ActivityViewMyInstructorProfile extends AppCompatActivity {

    private RecyclerView mRecyclerMySites, mRecyclerPreviousSessionsCarousel;

    /**
     * Backing list shared by reference with mMySitesAdapter; fillSites appends to this same object
     * and then notifies the adapter, so replacing the list would disconnect it from the view.
     */
    private ArrayList<Site> mArrayItensMySites;
    private InstructorDetailsSitesItemAdapter mMySitesAdapter;

    /**
     * Same sharing rule as the sites list, here between the session carousel and
     * mCarouselSessionAdapter.
     */
    private ArrayList<TestSession> mArrayItensPreviousSessionsCarousel;
    private ItemSessionCarouselAdapter mCarouselSessionAdapter;
    /**
     * Contact values start as empty strings, so the text views, dial intent and mailto intent
     * receive "" rather than null when no account row is found.
     */
    String mName = "", mEmail = "", mSkype = "", mPhone = "";
    private String accessToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instructor_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBarAtInstructorDetails);
        setSupportActionBar(toolbar);
        // Enabling the home button makes the toolbar arrow arrive in onOptionsItemSelected as
        // android.R.id.home, where the activity finishes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.instructor_profile);

        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Sets the process-wide default font for Calligraphy; text views inflated through the
        // context wrapped in attachBaseContext use this path unless their fontPath attribute
        // overrides it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        //Recycler MySites

        mRecyclerMySites = (RecyclerView) findViewById(R.id.recyclerSitesAtInstructorDetails);
        mRecyclerMySites.hasFixedSize();
        LinearLayoutManager verticalManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false
        );
        // Vertical, non-reversed layout, so sites appear top to bottom in cursor order.
        mRecyclerMySites.setLayoutManager(verticalManager);
        mArrayItensMySites = new ArrayList<>();
        // The adapter gets the list itself, not a copy taken from it, so rows added later appear
        // after notifyDataSetChanged.
        mMySitesAdapter = new InstructorDetailsSitesItemAdapter(ActivityViewMyInstructorProfile.this, mArrayItensMySites);
        mRecyclerMySites.setAdapter(mMySitesAdapter);


        //Recycler previous sessions Carousel
        mRecyclerPreviousSessionsCarousel = (RecyclerView) findViewById(R.id.recyclerCarouselAtInstructorDetails);
        mRecyclerPreviousSessionsCarousel.hasFixedSize();
        LinearLayoutManager horizontalManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL,
                false
        );
        // Horizontal layout turns the session list into a side-scrolling carousel.
        mRecyclerPreviousSessionsCarousel.setLayoutManager(horizontalManager);
        mArrayItensPreviousSessionsCarousel = new ArrayList<>();
        mCarouselSessionAdapter = new ItemSessionCarouselAdapter(this, mArrayItensPreviousSessionsCarousel);
        mRecyclerPreviousSessionsCarousel.setAdapter(mCarouselSessionAdapter);

        // Listeners are attached before the data load, so navigation is wired even if a fill step
        // shows an empty state.
        bottomNavigationViewEvents();

        fillUserInformation();
    }

    /**
     * Each fill step opens its own DataBaseController and touches only its own views, so the order
     * among the three does not change the result.
     */
    private void fillUserInformation() {
        fillSites();
        fillContact();
        fillPreviousSessions();
    }

    /**
     * Turns every row returned by readAllSite into a Site; a null cursor leaves the list empty
     * without showing the empty-state label, while a zero-row cursor shows it.
     */
    private void fillSites() {
        DataBaseController db = new DataBaseController(ActivityViewMyInstructorProfile.this);

        String UUIDSite, accountId, name, countryCode, city, managerName, phone, street1, street2, country, zip, region, timezone;
        Cursor cursor = db.readAllSite();
        if (cursor != null) {
            if (cursor.getCount() > 0) {

                // The count check above guarantees a first row, so do-while reads it before
                // advancing; moveToNext returning false ends the loop after the last row.
                cursor.moveToFirst();
                do {
                    // Each named column must be present in the cursor, because getColumnIndex
                    // returns -1 for an unknown name and getString cannot read index -1.
                    UUIDSite = cursor.getString(cursor.getColumnIndex(Site.UUID));
                    accountId = cursor.getString(cursor.getColumnIndex(Site.ACCOUNT_ID));
                    name = cursor.getString(cursor.getColumnIndex(Site.NAME));
                    countryCode = cursor.getString(cursor.getColumnIndex(Site.COUNTRY_CODE));
                    city = cursor.getString(cursor.getColumnIndex(Site.CITY));
                    managerName = cursor.getString(cursor.getColumnIndex(Site.MANAGER_NAME));
                    phone = cursor.getString(cursor.getColumnIndex(Site.PHONE));
                    street1 = cursor.getString(cursor.getColumnIndex(Site.STREET1));
                    street2 = cursor.getString(cursor.getColumnIndex(Site.STREET2));
                    country = cursor.getString(cursor.getColumnIndex(Site.COUNTRY));
                    zip = cursor.getString(cursor.getColumnIndex(Site.ZIP));
                    region = cursor.getString(cursor.getColumnIndex(Site.REGION));
                    timezone = cursor.getString(cursor.getColumnIndex(Site.TIMEZONE));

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

                    mArrayItensMySites.add(site);

                } while (cursor.moveToNext());
            } else {
                TextView noPlaceAtInstrctorDetails = (TextView) findViewById(R.id.noPlaceAtInstrctorDetails);
                noPlaceAtInstrctorDetails.setVisibility(View.VISIBLE);
            }
        }
        // Runs on every path, including the null and empty cases, where it simply redraws an empty
        // list.
        mMySitesAdapter.notifyDataSetChanged();
    }

    /**
     * Reads only the first row of readMyAccount into the four contact fields, writes them to the
     * text views, then loads the profile picture from the same row.
     */
    private void fillContact() {

        DataBaseController db = new DataBaseController(ActivityViewMyInstructorProfile.this);
        Cursor cursor = db.readMyAccount();
        if (cursor != null) {
            // On an empty cursor moveToFirst returns false and the count check below skips the
            // reads, so the fields keep their empty defaults.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                mName = cursor.getString(cursor.getColumnIndex(Account.NAME));
                mPhone = cursor.getString(cursor.getColumnIndex(Account.PHONE));
                mEmail = cursor.getString(cursor.getColumnIndex(Account.EMAIL));
                mSkype = cursor.getString(cursor.getColumnIndex(Account.SKYPE_ID));
            }
        }
        TextView txtInstructorAtInstructorDetails = (TextView) findViewById(R.id.txtInstructorAtInstructorDetails);
        TextView txtPhoneAtInstructorDetails = (TextView) findViewById(R.id.txtPhoneAtInstructorDetails);
        TextView txtSkypeAtInstructorDetails = (TextView) findViewById(R.id.txtSkypeAtInstructorDetails);
        TextView txtEmailAtInstructorDetails = (TextView) findViewById(R.id.txtEmailAtInstructorDetails);
        // These setText calls run even when no row was read, showing empty strings.
        txtInstructorAtInstructorDetails.setText(mName);
        txtPhoneAtInstructorDetails.setText(mPhone);
        txtSkypeAtInstructorDetails.setText(mSkype);
        txtEmailAtInstructorDetails.setText(mEmail);

        CircleImageView pictureProfile = (CircleImageView) findViewById(R.id.profileImageAtStudentListing);
        // Only read the picture when an account row exists
        String url = (cursor != null && cursor.getCount() > 0)
                ? cursor.getString(cursor.getColumnIndex(Account.PICTURE)) : "";

        // Picasso is called only for a non-empty URL; with null or "" the image view keeps
        // whatever the layout gives it.
        if (url != null && !(url.equals(""))) {
            Picasso.with(this).load(url).into(pictureProfile);
        }
    }

    /**
     * Same row-to-object pattern as fillSites, over readAllTestSession; every column, including
     * score and duration, is read as a string and stored unparsed.
     */
    private void fillPreviousSessions() {

        TestSession newPreviousTest;
        DataBaseController db = new DataBaseController(ActivityViewMyInstructorProfile.this);
        Cursor cursor = db.readAllTestSession();
        if (cursor != null) {
            if (cursor.getCount() > 0) {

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

                    mArrayItensPreviousSessionsCarousel.add(newPreviousTest);
                } while (cursor.moveToNext());
            } else {
                // Only a zero-row cursor shows this label; a null cursor leaves the carousel empty
                // and the label hidden.
                TextView noPreviousSessionsYet = (TextView) findViewById(R.id.noPreviousSessionsYetAtInstructorDetails);
                noPreviousSessionsYet.setVisibility(View.VISIBLE);

            }
        }
        mCarouselSessionAdapter.notifyDataSetChanged();
    }

    /**
     * Wrapping the base context lets Calligraphy apply fonts to the views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Layout click handler; it only shows a short toast and changes no data.
     */
    public void editProfile(View v) {
        Toast.makeText(this, "Soon", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // Only the toolbar home arrow is handled here; finish returns to the previous screen, and
        // every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return (returnValue);
    }

    /**
     * Wires three bottom navigation items: home, calendar, and a Skype shortcut.
     */
    private void bottomNavigationViewEvents() {
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(ActivityViewMyInstructorProfile.this, ActivityHome.class);
                // CLEAR_TOP means an existing ActivityHome in the task is brought forward with the
                // activities above it removed, instead of a new copy being stacked.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(ActivityViewMyInstructorProfile.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // Unlike the home item, this one also finishes the profile screen explicitly.
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes a bare "skype:" URI, so the client is opened without a specific contact.
                initiateSkypeUri(ActivityViewMyInstructorProfile.this, "skype:");
            }
        });
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call; with an
     * empty mPhone the URI is "tel:" and the dialer opens blank.
     */
    public void clickPhone(View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mPhone));
        startActivity(intent);
    }

    public void clickSkypeUsername(View v) {

        // The stored Skype value is parsed as the URI itself, so its form decides what the client
        // is asked to open.
        initiateSkypeUri(this, mSkype);
    }

    /**
     * fromParts builds a mailto URI with the address encoded, and the chooser titled "Email" lets
     * the user pick which mail app handles ACTION_SENDTO.
     */
    public void openInEmail(View v) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri
                .fromParts("mailto", mEmail, null)), "Email"));
    }

    /**
     * Falls back to the store page and returns early when the client is missing; otherwise it
     * sends the URI to the Skype main activity by explicit component.
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {

        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
            return;
        }

        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
        // The explicit component means only the Skype client's main activity receives the intent,
        // not any other app that handles the URI.
        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        // NEW_TASK is set because the method accepts any Context, and starting an activity from a
        // non-activity context requires it.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed; that
     * exception is the only path to false.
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
     * Opens the Skype client's listing through the market: scheme; startActivity throws
     * ActivityNotFoundException if no installed app handles that scheme.
     */
    public void goToMarket(Context myContext) {
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // NEW_TASK for the same reason as in initiateSkypeUri, since the caller may pass a
        // non-activity context.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }
}
