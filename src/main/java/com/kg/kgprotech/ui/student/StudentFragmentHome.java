/*
 * Shows a student's test sessions on a month calendar and a list. When shared preferences hold the
 * id of a session in progress, it instead reads that session from the local database and opens the
 * summary screen. Every list and calendar view comes from DataBaseController rows whose timestamps
 * are strings in seconds or milliseconds; a session's date is its first non-empty value among
 * starts_at, started_at and ended_at. The fill methods rewrite the one list given to the
 * RecyclerView adapter and then notify it, while decorateCalendar collects day keys that the inner
 * decorator compares with each calendar cell. A menu action runs an AsyncTask that downloads
 * sessions, replaces the stored rows and reloads the list with all of them.
 */
package com.kg.kgprotech.ui.student;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.imanoweb.calendarview.CalendarListener;
import com.imanoweb.calendarview.CustomCalendarView;
import com.imanoweb.calendarview.DayDecorator;
import com.imanoweb.calendarview.DayView;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.student.StudentCalendarItemListAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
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

public class StudentFragmentHome extends Fragment {

    /**
     * Empty-state message; each fill method sets its text and switches it between VISIBLE and GONE
     * depending on whether the list ended up empty.
     */
    TextView noSessionsYetAtCalendar;

    /**
     * Root view inflated in onCreateView; later lookups by id in fillListAll and
     * bottomNavigationViewEvents go through it.
     */
    private View myView;
    private CustomCalendarView calendarView;

    /**
     * Stays null when onCreateView takes the session-in-progress branch, since only the calendar
     * branch creates it.
     */
    private StudentCalendarItemListAdapter listAdapter;

    private RecyclerView mRecyclerviewList;
    /**
     * List handed to listAdapter; the fill methods clear and refill this same object and then call
     * notifyDataSetChanged on the adapter.
     */
    private ArrayList<TestSession> mArrayItensListCalendar;

    /**
     * Progress dialog shared across update tasks; onPreExecute dismisses any earlier one before
     * showing a new one, and onPostExecute dismisses it and sets the field back to null.
     */
    private ProgressDialog mDialog;

    private Button filterTodayCalendar;
    /**
     * Holds the last value passed to changeButtonColor.
     */
    private int mSelectedFilterButton = 1;

    /**
     * Day keys made of day, month and year separated by single spaces, with day and month padded
     * to two digits and no duplicates; decorateCalendar builds them and DisabledColorDecorator
     * reads them for every day cell.
     */
    private ArrayList<String> mDecoratorDatesArray;
    /**
     * True while the list shows today's sessions; the filter button reads it to pick the next
     * view, and changeButtonColor flips it after each click.
     */
    private boolean isTodayEnabled = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the framework call onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
        myView = inflater.inflate(R.layout.activity_student_calendar, container, false);
        // The "id" under the "sessionInProgress" preferences picks the branch: an empty string,
        // which is also the default when the key is absent, builds the calendar; any other value
        // forwards to the summary screen.
        String sessionInProgressID = getActivity().getSharedPreferences("sessionInProgress", Context.MODE_PRIVATE).getString("id", "");

        if(sessionInProgressID.equals("")){
            // Sets Calligraphy's process-wide default font path and the layout attribute it reads
            // for per-view fonts.
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/AkkuratLight.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build());

