/*
 * Lists the accounts stored in the local database in a vertical list and filters them by name as
 * the user types in the toolbar search. A pull-down gesture runs a subclass of the
 * UpdateInstructorAccounts task when a connection is available. mItems is the one list shared with
 * the adapter: fillListMenu clears and refills it, while searches pass a filtered copy to the
 * adapter and leave mItems whole. The inner task creates and shows mDialog while it runs, then
 * dismisses it, stops the spinner and calls fillListMenu again; onDestroy dismisses the dialog if
 * the activity ends first.
 */
package com.kg.kgprotech.ui.student;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.student.InstructorListingActivityItemAdapter;
import com.kg.kgprotech.async.UpdateInstructorAccounts;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.ui.instructor.ActivityCalendar;
import com.kg.kgprotech.ui.instructor.ActivityHome;
import com.kg.kgprotech.util.ConnectionTest;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StudentActivityInstructorListing extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private Toolbar toolbar;
    /**
     * Created by the refresh task's constructor and read by onDestroy, which dismisses it and
     * clears the field if the activity goes away.
     */
    private ProgressDialog mDialog;
    private TextView labelActionBar, noAccountYetAtInstructorListing;
    private SwipeRefreshLayout refreshLayout;

    /**
     * This is the same list instance given to the adapter, so clear, add and notifyDataSetChanged
     * are enough to update the view. It stays the full set that searches filter against.
     */
    private ArrayList<Account> mItems;
    private RecyclerView mRecyclerviewList;
    private InstructorListingActivityItemAdapter mListAdapter;

    private boolean isMyStudentsSelected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_instructor_listing);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        toolbar = (Toolbar) findViewById(R.id.actionBarAtInstructorListing);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.my_instructors);

        noAccountYetAtInstructorListing = (TextView) findViewById(R.id.noAccountYetAtInstructorListing);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayoutAtInstructorListing);
        // The swipe gesture starts the spinner itself; updateList or the task's onPostExecute
        // stops it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("ecgfs", "onRefresh called from SwipeRefreshLayout");
                updateList();
            }
        });

        // Recyclerview initialization
        mRecyclerviewList = (RecyclerView) findViewById(R.id.list_students_student_listing);
        mRecyclerviewList.setHasFixedSize(true); // To set RecyclerView size constant

        mItems = new ArrayList<>();

        // Lays rows out top to bottom, whatever the variable name says.
        LinearLayoutManager horizontalManager = new LinearLayoutManager(StudentActivityInstructorListing.this, LinearLayoutManager.VERTICAL, false);
        mRecyclerviewList.setLayoutManager(horizontalManager);

        mListAdapter = new InstructorListingActivityItemAdapter(this, mItems);
        mRecyclerviewList.setAdapter(mListAdapter);

        // Runs after the adapter is set, since fillListMenu fills mItems and then notifies the
        // adapter.
        fillListMenu();

        bottomNavigationViewEvents();
    }

    private void fillListMenu() {
        DataBaseController db = new DataBaseController(this);
        // readAllAccount is called with no filter. Every column is copied into a new Account, one
        // per row.
        Cursor cursor = db.readAllAccount();
        // Cleared first so that a reload after a refresh replaces the rows instead of appending
        // duplicates.
        mItems.clear();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Account newStudent = new Account();
                    newStudent.setId(cursor.getString(cursor.getColumnIndex(Account.UUID)));
                    newStudent.setEmail(cursor.getString(cursor.getColumnIndex(Account.EMAIL)));
                    newStudent.setConfirmedEmail(cursor.getString(cursor.getColumnIndex(Account.CONFIRMED_EMAIL)));
                    newStudent.setSkypeId(cursor.getString(cursor.getColumnIndex(Account.SKYPE_ID)));
                    newStudent.setName(cursor.getString(cursor.getColumnIndex(Account.NAME)));
                    newStudent.setPhone(cursor.getString(cursor.getColumnIndex(Account.PHONE)));
                    newStudent.setPictureUrl(cursor.getString(cursor.getColumnIndex(Account.PICTURE)));
                    newStudent.setRoles(cursor.getString(cursor.getColumnIndex(Account.ROLES)));
                    newStudent.setAdminForAccountsId(cursor.getString(cursor.getColumnIndex(Account.ADMIN_FOR_ACCOUNT_IDS)));
                    newStudent.setSiteIds(cursor.getString(cursor.getColumnIndex(Account.SITE_IDS)));
                    newStudent.setAdmin(cursor.getString(cursor.getColumnIndex(Account.ADMIN)));
                    newStudent.setInstructor(cursor.getString(cursor.getColumnIndex(Account.INSTRUCTOR)));
                    newStudent.setStudent(cursor.getString(cursor.getColumnIndex(Account.STUDENT)));

                    mItems.add(newStudent);
                } while (cursor.moveToNext());
            } else {
                noAccountYetAtInstructorListing.setVisibility(View.VISIBLE);
            }
        }
        // This check covers both an empty and a null cursor. With no rows the label gets the
        // no_instructors_site text and is shown; otherwise it is hidden, which undoes an earlier
        // empty state.
        if (mItems.size() == 0) {
            noAccountYetAtInstructorListing.setText(R.string.no_instructors_site);
            noAccountYetAtInstructorListing.setVisibility(View.VISIBLE);
        } else {
            noAccountYetAtInstructorListing.setVisibility(View.GONE);
        }

        // Notified even when the list is empty, so rows from before the clear disappear.
        mListAdapter.notifyDataSetChanged();
    }

    private void updateList() {
        ConnectionTest connection = new ConnectionTest(this);
        if (connection.isConnected()) {
            // The task is built with this activity as its context, because onPostExecute casts
            // mContext back to this class to reload the list.
            UpdateStudentAccountSwipe task = new UpdateStudentAccountSwipe(this);
            task.execute();
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            // The swipe started the spinner, and no task will stop it.
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here. The field is nulled so that a later onPostExecute skips it.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // The toolbar up arrow finishes this screen; any other item gets the default handling.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_search);
        // The search item's action view is a support SearchView. Listening to its text makes the
        // list filter on each keystroke, and returning true shows the menu.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit action; the filtering has
        // already happened while typing.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Matching is a case-insensitive substring test on the name: typing "an" keeps "Anna" and
        // "Dylan". An empty query matches every account, which restores the full list. The result
        // goes into a new list, so mItems keeps all accounts for the next keystroke.
        newText = newText.toLowerCase();
        ArrayList<Account> newList = new ArrayList<>();
        for (Account account : mItems) {
            String name = account.getName().toLowerCase();
            if (name.contains(newText)) {
                newList.add(account);
            }
        }
        mListAdapter.setFilter(newList);
        return true;
    }

    //==========| Bottom Navigation View Methods Start |========================================
    private void bottomNavigationViewEvents() {
        RelativeLayout bnv_icon_0 = (RelativeLayout) findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityInstructorListing.this, ActivityHome.class);
                // With CLEAR_TOP, an existing ActivityHome is brought forward and the screens
                // above it are closed, instead of a new copy being added.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StudentActivityInstructorListing.this, ActivityCalendar.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // Finishes this screen so it does not remain under the calendar.
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bare "skype:" URI just opens the Skype client.
                initiateSkypeUri(StudentActivityInstructorListing.this, "skype:");
            }
        });
    }

    /**
     * Opens the store page when the client is missing. Otherwise it sends a VIEW intent for the
     * URI to the Skype client's main activity only.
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
        // NEW_TASK lets any Context start the activity, not only an Activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    /**
     * Returns true only when the package lookup succeeds; NameNotFoundException means the client
     * is not installed.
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
        // Opens the Skype client's page in whichever store app handles market: URIs.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }
    //==========| Bottom Navigation View Methods End |==========================================

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set in onCreate to
        // this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * An inner, non-static class, so it can reach mDialog, mListAdapter and refreshLayout. It adds
     * the progress dialog and the list reload around the base task.
     */
    class UpdateStudentAccountSwipe extends UpdateInstructorAccounts {
        public UpdateStudentAccountSwipe(Context c) {
            super(c);
            // Assigns the activity's field, so onDestroy can dismiss the dialog this task shows.
            mDialog = new ProgressDialog(c);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.setMessage(getString(R.string.updating_instructor_list));
            // Not cancelable, so the back key cannot dismiss the dialog while the task runs.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            // The base task's post-execute work runs first, before the dialog is closed and the
            // list is reloaded.
            super.onPostExecute(s);
            // The dialog is released in onDestroy if the activity goes away first
            if (mDialog != null && mDialog.isShowing()) {
                if (mDialog.isShowing()) mDialog.dismiss();
            }
            mListAdapter.notifyDataSetChanged();
            // Stops the spinner that the pull gesture started.
            refreshLayout.setRefreshing(false);
            ((StudentActivityInstructorListing)mContext).fillListMenu();
        }
    }
}
