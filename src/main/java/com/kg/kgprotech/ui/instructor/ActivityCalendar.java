/*
 * Shows a month calendar beside a list of test sessions read from the local database, plus a
 * bottom bar that goes home or opens Skype. On creation it highlights each day that has a
 * scheduled session start, then lists the current month's sessions. Paging the calendar relists
 * the new month, and the today button switches between today's sessions and the month on display.
 * Each list refresh reads every session through DataBaseController, clears the list the adapter
 * shows, refills it with rows that pass a timestamp filter, sets the empty-state label and
 * notifies the adapter. Timestamps are numeric text in seconds or milliseconds and are scaled to
 * milliseconds before any comparison.
 */
package com.kg.kgprotech.ui.instructor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.imanoweb.calendarview.CalendarListener;
import com.imanoweb.calendarview.CustomCalendarView;
import com.imanoweb.calendarview.DayDecorator;
import com.imanoweb.calendarview.DayView;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.CalendarItemListAdapter;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.TestSession;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityCalendar extends AppCompatActivity {

    /**
     * Calendar widget whose decorator list is replaced, not appended, on each redraw, so only one
     * DisabledColorDecorator is set at a time.
     */
    private CustomCalendarView calendarView;

    private RecyclerView mRecyclerviewList;
    /**
     * The same list instance is given to listAdapter in onCreate and then changed in place by
     * every fill method, each of which ends with notifyDataSetChanged so the RecyclerView picks up
     * the new contents.
     */
    private ArrayList<TestSession> mArrayItensListCalendar;
    private CalendarItemListAdapter listAdapter;
    /**
     * Days to highlight, as "dd MM y" strings: day 5 of month 3 gives "05 03 " followed by the
     * full year. getStringDate builds them and DisabledColorDecorator compares them character for
     * character, so both must format identically. addDateToDecorator keeps the list free of
     * duplicates.
     */
    private ArrayList<String> mDecoratorDatesArray;

    private Button filterTodayCalendar;

    /**
     * Empty-state label whose text is chosen by whichever fill method found no matching sessions.
     */
    TextView noSessionsYetAtCalendar;

    /**
     * Filter id last passed to changeButtonColor; 1 stands for the today button, the only id that
     * method styles.
     */
    private int mSelectedFilterButton = 1;

    /**
     * True while the list shows only today's sessions. clickFilterToday reads it before
     * changeButtonColor flips it, so the value read is always the state before the click.
     */
    private boolean isTodayEnabled = false;
    private boolean isWeekEnabled = false;
    private boolean isMonthEnabled = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // Sets the default font that the wrapper installed in attachBaseContext applies to text
        // views; single views can still pick their own font through the fontPath attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // Installing the toolbar as the action bar is what sends the up arrow enabled below to
        // onOptionsItemSelected as android.R.id.home.
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBarAtCalendar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.label_calendar);

        filterTodayCalendar = (Button) findViewById(R.id.filterTodayCalendar);
        noSessionsYetAtCalendar = (TextView) findViewById(R.id.noSessionsYetAtCalendar);

        calendarView = (CustomCalendarView) findViewById(R.id.calendar_view);
        calendarView.setCalendarListener(new CalendarListener() {
            @Override
            public void onDateSelected(Date date) {
                Calendar c = Calendar.getInstance(Locale.getDefault());
                c.setTime(date);

                List<DayDecorator> decorators = new ArrayList<>();
                decorators.add(new DisabledColorDecorator());

                calendarView.setDecorators(decorators);
                calendarView.refreshCalendar(c);
            }

            @Override
            public void onMonthChanged(Date date) {

                SimpleDateFormat df = new SimpleDateFormat("MM-yyyy");
                fillListMonth(df.format(date));

            }
        });

        // First draw of the calendar on today's month with the custom typeface; the redraw only
        // runs when a typeface object was obtained.
        Calendar currentCalendar = Calendar.getInstance(Locale.getDefault());
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AkkuratLight.ttf");
        if (typeface != null) {
            calendarView.setCustomTypeface(typeface);
            calendarView.refreshCalendar(currentCalendar);
        }

        mRecyclerviewList = (RecyclerView) findViewById(R.id.listEventsCalendar);
        mRecyclerviewList.setHasFixedSize(true);
        mArrayItensListCalendar = new ArrayList<TestSession>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerviewList.setLayoutManager(linearLayoutManager);
        // The adapter is created around the still-empty list; the fill calls below populate it.
        listAdapter = new CalendarItemListAdapter(this, mArrayItensListCalendar);
        mRecyclerviewList.setAdapter(listAdapter);

        mDecoratorDatesArray = new ArrayList<String>();
        // Runs after the list setup and fills the highlight dates, then redraws the calendar with
        // them. When the database has no sessions the calendar keeps the earlier plain draw.
        decorateCalendar();

        // The first list is the current month, the same month the calendar opens on; the Timestamp
        // serves only as a Date to format.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat df = new SimpleDateFormat("MM-yyyy");
        fillListMonth(df.format(timestamp));

        bottomNavigationViewEvents();

    }

    /**
     * Handler for the today button. With the today filter on, a click goes back to the month the
     * calendar currently shows; otherwise it lists today's sessions. changeButtonColor(1) then
     * restyles the button and flips isTodayEnabled, so the flag must be read before that call.
     */
    public void clickFilterToday(View view) {
        if(isTodayEnabled) {
            Calendar c = calendarView.getCurrentCalendar();
            SimpleDateFormat df = new SimpleDateFormat("MM-yyyy");
            fillListMonth(df.format(c.getTime()));
        } else {
            fillListMenuToday();
        }
        changeButtonColor(1);
    }

    /**
     * Lists every stored session with no date filter, copying every column of each row into a
     * TestSession. A null cursor or one with no rows leaves the list empty, and the size check
     * below then shows the "no previous sessions yet" text.
     */
    private void fillListAll() {
        DataBaseController db = new DataBaseController(this);
        Cursor c = db.readAllTestSession();

        mArrayItensListCalendar.clear();

        if (c != null) {
            if(c.getCount()>0) {
                // moveToFirst is reached only when the count is above zero, and the do-while reads
                // the first row before the first moveToNext.
                c.moveToFirst();
                do {
                    TestSession newPreviousTest = new TestSession();

                    newPreviousTest.setUuid(c.getString(c.getColumnIndex(TestSession.UUID)));
                    newPreviousTest.setLabel(c.getString(c.getColumnIndex(TestSession.LABEL)));
                    newPreviousTest.setSiteId(c.getString(c.getColumnIndex(TestSession.SITE_ID)));
                    newPreviousTest.setInstructorId(c.getString(c.getColumnIndex(TestSession.INSTRUCTOR_ID)));
                    newPreviousTest.setStudentId(c.getString(c.getColumnIndex(TestSession.STUDENT_ID)));
                    newPreviousTest.setVehicleType(c.getString(c.getColumnIndex(TestSession.VEHICLE_TYPE)));
                    newPreviousTest.setVin(c.getString(c.getColumnIndex(TestSession.VIN)));
                    newPreviousTest.setEstimatedDuration(c.getString(c.getColumnIndex(TestSession.ESTIMATED_DURATION)));
                    newPreviousTest.setStartsAt(c.getString(c.getColumnIndex(TestSession.STARTS_AT)));
                    newPreviousTest.setStartedAt(c.getString(c.getColumnIndex(TestSession.STARTED_AT)));
                    newPreviousTest.setEndedAt(c.getString(c.getColumnIndex(TestSession.ENDED_AT)));
                    newPreviousTest.setScore(c.getString(c.getColumnIndex(TestSession.SCORE)));
                    newPreviousTest.setSiteName(c.getString(c.getColumnIndex(TestSession.SITE_NAME)));
                    newPreviousTest.setInstructorName(c.getString(c.getColumnIndex(TestSession.INSTRUCTOR_NAME)));
                    newPreviousTest.setStudentName(c.getString(c.getColumnIndex(TestSession.STUDENT_NAME)));
                    newPreviousTest.setNumberOfScenarios(c.getString(c.getColumnIndex(TestSession.NUMBER_SCENARIOS)));

                    mArrayItensListCalendar.add(newPreviousTest);
                } while (c.moveToNext());
            } else {
                TextView noSessionsYetAtCalendar = (TextView) findViewById(R.id.noSessionsYetAtCalendar);
                noSessionsYetAtCalendar.setVisibility(View.VISIBLE);
            }
        }

        // Checks the list size rather than the cursor, so it covers a null cursor and an empty one
        // alike.
        if(mArrayItensListCalendar.size() == 0) {
            noSessionsYetAtCalendar.setText(getString(R.string.no_previous_sessions_yet));
            noSessionsYetAtCalendar.setVisibility(View.VISIBLE);
        } else {
            noSessionsYetAtCalendar.setVisibility(View.GONE);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps only sessions whose chosen timestamp falls on the current local day. Each row is
     * tested on the first non-empty value among scheduled start, actual start and end, in that
     * order. A row with all three empty is dropped, since attendsTheFilter stays false.
     */
    private void fillListMenuToday() {
        DataBaseController db = new DataBaseController(this);
        Cursor c = db.readAllTestSession();

        mArrayItensListCalendar.clear();

        if(c != null && c.getCount()>0) {
            c.moveToFirst();
            do {
                boolean attendsTheFilter = false;
                String startsAt = c.getString(c.getColumnIndex(TestSession.STARTS_AT));
                String startedAt = c.getString(c.getColumnIndex(TestSession.STARTED_AT));
                String endedAt = c.getString(c.getColumnIndex(TestSession.ENDED_AT));

                // Scheduled start takes precedence, so a session scheduled for another day is
                // judged by that day even if its actual start was today.
                if(!startsAt.equals("")) {
                    attendsTheFilter = verifyFilterToday(startsAt);
                } else if(!startedAt.equals("")) {
                    attendsTheFilter = verifyFilterToday(startedAt);
                } else if(!endedAt.equals("")) {
                    attendsTheFilter = verifyFilterToday(endedAt);
                }

                // Only matching rows are copied, column by column, into a new TestSession for the
                // adapter.
                if(attendsTheFilter) {
                    TestSession newPreviousTest = new TestSession();

                    newPreviousTest.setUuid(c.getString(c.getColumnIndex(TestSession.UUID)));
                    newPreviousTest.setLabel(c.getString(c.getColumnIndex(TestSession.LABEL)));
                    newPreviousTest.setSiteId(c.getString(c.getColumnIndex(TestSession.SITE_ID)));
                    newPreviousTest.setInstructorId(c.getString(c.getColumnIndex(TestSession.INSTRUCTOR_ID)));
                    newPreviousTest.setStudentId(c.getString(c.getColumnIndex(TestSession.STUDENT_ID)));
                    newPreviousTest.setVehicleType(c.getString(c.getColumnIndex(TestSession.VEHICLE_TYPE)));
                    newPreviousTest.setVin(c.getString(c.getColumnIndex(TestSession.VIN)));
                    newPreviousTest.setEstimatedDuration(c.getString(c.getColumnIndex(TestSession.ESTIMATED_DURATION)));
                    newPreviousTest.setStartsAt(c.getString(c.getColumnIndex(TestSession.STARTS_AT)));
                    newPreviousTest.setStartedAt(c.getString(c.getColumnIndex(TestSession.STARTED_AT)));
                    newPreviousTest.setEndedAt(c.getString(c.getColumnIndex(TestSession.ENDED_AT)));
                    newPreviousTest.setScore(c.getString(c.getColumnIndex(TestSession.SCORE)));
                    newPreviousTest.setSiteName(c.getString(c.getColumnIndex(TestSession.SITE_NAME)));
                    newPreviousTest.setInstructorName(c.getString(c.getColumnIndex(TestSession.INSTRUCTOR_NAME)));
                    newPreviousTest.setStudentName(c.getString(c.getColumnIndex(TestSession.STUDENT_NAME)));
                    newPreviousTest.setNumberOfScenarios(c.getString(c.getColumnIndex(TestSession.NUMBER_SCENARIOS)));

                    mArrayItensListCalendar.add(newPreviousTest);
                }
            } while(c.moveToNext());
        }

        if(mArrayItensListCalendar.size() == 0) {
            noSessionsYetAtCalendar.setText(getString(R.string.no_session_today));
            noSessionsYetAtCalendar.setVisibility(View.VISIBLE);
        } else {
            noSessionsYetAtCalendar.setVisibility(View.GONE);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Same row selection as fillListMenuToday but matches a month key in "MM-yyyy" form, e.g.
     * "03-" plus the year. The key comes from onCreate, onMonthChanged or clickFilterToday.
     */
    private void fillListMonth(String requiredMonth) {
        DataBaseController db = new DataBaseController(this);
        Cursor c = db.readAllTestSession();

        mArrayItensListCalendar.clear();

        if (c != null && c.getCount()>0) {
            c.moveToFirst();
            do {
                boolean attendsTheFilter = false;
                String startsAt = c.getString(c.getColumnIndex(TestSession.STARTS_AT));
                String startedAt = c.getString(c.getColumnIndex(TestSession.STARTED_AT));
                String endedAt = c.getString(c.getColumnIndex(TestSession.ENDED_AT));

                if(!startsAt.equals("")) {
                    attendsTheFilter = verifyFilterMonth(startsAt, requiredMonth);
                } else if(!startedAt.equals("")) {
                    attendsTheFilter = verifyFilterMonth(startedAt, requiredMonth);
                } else if(!endedAt.equals("")) {
                    attendsTheFilter = verifyFilterMonth(endedAt, requiredMonth);
                }

                if(attendsTheFilter) {
                    TestSession newPreviousTest = new TestSession();

                    newPreviousTest.setUuid(c.getString(c.getColumnIndex(TestSession.UUID)));
                    newPreviousTest.setLabel(c.getString(c.getColumnIndex(TestSession.LABEL)));
                    newPreviousTest.setSiteId(c.getString(c.getColumnIndex(TestSession.SITE_ID)));
                    newPreviousTest.setInstructorId(c.getString(c.getColumnIndex(TestSession.INSTRUCTOR_ID)));
                    newPreviousTest.setStudentId(c.getString(c.getColumnIndex(TestSession.STUDENT_ID)));
                    newPreviousTest.setVehicleType(c.getString(c.getColumnIndex(TestSession.VEHICLE_TYPE)));
                    newPreviousTest.setVin(c.getString(c.getColumnIndex(TestSession.VIN)));
                    newPreviousTest.setEstimatedDuration(c.getString(c.getColumnIndex(TestSession.ESTIMATED_DURATION)));
                    newPreviousTest.setStartsAt(c.getString(c.getColumnIndex(TestSession.STARTS_AT)));
                    newPreviousTest.setStartedAt(c.getString(c.getColumnIndex(TestSession.STARTED_AT)));
                    newPreviousTest.setEndedAt(c.getString(c.getColumnIndex(TestSession.ENDED_AT)));
                    newPreviousTest.setScore(c.getString(c.getColumnIndex(TestSession.SCORE)));
                    newPreviousTest.setSiteName(c.getString(c.getColumnIndex(TestSession.SITE_NAME)));
                    newPreviousTest.setInstructorName(c.getString(c.getColumnIndex(TestSession.INSTRUCTOR_NAME)));
                    newPreviousTest.setStudentName(c.getString(c.getColumnIndex(TestSession.STUDENT_NAME)));
                    newPreviousTest.setNumberOfScenarios(c.getString(c.getColumnIndex(TestSession.NUMBER_SCENARIOS)));

                    mArrayItensListCalendar.add(newPreviousTest);
                }
            } while(c.moveToNext());
        }

        if(mArrayItensListCalendar.size() == 0) {
            noSessionsYetAtCalendar.setText(getString(R.string.no_session_month));
            noSessionsYetAtCalendar.setVisibility(View.VISIBLE);
        } else {
            noSessionsYetAtCalendar.setVisibility(View.GONE);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the highlighted days from scratch: clears the list, formats each row's scheduled
     * start as "dd MM y" and adds each non-empty result once. Only the scheduled start decides
     * which days are highlighted. The calendar is redrawn only when at least one row exists.
     */
    private void decorateCalendar () {
        mDecoratorDatesArray.clear();
        DataBaseController db = new DataBaseController(this);
        Cursor c = db.readAllTestSession();

        if (c != null && c.getCount()>0) {
            c.moveToFirst();
            do {
                String startsAt = getStringDate(c.getString(c.getColumnIndex(TestSession.STARTS_AT)));
                getStringDate(c.getString(c.getColumnIndex(TestSession.STARTED_AT)));
                getStringDate(c.getString(c.getColumnIndex(TestSession.ENDED_AT)));

                if(!startsAt.equals("")) {
                    addDateToDecorator(startsAt);
                }
            } while(c.moveToNext());

            refreshCalendar();
        }
    }

    /**
     * Redraws on the current month with a fresh decorator, so highlights reflect
     * mDecoratorDatesArray as it stands when called.
     */
    private void refreshCalendar () {
        Calendar currentCalendar = Calendar.getInstance(Locale.getDefault());

        List<DayDecorator> decorators = new ArrayList<>();
        decorators.add(new DisabledColorDecorator());
        calendarView.setDecorators(decorators);
        calendarView.refreshCalendar(currentCalendar);
        Log.e("ecgfs", "Refresh Calendar");
    }

    // Highlights the days that have at least one session
    private class DisabledColorDecorator  implements DayDecorator {
        /**
         * Called by the calendar for each day cell. It formats the cell's date as "dd MM y" with
         * the day and month zero-padded, so day 5 of month 3 becomes "05 03 " plus the year. The
         * cell is painted green when that string is in mDecoratorDatesArray; cells with no match
         * keep the widget's own look.
         */
        @Override
        public void decorate(DayView dayView) {
            // Single-letter "d" and "M" give unpadded numbers, hence the manual padding; single
            // "y" gives the full year, the same as in getStringDate.
            DateFormat dd =  new SimpleDateFormat("d");
            DateFormat M =  new SimpleDateFormat("M");
            DateFormat y =  new SimpleDateFormat("y");

            String stringDate = "";

            for(int i=0; i<mDecoratorDatesArray.size(); i++) {

                Date date = dayView.getDate();
                String dd2 = dd.format(date);
                if(dd2.length()<2) {
                    dd2="0"+dd2;
                }
                String M2 = M.format(date);
                if(M2.length()<2) {
                    M2="0"+M2;
                }
                String y2 = y.format(date);
                stringDate = "";
                stringDate += dd2;
                stringDate += " ";
                stringDate += M2;
                stringDate += " ";
                stringDate += y2;
                if(mDecoratorDatesArray.get(i).equals(stringDate)) {
                    int color = Color.parseColor("#00c600");
                    dayView.setBackgroundColor(color);
                }
            }
        }
    }

    /**
     * A day with several sessions is stored once; contains scans the whole list, so each add costs
     * time linear in the number of stored days.
     */
    private void addDateToDecorator(String dateWithSession) {
        if(!mDecoratorDatesArray.contains(dateWithSession)) {
            mDecoratorDatesArray.add(dateWithSession);
        }
    }

    /**
     * Turns a numeric timestamp string into the "dd MM y" key, or "" for empty input so callers
     * can skip it. Only a length of exactly 10 counts as seconds; any other length is taken as
     * milliseconds. Formatting uses the device's default time zone, so the highlighted day follows
     * local time. Non-numeric text makes Long.parseLong throw NumberFormatException.
     */
    private String getStringDate (String startsAt) {
        String stringDate = "";

        if(!startsAt.equals("")) {
            long eventDate = Long.parseLong(startsAt);
            // 10 digits means seconds, convert to milliseconds
            if(startsAt.length() == 10) {
                eventDate=eventDate*1000;
            }
            Date aux = new Date(eventDate);

            DateFormat dd =  new SimpleDateFormat("d");
            DateFormat M =  new SimpleDateFormat("M");
            DateFormat y =  new SimpleDateFormat("y");
            String dddd = dd.format(aux);
            if(dddd.length()<2) {
                dddd="0"+dddd;
            }
            String mmmm = M.format(aux);
            if(mmmm.length()<2) {
                mmmm="0"+mmmm;
            }
            String yyyy = y.format(aux);

            stringDate = "";
            stringDate += dddd;
            stringDate += " ";
            stringDate += mmmm;
            stringDate += " ";
            stringDate += yyyy;

            return stringDate;
        }

        return stringDate;
    }

    /**
     * Tells whether a timestamp lies within today in local time. Day 5 of month 3 yields the
     * bounds "<year>-03-05 00:00:01" and "<year>-03-05 23:59:59", which are parsed back to
     * milliseconds. The session must lie strictly between them, so instants up to 00:00:01.000 and
     * from 23:59:59.000 on fall outside.
     */
    private boolean verifyFilterToday(String startsAt) {
        boolean result = false;
        Calendar c = Calendar.getInstance();
        int actualDay = c.get(Calendar.DAY_OF_MONTH);
        int actualMonth = c.get(Calendar.MONTH)+1;
        int actualYear = c.get(Calendar.YEAR);

        String stringStartTimestamp = actualYear+"-";
        if (actualMonth<10) {
            stringStartTimestamp+="0"+actualMonth+"-";
        } else {
            stringStartTimestamp+=actualMonth+"-";
        }
        if (actualDay<10) {
            stringStartTimestamp+="0"+actualDay;
        } else {
            stringStartTimestamp+=actualDay;
        }
        stringStartTimestamp+=" 00:00:01";

        String stringEndTimestamp = actualYear+"-";
        if (actualMonth<10) {
            stringEndTimestamp+="0"+actualMonth+"-";
        } else {
            stringEndTimestamp+=actualMonth+"-";
        }
        if (actualDay<10) {
            stringEndTimestamp+="0"+actualDay;
        } else {
            stringEndTimestamp+=actualDay;
        }
        stringEndTimestamp+=" 23:59:59";

        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date timestampStart = null;
        Date timestampEnd = null;
        try {
            timestampStart = formatter.parse(stringStartTimestamp);
            timestampEnd = formatter.parse(stringEndTimestamp);
        } catch(ParseException e) {
            e.printStackTrace();
        }

        long startTimestampLong = timestampStart.getTime();
        long endTimestampLong = timestampEnd.getTime();

        long startsAtLong = Long.parseLong(startsAt);
        // Values below 9999999999, the largest 10-digit number, are treated as seconds and
        // multiplied by 1000; a 13-digit millisecond value passes unchanged.
        if(startsAtLong<9999999999L) {
            startsAtLong*=1000;
        }

        if(startsAtLong > startTimestampLong && startsAtLong < endTimestampLong) {
            result = true;
        }

        return result;
    }

    /**
     * Same bounds test as verifyFilterToday, but over the current week. The calendar is moved to
     * the Sunday of the current week, where the week follows the default locale's first day, and
     * the end bound is six days later at 23:59:59.
     */
    private boolean verifyFilterWeek(String startsAt) {
        boolean result = false;

        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        for(int i = 0; i < 7; i++) {
            Log.e("ecgfs", df.format(c.getTime()));
        }

        String stringStartTimestamp = df.format(c.getTime());
        stringStartTimestamp += " 00:00:01";

        // Adding six days rolls over month and year ends because Calendar normalises the fields.
        c.add(Calendar.DAY_OF_MONTH, 6);

        String stringEndTimestamp = df.format(c.getTime());
        stringEndTimestamp += " 23:59:59";

        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date timestampStart = null;
        Date timestampEnd = null;
        try {
            timestampStart = formatter.parse(stringStartTimestamp);
            timestampEnd = formatter.parse(stringEndTimestamp);
        } catch(ParseException e) {
            e.printStackTrace();
        }

        long startTimestampLong = timestampStart.getTime();
        long endTimestampLong = timestampEnd.getTime();

        long startsAtLong = Long.parseLong(startsAt);
        if(startsAtLong<9999999999L) {
            startsAtLong*=1000;
        }

        if(startsAtLong > startTimestampLong && startsAtLong < endTimestampLong) {
            result = true;
        }

        return result;
    }

    /**
     * Formats the scaled timestamp as "MM-yyyy" in the default time zone and compares by exact
     * string equality. requiredMonth must use the same zero-padded pattern: a session in month 3
     * yields "03-" plus the four-digit year.
     */
    private boolean verifyFilterMonth(String startsAt, String requiredMonth) {
        boolean result = false;
        long timestampLong = Long.parseLong(startsAt);
        if(timestampLong<9999999999L) {
            timestampLong*=1000;
        }

        Timestamp timestamp = new Timestamp(timestampLong);

        SimpleDateFormat df = new SimpleDateFormat("MM-yyyy");
        String matcherDate = df.format(timestamp);

        if(matcherDate.equals(requiredMonth)) {
            result = true;
        }

        return result;
    }

    /**
     * Only id 1 is styled. If the today filter is on, the button returns to a white background
     * with the default text colour; otherwise it turns green with white text. The flag is flipped
     * only after the styling, and any id is still recorded in mSelectedFilterButton.
     */
    private void changeButtonColor (int clickedButton) {
        if(clickedButton == 1) {
            if(isTodayEnabled) {
                // From API 21 the Context.getDrawable overload is used; older levels go through
                // Resources.getDrawable(int), the overload available there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    filterTodayCalendar.setBackground(getDrawable(R.drawable.button_white_middle));
                    filterTodayCalendar.setTextColor(ContextCompat.getColor(this, R.color.default_color_text));

                } else {
                    filterTodayCalendar.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                    filterTodayCalendar.setTextColor(ContextCompat.getColor(this, R.color.default_color_text));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    filterTodayCalendar.setBackground(getDrawable(R.drawable.button_green_middle));
                    filterTodayCalendar.setTextColor(ContextCompat.getColor(this, R.color.white));

                } else {
                    filterTodayCalendar.setBackground(getResources().getDrawable(R.drawable.button_green_middle));
                    filterTodayCalendar.setTextColor(ContextCompat.getColor(this, R.color.white));
                }
            }
            // Toggled after styling, so the branches above read the state from before the click.
            if(isTodayEnabled) {
                isTodayEnabled=false;
            } else {
                isTodayEnabled=true;
            }
        }

        mSelectedFilterButton =  clickedButton;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Wires the bottom bar: icon 0 returns to ActivityHome, icon 1 has an empty handler so a tap
     * does nothing, and icon 3 opens Skype with a bare "skype:" URI.
     */
    private void bottomNavigationViewEvents() {

        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(ActivityCalendar.this,ActivityHome.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if an ActivityHome is already in the task, the
                // activities above it, this one included, are finished instead of a new copy being
                // stacked.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiateSkypeUri(ActivityCalendar.this, "skype:");
            }
        });

    }

    /**
     * Opens the URI in the Skype app through an explicit component, so no chooser appears, or
     * opens the store listing when the package is absent. FLAG_ACTIVITY_NEW_TASK lets the call
     * work with a Context that is not an Activity.
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {
        if (isSkypeClientInstalled(myContext)) {
            Uri skypeUri = Uri.parse(mySkypeUri);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
            myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myContext.startActivity(myIntent);

        } else { goToMarket(myContext); }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false; the returned info is not read, only whether the call throws.
     */
    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    /**
     * The market: URI opens the store's details page for the Skype package. If no installed app
     * handles market: URIs, startActivity throws ActivityNotFoundException, and nothing here
     * catches it.
     */
    public void goToMarket(Context myContext) {
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
        return;
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