            filterTodayCalendar = (Button) myView.findViewById(R.id.filterTodayCalendar);
            // Each click shows the other filter: if today is shown, the list goes back to the
            // month the calendar is displaying, otherwise it switches to today. The flag is read
            // here before changeButtonColor flips it, so these two calls must stay in this order.
            filterTodayCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isTodayEnabled) {
                        Calendar c = calendarView.getCurrentCalendar();
                        // "MM-yyyy" is the same key verifyFilterMonth builds for each session; for
                        // example, month 3 gives "03-" followed by the four-digit year.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM-yyyy");

                        fillListMonth(sdf.format(c.getTime()));
                    } else
                        fillListMenuToday();

                    changeButtonColor(1);
                }
            });

            // Looked up before any fill method runs, because each of them writes to it.
            noSessionsYetAtCalendar  = (TextView) myView.findViewById(R.id.noSessionsYetAtCalendar);
            calendarView = (CustomCalendarView) myView.findViewById(R.id.calendar_view);
            // Selecting a day re-applies the session decorator and redraws the calendar at that
            // day's month; changing month reloads the list for the month now shown.
            calendarView.setCalendarListener(new CalendarListener() {
                @Override
                public void onDateSelected(Date date) {
                    Calendar currentCalendar = Calendar.getInstance(Locale.getDefault());
                    currentCalendar.setTime(date);

                    List<DayDecorator> decorators = new ArrayList<>();
                    // A new decorator list replaces the old one; the decorator reads
                    // mDecoratorDatesArray when each cell is drawn, so green days follow that
                    // list's contents at redraw time.
                    decorators.add(new DisabledColorDecorator());

                    calendarView.setDecorators(decorators);
                    calendarView.refreshCalendar(currentCalendar);
                }

                @Override
                public void onMonthChanged(Date date) {
                    SimpleDateFormat df = new SimpleDateFormat("MM-yyyy");
                    // Reloading by month here leaves isTodayEnabled and the button style
                    // unchanged.
                    fillListMonth(df.format(date));
                }
            });

            Calendar currentCalendar = Calendar.getInstance(Locale.getDefault());

            // The calendar gets the same font as the rest of the screen and is redrawn at today's
            // month so the typeface applies.
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AkkuratLight.ttf");
            if(typeface != null){
                calendarView.setCustomTypeface(typeface);
                calendarView.refreshCalendar(currentCalendar);
            }

            mRecyclerviewList = (RecyclerView) myView.findViewById(R.id.listEventsCalendar);
            // Tells RecyclerView that changes to its items do not change the RecyclerView's own
            // size.
            mRecyclerviewList.setHasFixedSize(true);
            mArrayItensListCalendar = new ArrayList<TestSession>();

            // Despite the variable name, items are laid out vertically.
            LinearLayoutManager horizontalManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            mRecyclerviewList.setLayoutManager(horizontalManager);

            // The list and adapter must exist before fillListMonth below, which clears the list
            // and calls notifyDataSetChanged.
            listAdapter = new StudentCalendarItemListAdapter(getActivity(), mArrayItensListCalendar);
            mRecyclerviewList.setAdapter(listAdapter);

            // The first list shows the current month; a Timestamp is a Date, so formatting it
            // gives the same "MM-yyyy" key the calendar callbacks produce.
            Timestamp stamp = new Timestamp(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("MM-yyyy");
            fillListMonth(sdf.format(stamp));

            // Created just before decorateCalendar, which clears and refills it and then redraws
            // the calendar.
            mDecoratorDatesArray = new ArrayList<String>();
            decorateCalendar();

            bottomNavigationViewEvents();
        }
        else {
            // Only the first cursor row is used, and nothing is started if the cursor is null or
            // empty. None of the calendar views, the list or the adapter are set up on this path.
            DataBaseController db = new DataBaseController(getActivity());

            Cursor cursor = db.readTestSession(sessionInProgressID);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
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

                    // putExtra accepts the TestSession object directly, so the summary activity
                    // receives every field copied from the row above.
                    Intent it = new Intent(getActivity(), StudentActivitySummaryCall.class);
                    it.putExtra(TestSession.EXTRA, newPreviousTest);
                    startActivity(it);
                }
            }
        }

        // The same inflated view is returned on both paths, even when another activity has been
        // started.
        return myView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The list that the refresh fills exists only while the calendar is shown.
        if (listAdapter != null) {
            inflater.inflate(R.menu.menu_student_home, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts a new UpdateTestSessionsMenu with the host activity as its Context; the download
        // and database writes run off the main thread, and the list reloads in onPostExecute.
        if (item.getItemId() == R.id.action_update_test_sessions) {
            new UpdateTestSessionsMenu(getActivity()).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Fill
    private void fillListAll(){
        // Loads every stored session with no filter; UpdateTestSessionsMenu calls it after a
        // refresh. Each row is copied column by column into a TestSession, the same mapping the
        // other fill methods use.
        DataBaseController db = new DataBaseController(getActivity());

        Cursor cursor = db.readAllTestSession();

        // Cleared before the cursor check, so a null cursor leaves an empty list and the
        // empty-state message.
        mArrayItensListCalendar.clear();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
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

                    mArrayItensListCalendar.add(newPreviousTest);
                } while (cursor.moveToNext());

            }
            else{
                // An empty cursor shows the same view, looked up again by id; the size check below
                // then sets its text and visibility in every case.
                TextView noSessionsYetAtCalendar = (TextView) myView.findViewById(R.id.noSessionsYetAtCalendar);
                noSessionsYetAtCalendar.setVisibility(View.VISIBLE);
            }
        }

        if(mArrayItensListCalendar.size() == 0) {
            noSessionsYetAtCalendar.setText(getString(R.string.no_previous_sessions_yet));
            noSessionsYetAtCalendar.setVisibility(View.VISIBLE);
        }else{
            noSessionsYetAtCalendar.setVisibility(View.GONE);
        }

        // Called after every path, including the empty one, so the RecyclerView drops rows from
        // the previous filter.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps only sessions dated today. Each row's date is its first non-empty value among
     * starts_at, started_at and ended_at, and a row with all three empty never passes.
     */
    private void fillListMenuToday(){
        DataBaseController db = new DataBaseController(getActivity());

        Cursor cursor = db.readAllTestSession();

        mArrayItensListCalendar.clear();

        if ((cursor != null) ) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    boolean attendsTheFilter = false;
                    String startsAt = cursor.getString(cursor.getColumnIndex(TestSession.STARTS_AT));
                    String startedAt = cursor.getString(cursor.getColumnIndex(TestSession.STARTED_AT));
                    String endedAt = cursor.getString(cursor.getColumnIndex(TestSession.ENDED_AT));

                    // For example, with starts_at "" and started_at "1500000000", only started_at
                    // is tested and ended_at is ignored.
                    if(!startsAt.equals(""))
                        attendsTheFilter = verifyFilterToday(startsAt);
                    else if(!startedAt.equals(""))
                        attendsTheFilter = verifyFilterToday(startedAt);
                    else if(!endedAt.equals(""))
                        attendsTheFilter = verifyFilterToday(endedAt);

                    if (attendsTheFilter){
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

                        mArrayItensListCalendar.add(newPreviousTest);
                    }
                }while (cursor.moveToNext());
            }
        }

        // Each fill method uses its own message: no sessions at all, none today, or none this
        // month.
        if(mArrayItensListCalendar.size() == 0) {
            noSessionsYetAtCalendar.setText(getString(R.string.no_session_today));
            noSessionsYetAtCalendar.setVisibility(View.VISIBLE);
        }else{
            noSessionsYetAtCalendar.setVisibility(View.GONE);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps sessions whose date falls in requiredMonth, which must be in the "MM-yyyy" form the
     * callers build, using the same field order as the today filter.
     */
    private void fillListMonth(String requiredMonth){
        DataBaseController db = new DataBaseController(getActivity());

        Cursor cursor = db.readAllTestSession();

        mArrayItensListCalendar.clear();

        if ((cursor != null) ) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    boolean attendsTheFilter = false;
                    String startsAt = cursor.getString(cursor.getColumnIndex(TestSession.STARTS_AT));
                    String startedAt = cursor.getString(cursor.getColumnIndex(TestSession.STARTED_AT));
                    String endedAt = cursor.getString(cursor.getColumnIndex(TestSession.ENDED_AT));

                    // Each non-empty value must be a decimal integer, because verifyFilterMonth
                    // passes it to Long.parseLong.
                    if(!startsAt.equals(""))
                        attendsTheFilter = verifyFilterMonth(startsAt, requiredMonth);
                    else if(!startedAt.equals(""))
                        attendsTheFilter = verifyFilterMonth(startedAt, requiredMonth);
                    else if(!endedAt.equals(""))
                        attendsTheFilter = verifyFilterMonth(endedAt, requiredMonth);

                    if (attendsTheFilter){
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

                        mArrayItensListCalendar.add(newPreviousTest);
                    }
                }while (cursor.moveToNext());
            }
        }

        if(mArrayItensListCalendar.size() == 0) {
            noSessionsYetAtCalendar.setText(getString(R.string.no_session_month));
            noSessionsYetAtCalendar.setVisibility(View.VISIBLE);
        }else{
            noSessionsYetAtCalendar.setVisibility(View.GONE);
        }

        // Notifying after the rebuild lets the RecyclerView show the new month's rows, or none.
        listAdapter.notifyDataSetChanged();
    }

    //Calendar
    private void decorateCalendar(){
        // Rebuilds the day keys from every stored session; clearing first means days whose
        // sessions were deleted lose their mark on the next redraw.
        mDecoratorDatesArray.clear();
        DataBaseController db = new DataBaseController(getActivity());

        Cursor cursor = db.readAllTestSession();

        if ((cursor != null) ) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do{
                    // All three values go through getStringDate before the field order is applied,
                    // so every non-empty one must parse as a number.
                    String startsAt = getStringDate(cursor.getString(cursor.getColumnIndex(TestSession.STARTS_AT)));
                    String startedAt = getStringDate(cursor.getString(cursor.getColumnIndex(TestSession.STARTED_AT)));
                    String endedAt = getStringDate(cursor.getString(cursor.getColumnIndex(TestSession.ENDED_AT)));

                    // One key per session, taken from the first non-empty field in the same order
                    // the fill methods use.
                    if(!startsAt.equals(""))
                        addDateToDecorator(startsAt);
                    else if(!startedAt.equals(""))
                        addDateToDecorator(startedAt);
                    else if(!endedAt.equals(""))
                        addDateToDecorator(endedAt);
                }while (cursor.moveToNext());

                // The calendar is redrawn only when at least one row exists; with no rows, the
                // decorators set earlier stay in place.
                refreshCalendar();
            }
        }
    }

    /**
     * Redraws at the current month, not at the month the user is viewing.
     */
    private void refreshCalendar(){
        Calendar currentCalendar = Calendar.getInstance(Locale.getDefault());

        List<DayDecorator> decorators = new ArrayList<>();
        decorators.add(new DisabledColorDecorator());

        calendarView.setDecorators(decorators);
        calendarView.refreshCalendar(currentCalendar);

        // Logged at error level under the tag "ecgfs" on every redraw.
        Log.e("ecgfs", "Refresh Calendar");
    }

    /**
     * Colours a day cell green when its key equals one in mDecoratorDatesArray; a cell with no
     * match keeps the look the calendar gave it.
     */
    private class DisabledColorDecorator implements DayDecorator {

        @Override
        public void decorate(DayView dayView) {
            // Single-letter patterns print day and month without padding ("5", "3"), so a zero is
            // added below to match getStringDate's "05 03" form; "y" prints the full year.
            DateFormat dd = new SimpleDateFormat("d");
            DateFormat M = new SimpleDateFormat("M");
            DateFormat y = new SimpleDateFormat("y");

            for (int i = 0; i < mDecoratorDatesArray.size(); i++){
                Date date = dayView.getDate();

                String dddd = dd.format(date);
                if(dddd.length() < 2)
                    dddd = "0" + dddd;
                String mmmm = M.format(date);
                if(mmmm.length() < 2)
                    mmmm = "0" + mmmm;
                String yyyy = y.format(date);

                String stringDate = "";
                stringDate += dddd;
                stringDate += " ";
                stringDate += mmmm;
                stringDate += " ";
                stringDate += yyyy;

                // Only a match changes the cell, so a later key in the list can never undo an
                // earlier match.
                if(mDecoratorDatesArray.get(i).equals(stringDate)) {
                    int color = Color.parseColor("#00c600");
                    dayView.setBackgroundColor(color);
                }
            }
        }
    }

    /**
     * Uses a linear contains check, so several sessions on one day add that day's key once.
     */
    private void addDateToDecorator(String dateWithSession){
        if(!mDecoratorDatesArray.contains(dateWithSession)){
            mDecoratorDatesArray.add(dateWithSession);
        }
    }

    /**
     * Turns a stored timestamp string into a day key, or returns "" for an empty input. A value
     * exactly 10 characters long is treated as seconds and multiplied by 1000, so "1500000000"
     * becomes 1500000000000 ms; any other length is used as milliseconds. The day, month and year
     * come from SimpleDateFormat in the device's default time zone.
     */
    private String getStringDate(String startsAt){
        String stringDate = "";
        if(!startsAt.equals("")){
            long sessionDate = Long.parseLong(startsAt);
            if(startsAt.length() == 10)
                sessionDate = sessionDate * 1000;

            Date auxDate = new Date(sessionDate);

            DateFormat dd = new SimpleDateFormat("d");
            DateFormat M = new SimpleDateFormat("M");
            DateFormat y = new SimpleDateFormat("y");

            String dddd = dd.format(auxDate);
            if(dddd.length() < 2)
                dddd = "0" + dddd;
            String mmmm = M.format(auxDate);
            if(mmmm.length() < 2)
                mmmm = "0" + mmmm;
            String yyyy = y.format(auxDate);

            stringDate = "";
            stringDate += dddd;
            stringDate += " ";
            stringDate += mmmm;
            stringDate += " ";
            stringDate += yyyy;
        }

        return stringDate;
    }

    /**
     * Returns whether a timestamp falls within today in the device's default time zone. It writes
     * today's date as two strings ending in " 00:00:01" and " 23:59:59", parses them back to
     * milliseconds, and compares the session time against both.
     */
    private boolean verifyFilterToday(String startsAt){
        boolean result = false;
        Calendar cal = Calendar.getInstance();

        int actualDay = cal.get(Calendar.DAY_OF_MONTH);
        int actualMonth = cal.get(Calendar.MONTH);
        actualMonth ++; //The month starts at 0 = january
        int actualYear = cal.get(Calendar.YEAR);

        String stringStartTimestamp = "";
        stringStartTimestamp += actualYear;
        stringStartTimestamp += "-";
        // Month and day are padded to two digits; for example, month index 2 becomes 3 and is
        // written "03".
        if(actualMonth < 10) {
            stringStartTimestamp += "0";
            stringStartTimestamp += actualMonth;
            stringStartTimestamp += "-";
        }else{
            stringStartTimestamp += actualMonth;
            stringStartTimestamp += "-";
        }
        if(actualDay < 10) {
            stringStartTimestamp += "0";
            stringStartTimestamp += actualDay;
        }
        else{
            stringStartTimestamp += actualDay;
        }
        stringStartTimestamp += " 00:00:01";

        String stringEndTimestamp = "";
        stringEndTimestamp += actualYear;
        stringEndTimestamp += "-";
        if(actualMonth < 10) {
            stringEndTimestamp += "0";
            stringEndTimestamp += actualMonth;
            stringEndTimestamp += "-";
        }else{
            stringEndTimestamp += actualMonth;
            stringEndTimestamp += "-";
        }
        if(actualDay < 10) {
            stringEndTimestamp += "0";
            stringEndTimestamp += actualDay;
        }
        else{
            stringEndTimestamp += actualDay;
        }
        stringEndTimestamp += " 23:59:59";

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date timestampStart = null;
        Date timestampEnd = null;
        try {
            timestampStart = formatter.parse(stringStartTimestamp);
            timestampEnd = formatter.parse(stringEndTimestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long startTimestampLong = timestampStart.getTime();
        long endTimestampLong = timestampEnd.getTime();

        // Values given in seconds are converted to milliseconds
        long startsAtLong = Long.parseLong(startsAt);
        // 9999999999 is the largest 10-digit number, so 1500000000 becomes 1500000000000, while a
        // 13-digit value is left as it is.
        if(startsAtLong < 9999999999L)
            startsAtLong = startsAtLong * 1000;

        // Both bounds are exclusive, so a time exactly equal to either one is not counted.
        if( (startsAtLong > startTimestampLong) && (startsAtLong < endTimestampLong))
            result = true;

        return result;
    }

    /**
     * Returns whether a timestamp falls in requiredMonth by formatting it as "MM-yyyy" and
     * comparing the strings. It uses the same seconds threshold as verifyFilterToday, whereas
     * getStringDate decides by string length.
     */
    private boolean verifyFilterMonth(String startsAt, String requiredMonth){
        boolean result = false;
        long timestamp = Long.parseLong(startsAt);

        if(timestamp < 9999999999L)
            timestamp = timestamp * 1000;
        // Timestamp extends Date, so SimpleDateFormat formats it directly in the default time
        // zone.
        Timestamp stamp = new Timestamp(timestamp);

        SimpleDateFormat sdf = new SimpleDateFormat("MM-yyyy");

        if (sdf.format(stamp).equals(requiredMonth))
            result = true;

        return result;
    }

    //Button actions
    private void changeButtonColor(int clicked){
        // Only 1, the today button, has any effect: its style shows the state being entered, white
        // when leaving today and green when entering it, and then isTodayEnabled is flipped. Any
        // other value is only stored in mSelectedFilterButton.
        if(clicked == 1){
            if(isTodayEnabled){
                // Both branches apply the same style; API 21 and later read the drawable through
                // Activity.getDrawable, and older versions through Resources.getDrawable.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    filterTodayCalendar.setBackground(getActivity().getDrawable(R.drawable.button_white_middle));
                    filterTodayCalendar.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_color_text));
                }else{
                    filterTodayCalendar.setBackground(getResources().getDrawable(R.drawable.button_white_middle));
                    filterTodayCalendar.setTextColor(ContextCompat.getColor(getActivity(), R.color.default_color_text));
                }
            }
            else{
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    filterTodayCalendar.setBackground(getActivity().getDrawable(R.drawable.button_green_middle));
                    filterTodayCalendar.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
                else{
                    filterTodayCalendar.setBackground(getResources().getDrawable(R.drawable.button_green_middle));
                    filterTodayCalendar.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
            }
            if(isTodayEnabled)
                isTodayEnabled = false;
            else
                isTodayEnabled = true;
        }
        mSelectedFilterButton = clicked;
    }

    /**
     * Wires the bottom bar: the home icon opens ActivityHome, the calendar icon does nothing
     * because this screen is already shown, and the third icon opens the external client app.
     */
    private void bottomNavigationViewEvents(){
        //HomeIcon
        RelativeLayout bnv_icon_0 = (RelativeLayout) myView.findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), ActivityHome.class);
                // If ActivityHome is already in the task, the activities above it are finished
                // instead of stacking another copy on top.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        //CalendarIcon
        RelativeLayout bnv_icon_1 = (RelativeLayout) myView.findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Nothing happens
            }
        });

        //SkypeIcon
        RelativeLayout bnv_icon_3 = (RelativeLayout) myView.findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a URI made of the scheme alone, with this fragment's activity as the
                // Context.
                initiateSkypeUri(getActivity(), "skype:");
            }
        });
    }

    /**
     * Opens mySkypeUri in the app with package com.skype.raider, or that package's store page when
     * it is not installed. The explicit component sends the view intent only to that app's Main
     * activity, and FLAG_ACTIVITY_NEW_TASK lets the start succeed when myContext is not an
     * Activity.
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {
        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
        } else {
            Uri skypeUri = Uri.parse(mySkypeUri);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
            myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myContext.startActivity(myIntent);
        }
    }
    /**
     * getPackageInfo throws NameNotFoundException when no package with that name is installed, and
     * the catch turns that into false.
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
     * Opens the store details page of the same package through a market URI. If no installed app
     * handles that scheme, startActivity throws ActivityNotFoundException.
     */
    public void goToMarket(Context myContext) {
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    /**
     * Refreshes the stored sessions from the server in the background; the returned string is used
     * only for the super.onPostExecute call.
     */
    class UpdateTestSessionsMenu extends AsyncTask<String,Void,String> {
        /**
         * Context from onOptionsItemSelected, used off the main thread for the database, the
         * access token and the API domain resource.
         */
        private Context mContext;

        public UpdateTestSessionsMenu (Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A dialog left over from an earlier run is dismissed first, so only one is ever on
            // screen.
            if(mDialog != null){
                mDialog.dismiss();
                mDialog = null;
            }
            mDialog = new ProgressDialog(getContext());
            mDialog.setMessage(getString(R.string.updating_test_sessions));
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            DataBaseController db = new DataBaseController(mContext);

            // The token is read once and reused on every retry of the request.
            String accessToken = new Auth0Controller(mContext).getAccessToken();

            OkHttpClient client = new OkHttpClient();
            // The URL is the API domain string resource followed by the sessions path.
            String getInstructorsUrl = mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions";
            String responseString;
            int codeStep1 = 0;
            int attemptStep1 = 0;

            // The loop ends only on a 200 response or an IOException, which includes a request
            // sent MAX_ATTEMPTS times. Any other status repeats the request. A 429 waits 800 ms
            // first, and the rest retry at once.
            while(codeStep1 != 200) {
                try {
                    ServerController.countAttempt(attemptStep1);
                    Request request = new Request.Builder()
                            .url(getInstructorsUrl)
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + accessToken)
                            .build();
                    Response response = client.newCall(request).execute();
                    // string() reads and closes the body, so each attempt releases its response
                    // before the next request.
                    responseString = response.body().string();
                    codeStep1 = response.code();
                    attemptStep1++;

                    if (codeStep1 == 429) {
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (codeStep1 == 200) {
                        // The answer replaces the stored sessions, as ActivitySplash clears them
                        // before its sync.
                        db.deleteAllTestSession();
                        //Parse the JsonResponse
                        JsonParser parse = new JsonParser();
                        // The body must be a JSON array of session objects. id, label, site_id,
                        // instructor_id, student_id and the resources object are read directly, so
                        // they must be present and not null; every other field goes through
                        // getNullAsEmptyString.
                        JsonArray jsonArray = parse.parse(responseString).getAsJsonArray();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject sessionJsonObject = jsonArray.get(i).getAsJsonObject();

                            String uuid = sessionJsonObject.get("id").getAsString();
                            String label = sessionJsonObject.get("label").getAsString();
                            String siteID = sessionJsonObject.get("site_id").getAsString();
                            String instructorID = sessionJsonObject.get("instructor_id").getAsString();
                            String studentID = sessionJsonObject.get("student_id").getAsString();
                            String vehicleType = getNullAsEmptyString(sessionJsonObject.get("vehicle_type"));
                            String vin = getNullAsEmptyString(sessionJsonObject.get("vehicle_vin"));
                            String estimatedDuration = getNullAsEmptyString(sessionJsonObject.get("estimated_duration"));
                            String startsAt = getNullAsEmptyString(sessionJsonObject.get("starts_at"));
                            String startedAt = getNullAsEmptyString(sessionJsonObject.get("started_at"));
                            String endedAt = getNullAsEmptyString(sessionJsonObject.get("ended_at"));
                            String score = getNullAsEmptyString(sessionJsonObject.get("score"));
                            String numberOfScenarios = getNullAsEmptyString(sessionJsonObject.get("number_of_scenarios"));

                            JsonObject jsonResources = sessionJsonObject.get("resources").getAsJsonObject();
                            String siteName = getNullAsEmptyString(jsonResources.get("site_name"));
                            String instructorName = getNullAsEmptyString(jsonResources.get("instructor_name"));
                            String studentName = getNullAsEmptyString(jsonResources.get("student_name"));

                            // Each session is stored as strings, with timestamps kept as text for
                            // the fill and decorate methods to parse later.
                            db.insertTestSession(uuid, label, siteID, instructorID, studentID, vehicleType, vin, estimatedDuration, startsAt, startedAt, endedAt, score, siteName, instructorName, studentName, numberOfScenarios);
                            Log.d("ecgfs", "Session saved: " + label);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException ends the loop; if it comes before any 200 response, the
                    // stored sessions are left untouched.
                    break;
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Dismisses the progress dialog and clears the field, ready for the next run.
            if((mDialog.isShowing()) && (mDialog.isShowing())){
                mDialog.dismiss();
                mDialog = null;
            }

            listAdapter.notifyDataSetChanged();
            // The list is rebuilt from every stored session, so a month or today filter is
            // replaced by the full list, while isTodayEnabled and the button style keep their
            // values.
            fillListAll();
        }

        /**
         * Turns an optional field into a string: a missing key (a null element), JSON null, or the
         * text "null" all become "", and anything else is getAsString's result, so a number 7
         * gives "7".
         */
        private String getNullAsEmptyString(JsonElement json) {
            String result = "";

            if (json == null)
                result = "";
            else {
                if (json.isJsonNull())
                    result = "";
                else {
                    if(json.getAsString().equals("null"))
                        result = "";
                    else
                        result = json.getAsString();
                }
            }

            return result;
        }
    }
}
