/*
 * Shows one test session that arrives as a serialized TestSession in the launching Intent.
 * onCreate sets up the toolbar and default font, binds the views, wires the bottom bar, then calls
 * fillInfo, which copies session fields into the labels. fillInfo also reads the instructor's
 * picture and the site's address through DataBaseController. It turns a numeric timestamp string
 * into a day-month-year line and a zero-padded HH:mm line through getDate and getMonthString. The
 * bottom bar opens the home or calendar screen, or launches the Skype client, falling back to its
 * store page when that package is absent.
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
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.ui.instructor.ActivityCalendar;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StudentActivityViewSession extends AppCompatActivity {

    // Views
    private TextView testSessionLabel,
            txtStudentNameAtStudentListing,
            txtGarageNameAtViewSession,
            txtGarageAddressAtViewSession,
            txtGarageCityAtViewSession,
            txtDateAtStudentListing,
            txtTimeAtStudentListing,
            txtModelAtViewSession,
            txtVinAtViewSession,
            txtDurationAtViewSession;
    private CircleImageView profileImageAtStudentListing;

    // Carousel
    private RecyclerView mRecyclerCarousel;

    private ArrayList<TestSession> mArrayItensCarousel;

    /**
     * Session shown by this screen, read from the Intent in fillInfo; null before fillInfo runs.
     */
    private TestSession mTestSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_view_session);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBarAtViewSession);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.view_session);

        // Keeps the soft keyboard hidden when the screen opens, since nothing here takes text
        // input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Default font for Calligraphy
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // findViews must run before fillInfo, which writes into the fields it binds; those fields
        // stay null until then.
        findViews();
        bottomNavigationViewEvents();
        fillInfo();
    }

    /**
     * All findViews are inside this method.
     */
    private void findViews() {
        testSessionLabel = (TextView) findViewById(R.id.txtSessionNameAtViewSession);
        txtStudentNameAtStudentListing = (TextView) findViewById(R.id.txtStudentNameAtStudentListing);
        profileImageAtStudentListing = (CircleImageView) findViewById(R.id.profileImageAtStudentListing);
        txtGarageNameAtViewSession = (TextView) findViewById(R.id.txtGarageNameAtViewSession);
        txtGarageAddressAtViewSession = (TextView) findViewById(R.id.txtGarageAddressAtViewSession);
        txtGarageCityAtViewSession = (TextView) findViewById(R.id.txtGarageCityAtViewSession);
        txtDateAtStudentListing = (TextView) findViewById(R.id.txtDateAtStudentListing);
        txtTimeAtStudentListing = (TextView) findViewById(R.id.txtTimeAtStudentListing);
        txtModelAtViewSession = (TextView) findViewById(R.id.txtModelAtViewSession);
        txtVinAtViewSession = (TextView) findViewById(R.id.txtVinAtViewSession);
        txtDurationAtViewSession = (TextView) findViewById(R.id.txtDurationAtViewSession);
    }

    private void fillInfo() {
        // Precondition: the Intent must carry a TestSession under TestSession.EXTRA, because every
        // following line dereferences it.
        mTestSession = (TestSession) getIntent().getSerializableExtra(TestSession.EXTRA);
        testSessionLabel.setText(mTestSession.getLabel());
        // The header shows the instructor's name and picture, not a student's, despite the view
        // ids.
        txtStudentNameAtStudentListing.setText(mTestSession.getInstructorName());
        // Set the profile picture
        DataBaseController db = new DataBaseController(this);

        // Only the first matching account row is read; the picture loads only when its URL is
        // non-empty, so an empty value leaves the layout's default image.
        Cursor c = db.readAccount(mTestSession.getInstructorId());
        String url;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            url = c.getString(c.getColumnIndex(Account.PICTURE));
            if (!url.equals("")) {
                Picasso.with(this).load(url).into(profileImageAtStudentListing);
            }
        }
        // The session's own site name is shown first; fillSite overwrites it when the site table
        // has a row for this id, so this value remains only when that lookup finds nothing.
        txtGarageNameAtViewSession.setText(mTestSession.getSiteName());
        fillSite(mTestSession.getSiteId());

        String startsAt = mTestSession.getStartsAt();
        String startedAt = mTestSession.getStartedAt();
        String endedAt = mTestSession.getEndedAt();
        String sessionDate = "";

        // Uses the first non-empty of startsAt, startedAt and endedAt, in that order. getDate
        // needs a numeric string, so at least one of them must be set.
        if (!startsAt.equals("")) {
            sessionDate = startsAt;
        } else if (!startedAt.equals("")) {
            sessionDate = startedAt;
        } else if (!endedAt.equals("")) {
            sessionDate = endedAt;
        }

        txtDateAtStudentListing.setText(getDate(sessionDate, true));
        // The leading ", " lets the date and time views read together as "day month year, HH:mm".
        txtTimeAtStudentListing.setText(", " + getDate(sessionDate, false));
        txtModelAtViewSession.setText(mTestSession.getVehicleType());
        txtVinAtViewSession.setText(mTestSession.getVin());
        // Appends the localized minute abbreviation, so an estimate of 45 shows as "45" plus that
        // abbreviation.
        txtDurationAtViewSession.setText(mTestSession.getEstimatedDuration() + " " + getString(R.string.abbr_minute));
    }

    /**
     * Reads the site rows for siteID and writes name, first street line and city into the garage
     * views. A missing or empty cursor leaves the views unchanged.
     */
    private void fillSite(String siteID) {
        DataBaseController db = new DataBaseController(this);

        Cursor c = db.readSite(siteID);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            // Every returned row overwrites the same three views, so with several rows the last
            // one's values are what remain on screen.
            do {
                String UUIDSite = c.getString(c.getColumnIndex(Site.UUID));
                String accountId = c.getString(c.getColumnIndex(Site.ACCOUNT_ID));
                String name = c.getString(c.getColumnIndex(Site.NAME));
                String countryCode = c.getString(c.getColumnIndex(Site.COUNTRY_CODE));
                String city = c.getString(c.getColumnIndex(Site.CITY));
                String managerName = c.getString(c.getColumnIndex(Site.MANAGER_NAME));
                String phone = c.getString(c.getColumnIndex(Site.PHONE));
                String street1 = c.getString(c.getColumnIndex(Site.STREET1));
                String street2 = c.getString(c.getColumnIndex(Site.STREET2));
                String country = c.getString(c.getColumnIndex(Site.COUNTRY));
                String zip = c.getString(c.getColumnIndex(Site.ZIP));
                String region = c.getString(c.getColumnIndex(Site.REGION));
                String timezone = c.getString(c.getColumnIndex(Site.TIMEZONE));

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

                txtGarageNameAtViewSession.setText(site.getName());
                txtGarageAddressAtViewSession.setText(site.getStreet1());
                txtGarageCityAtViewSession.setText(site.getCity());
            } while (c.moveToNext());
        }
    }

    /**
     * Builds both a date line and a time line from one timestamp and returns only the one isDate
     * selects. Both use the device's default time zone and locale, because the formats are created
     * without either.
     */
    private String getDate(String date, boolean isDate) {
        long sessionDate = Long.parseLong(date);
        // A 10-digit string is treated as seconds and any other length as milliseconds; for
        // example "1500000000" becomes 1500000000000 ms, while a 13-digit value is used unchanged.
        if (date.length() == 10) {
            sessionDate *= 1000;
        }
        Date auxDate = new Date(sessionDate);

        // Get the date string values
        DateFormat dayFormat = new SimpleDateFormat("d");
        // Single-letter patterns give unpadded numbers. "M" yields "1" to "12", which are exactly
        // the keys getMonthString matches, and "y" yields the full year.
        DateFormat monthFormat = new SimpleDateFormat("M");
        DateFormat yearFormatFourDigits = new SimpleDateFormat("y");
        DateFormat hourFormat = new SimpleDateFormat("H");
        DateFormat minuteFormat = new SimpleDateFormat("m");

        String day = dayFormat.format(auxDate);
        String month = monthFormat.format(auxDate);
        String year = yearFormatFourDigits.format(auxDate);

        // Date line
        String stringDate = "";
        stringDate += day;
        stringDate += " ";
        stringDate += getMonthString(month);
        stringDate += " ";
        stringDate += year;

        // Time line
        String hour = hourFormat.format(auxDate);
        // "H" and "m" are unpadded, so hour 9 and minute 5 come out as "9" and "5" and are padded
        // here to "09:05".
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = minuteFormat.format(auxDate);
        if (minute.length() == 1) {
            minute = "0" + minute;
        }

        String result;
        if (isDate) {
            result = stringDate;
        } else {
            result = hour + ":" + minute;
        }

        return result;
    }

    /**
     * This method will return a string from a number of month. Ex: "1" = "Jan".
     *
     * @param month
     * @return String
     */
    private String getMonthString(String month) {
        // Any value outside "1" to "12" returns the empty string. With the "M" format used by
        // getDate, that case does not arise.
        String result = "";
        switch (month) {
            case ("1"):
                result = (getResources().getString(R.string.jan));
                break;
            case ("2"):
                result = (getResources().getString(R.string.feb));
                break;
            case ("3"):
                result = (getResources().getString(R.string.mar));
                break;
            case ("4"):
                result = (getResources().getString(R.string.apr));
                break;
            case ("5"):
                result = (getResources().getString(R.string.may));
                break;
            case ("6"):
                result = (getResources().getString(R.string.jun));
                break;
            case ("7"):
                result = (getResources().getString(R.string.jul));
                break;
            case ("8"):
                result = (getResources().getString(R.string.aug));
                break;
            case ("9"):
                result = (getResources().getString(R.string.sep));
                break;
            case ("10"):
                result = (getResources().getString(R.string.oct));
                break;
            case ("11"):
                result = (getResources().getString(R.string.nov));
                break;
            case ("12"):
                result = (getResources().getString(R.string.dec));
                break;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The toolbar's up button simply finishes this screen, returning to whatever launched it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void bottomNavigationViewEvents() {
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityViewSession.this, ActivityHome.class);
                // CLEAR_TOP reuses an existing ActivityHome in this task and finishes the
                // activities above it. This screen is not finished explicitly, so it closes only
                // if it sits above that instance.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityViewSession.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // Unlike the home icon, this finishes the current screen explicitly, so it closes
                // even when no calendar instance is on the stack.
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A bare "skype:" URI carries no contact or call target, so the client just opens.
                initiateSkypeUri(StudentActivityViewSession.this, "skype:");
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font path configured in
        // onCreate to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Opens the Skype client with the given URI when the package is installed, otherwise opens its
     * store listing instead. The early return keeps the store fallback and the launch from both
     * running.
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {
        // Make sure the Skype for Android client is installed.
        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);

            return;
        }

        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
        // Targets the client's main activity by explicit component, so no other app handling the
        // URI scheme is chosen.
        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        // NEW_TASK is set because myContext is any Context, and starting an activity from a
        // non-activity context requires it.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);

        return;
    }

    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        boolean installed = true;

        try {
            // getPackageInfo is used only as a presence test; it throws NameNotFoundException when
            // the package is absent, which turns the result false.
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    public void goToMarket(Context myContext) {
        // The market: scheme opens the device's app store at the client's details page, identified
        // by its package id.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);

        return;
    }
}
