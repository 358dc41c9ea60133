/*
 * Shows an instructor a searchable list of student accounts kept in the local database, with
 * pull-to-refresh that downloads the students of a stored site and rewrites the local account
 * table. onCreate wires the views and the adapter around the shared mItems list, then fillListMenu
 * loads rows from the database. A swipe calls updateList, which runs UpdateStudentAccountSwipe in
 * the background; its onPostExecute stops the spinner and calls fillListMenu again. The search box
 * narrows mItems by name into the adapter without changing mItems. A bottom bar opens home, the
 * calendar or Skype, and two toggle buttons swap their styling.
 */
package com.kg.kgprotech.ui.instructor;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.student.StudentListingActivityItemAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.util.ConnectionTest;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Registers itself as the SearchView listener, so typing in the toolbar search filters the list
 * shown by the adapter.
 */
public class ActivityStudentListing extends AppCompatActivity implements SearchView.OnQueryTextListener {
    public static final String ACTIVITY = "ActivityStudentListing";
    private TextView noAccountYetAtStudentListing;
    private Button btnAllStudentsAtStudentListing;
    private Button btnMyStudentsAtStudentListing;
    private ProgressDialog mDialog;
    private RecyclerView mRecyclerviewList;
    private StudentListingActivityItemAdapter mListAdapter;
    /**
     * fillListMenu clears and refills this same list instead of replacing it, then notifies the
     * adapter that was built with it; onQueryTextChange reads it as the unfiltered source.
     */
    private ArrayList<Account> mItems;
    private Toolbar toolbar;
    private TextView labelActionBar;
    /**
     * Its spinner is stopped in only two places: in updateList when there is no connection, and in
     * the task's onPostExecute.
     */
    private SwipeRefreshLayout refreshLayout;
    //true => my students is selected
    private boolean isMyStudentsSelected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_listing);

        // Attach font to this activity
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        toolbar = findViewById(R.id.actionBarAtStudentListing);
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first; without it getSupportActionBar returns null and
        // these calls fail.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.student_listing);

        noAccountYetAtStudentListing = findViewById(R.id.noAccountYetAtStudentListing);
        btnMyStudentsAtStudentListing = findViewById(R.id.btnMyStudentsAtStudentListing);
        btnAllStudentsAtStudentListing = findViewById(R.id.btnAllStudentsAtStudentListing);
        refreshLayout = findViewById(R.id.refreshLayoutAtStudentListing);
        // A swipe-down both shows the spinner and calls onRefresh, so whatever updateList starts
        // must end with setRefreshing(false).
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("ecgfs", "onRefresh called from SwipeRefreshLayout");
                // This method performs the actual data-refresh operation.
                updateList();
            }
        });

        //find RecyclerView
        mRecyclerviewList = findViewById(R.id.list_students_student_listing);

        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip relayout of itself on updates.
        mRecyclerviewList.setHasFixedSize(true);

        // Created before the adapter because the adapter is constructed with this list.
        mItems = new ArrayList<>();

        // use a linear layout manager
        LinearLayoutManager horizontalManager = new LinearLayoutManager(ActivityStudentListing.this
                , LinearLayoutManager.VERTICAL, false);
        mRecyclerviewList.setLayoutManager(horizontalManager);

        //fill the student list using the adapter
        mListAdapter = new StudentListingActivityItemAdapter(ActivityStudentListing.this, mItems);
        mRecyclerviewList.setAdapter(mListAdapter);

        // Must come after the adapter is set, because fillListMenu ends with
        // mListAdapter.notifyDataSetChanged and would throw on a null adapter.
        fillListMenu();
        this.bottomNavigationViewEvents();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog still showing from the task, so it is not left attached to
        // the window of a destroyed activity.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Rebuilds mItems from every row of the account table, whatever the role columns hold, and
     * toggles the empty-state text.
     */
    private void fillListMenu(){
        //read from database and fill account list
        DataBaseController db = new DataBaseController(this);
        Cursor c = db.readAllAccount();
        mItems.clear();
        if (c != null) {
            // moveToFirst is needed before reading, and the do-while reads the current row before
            // advancing; with three rows moveToNext returns true twice and then false, so each row
            // is read once.
            if(c.getCount() > 0) {
                //move cursor pointer to the first position
                c.moveToFirst();
                do {
                    Account newStudent = new Account();
                    // Column positions are looked up by name on each row using the Account
                    // constants, so column order in the table does not matter.
                    newStudent.setId(c.getString(c.getColumnIndex(Account.UUID)));
                    newStudent.setEmail(c.getString(c.getColumnIndex(Account.EMAIL)));
                    newStudent.setConfirmedEmail(c.getString(c.getColumnIndex(Account.CONFIRMED_EMAIL)));
                    newStudent.setSkypeId(c.getString(c.getColumnIndex(Account.SKYPE_ID)));
                    newStudent.setName(c.getString(c.getColumnIndex(Account.NAME)));
                    newStudent.setPhone(c.getString(c.getColumnIndex(Account.PHONE)));
                    newStudent.setPictureUrl(c.getString(c.getColumnIndex(Account.PICTURE)));
                    newStudent.setRoles(c.getString(c.getColumnIndex(Account.ROLES)));
                    newStudent.setAdminForAccountsId(c.getString(c.getColumnIndex(Account.ADMIN_FOR_ACCOUNT_IDS)));
                    newStudent.setSiteIds(c.getString(c.getColumnIndex(Account.SITE_IDS)));
                    newStudent.setAdmin(c.getString(c.getColumnIndex(Account.ADMIN)));
                    newStudent.setInstructor(c.getString(c.getColumnIndex(Account.INSTRUCTOR)));
                    newStudent.setStudent(c.getString(c.getColumnIndex(Account.STUDENT)));

                    mItems.add(newStudent);
                } while (c.moveToNext());

            } else {
                noAccountYetAtStudentListing.setVisibility(View.VISIBLE);
            }
        }

        // An empty list, from a null cursor or from zero rows, sets the no-students text and shows
        // it; otherwise the text is hidden, so a refresh that brings rows clears an earlier
        // message.
        if(mItems.size() == 0){
            noAccountYetAtStudentListing.setText(R.string.no_students_site);
            noAccountYetAtStudentListing.setVisibility(View.VISIBLE);
        } else {
            noAccountYetAtStudentListing.setVisibility(View.GONE);
        }
        mListAdapter.notifyDataSetChanged();
    }

    private void updateList() {
        //if internet connection
        ConnectionTest connection = new ConnectionTest(this);
        // The server request is made only with a connection; otherwise a toast is shown and no
        // task runs.
        if(connection.isConnected()) {
            //update the studentAccount base from servers
            UpdateStudentAccountSwipe task = new UpdateStudentAccountSwipe(ActivityStudentListing.this);
            task.execute();
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            // The swipe started the spinner, and no task will stop it.
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and simply closes this activity.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        // The search widget is the action view of the action_search item from menu_search.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);

        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every keystroke in onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Both sides are lowercased, so matching ignores case: "an" matches "Anna" and "Dan".
        // Empty text matches every name, so clearing the box passes the full list back.
        String userInput = newText.toLowerCase();
        ArrayList<Account> newList = new ArrayList<>();

        for (Account account : mItems) {
            String name = account.getName().toLowerCase();

            if (name.contains(userInput)) {
                newList.add(account);
            }
        }
        // Only the adapter receives the narrowed list; mItems keeps every account, so a later,
        // shorter query starts again from all of them.
        mListAdapter.setFilter(newList);
        return true;
    }


    private void bottomNavigationViewEvents() {
        RelativeLayout bnv_icon_0 = findViewById(R.id.bnv_icon_0);
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ActivityStudentListing.this, ActivityHome.class);
                // removes all parent activities and shows HomeActivity
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_1 = findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ActivityStudentListing.this, ActivityCalendar.class);
                // removes all parent activities and shows the calendar
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                // Unlike the home button, this closes the listing in every case, even when the
                // calendar was not already in the task.
                finish();
            }
        });

        RelativeLayout bnv_icon_3 = findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //implement skype behaviour when clicked
                initiateSkypeUri(ActivityStudentListing.this, "skype:");
            }
        });
    }

    /**
     * Opens a skype: URI in the Skype app when its package is installed, and otherwise sends the
     * user to the store page for it.
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {

        // Make sure the Skype for Android client is installed.
        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
            // Returns so that the store intent and the Skype intent are never both started.
            return;
        }

        // Create the Intent from our Skype URI.
        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);

        // Restrict the Intent to being handled by the Skype for Android client only.
        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        // NEW_TASK is required when startActivity is called on a context that is not an activity;
        // callers here pass this activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Initiate the Intent. It should never fail because you've already established the
        //present of its receiver.
        myContext.startActivity(myIntent);

    }

    /************************************************************
     * Determine whether the Skype for Android client is installed on this device.
     * **********************************************************/
    public boolean isSkypeClientInstalled(Context myContext) {
        // getPackageInfo throws NameNotFoundException when the package is absent; its result is
        // ignored because only presence matters.
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }
    /************************************************************
     * Install the Skype client through the market: URI scheme.
     **********************************************************/
    public void goToMarket(Context myContext) {
        // Uses the market: scheme, which is handled by an installed store app.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set in onCreate to
        // views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Toggles only when "all students" is the current choice, so tapping the already selected
     * button does nothing.
     */
    public void myStudentsClick(View v){
        if(!isMyStudentsSelected){
            changeButtonColor();
        }
    }

    /**
     * Mirror of myStudentsClick: toggles only when "my students" is the current choice.
     */
    public void allStudentsClick(View v){
        if(isMyStudentsSelected){
            changeButtonColor();
        }
    }


    /**
     * Swaps the green and white styling of the two buttons and flips isMyStudentsSelected; the
     * flag is read only here and in the two click handlers, so the list itself is not reloaded.
     * The branch is chosen by the old value: true styles "all students" green and leaves the flag
     * false.
     */
    private void changeButtonColor(){
        if(isMyStudentsSelected){
            //change backgrounds and color for all students
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btnMyStudentsAtStudentListing.setBackground(getDrawable(R.drawable.button_white_left));
                btnMyStudentsAtStudentListing.setTextColor(ContextCompat.getColor(this, R.color.default_color_text));
                btnAllStudentsAtStudentListing.setBackground(getDrawable(R.drawable.button_green_right));
                btnAllStudentsAtStudentListing.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                btnMyStudentsAtStudentListing.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                btnMyStudentsAtStudentListing.setTextColor(ContextCompat.getColor(this, R.color.default_color_text));
                btnAllStudentsAtStudentListing.setBackground(getResources().getDrawable(R.drawable.button_green_right));
                btnAllStudentsAtStudentListing.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        } else {
            //change backgrounds and color for my students
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btnMyStudentsAtStudentListing.setBackground(getDrawable(R.drawable.button_green_left));
                btnMyStudentsAtStudentListing.setTextColor(ContextCompat.getColor(this, R.color.white));
                btnAllStudentsAtStudentListing.setBackground(getDrawable(R.drawable.button_white_right));
                btnAllStudentsAtStudentListing.setTextColor(ContextCompat.getColor(this, R.color.default_color_text));
            } else {
                btnMyStudentsAtStudentListing.setBackground(getResources().getDrawable(R.drawable.button_green_left));
                btnMyStudentsAtStudentListing.setTextColor(ContextCompat.getColor(this, R.color.white));
                btnAllStudentsAtStudentListing.setBackground(getResources().getDrawable(R.drawable.button_white_right));
                btnAllStudentsAtStudentListing.setTextColor(ContextCompat.getColor(this, R.color.default_color_text));
            }
        }

        // Flipped last so that the branch above reads the old value.
        isMyStudentsSelected = !isMyStudentsSelected;
    }

    /**
     * Static, so it keeps no implicit reference to the activity; UI callbacks reach the activity
     * through activityReference and check it for null.
     */
    private static class UpdateStudentAccountSwipe extends AsyncTask<String, Void, String> {
        private Context mContext;
        private WeakReference<ActivityStudentListing> activityReference;

        // only retain a weak reference to the activity
        public UpdateStudentAccountSwipe(ActivityStudentListing c) {
            this.mContext = c;
            activityReference = new WeakReference<>(c);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the download and replaces any dialog still showing, so
            // repeated refreshes never stack dialogs.
            ActivityStudentListing activity = activityReference.get();
            if (activity != null){
                if (activity.mDialog != null) {
                    activity.mDialog.dismiss();
                    activity.mDialog = null;
                }
                activity.mDialog = new ProgressDialog(activity);
                activity.mDialog.setMessage(activity.getString(R.string.updating_students));
                // Back cannot dismiss it; it closes only in onPostExecute or onDestroy.
                activity.mDialog.setCancelable(false);
                activity.mDialog.show();
            }
        }

        /**
         * Runs on a worker thread, so network and database calls block here and not in the UI.
         */
        @Override
        protected String doInBackground(String... params) {
            // Get DB
            DataBaseController db = new DataBaseController(activityReference.get());

            // Get access_token
            Auth0Controller a0c = new Auth0Controller(activityReference.get());
            // The token is read once and reused on every retry below.
            String accessToken = a0c.getAccessToken();
            // Starting at 0 makes the while loop run at least once.
            int code = 0;

            OkHttpClient client = new OkHttpClient();

            String mSites;
            // Only the UUID of the site is read from this cursor and used as the site_id query
            // value.
            Cursor c = db.readAllSite();
            //only load students if there are sites
            if(c != null) {
                if (c.getCount() > 0) {
                    try {
                        // site id used to query its students
                        mSites = c.getString(c.getColumnIndex(Site.UUID));

                        // retry until the server answers with 200
                        int attempts = 0;
                        // Any status other than 200 sends the same request again; an IOException
                        // leaves the loop through the catch, and the method still returns.
                        while (code != 200) {
                            // attempts is passed and then incremented, so the calls see 0, 1, 2
                            // and so on.
                            ServerController.countAttempt(attempts++);
                            // create students OK-HttpRequest
                            Request request = new Request.Builder()
                                    .url(mContext.getResources()
                                            .getString(R.string.com_api_domain) + "/api/v1/students/?site_id=" + mSites)
                                    .header("Content-Type", "application/json")
                                    .header("Authentication", "Bearer " + accessToken)
                                    .build();
                            // Synchronous call, allowed here because this runs off the UI thread.
                            Response response = client.newCall(request).execute();

                            // unwrap json array
                            String responseString = response.body().string();
                            // unwrap code
                            code = response.code();

                            if (code == 200) {

                                JsonParser parse = new JsonParser();
                                // A 200 body must be a JSON array of account objects.
                                JsonArray jsonAccountArray = parse.parse(responseString).getAsJsonArray();

                                // The table is emptied before inserting, so accounts the server no
                                // longer returns vanish locally and the table ends up holding this
                                // site's list.
                                db.deleteAllAccount();
                                for (int i = 0; i < jsonAccountArray.size(); i++) {
                                    JsonObject accountJson = jsonAccountArray.get(i).getAsJsonObject();

                                    String uuid = accountJson.get("id").getAsString();
                                    String name = accountJson.get("name").getAsString();
                                    String email = accountJson.get("email").getAsString();
                                    // Optional fields go through getNullAsEmptyString; the others
                                    // are read with get().getAsString() directly.
                                    String skype = getNullAsEmptyString(accountJson.get("skype_id"));
                                    String phone = getNullAsEmptyString(accountJson.get("phone"));
                                    String photo = accountJson.get("photo_url").getAsString();
                                    String siteIDs = accountJson.get("site_id").getAsString();
                                    String typeInstructor;
                                    // getAsString on a JSON boolean true yields "true"; any other
                                    // value stores "false".
                                    if (accountJson.get("instructor").getAsString().equals("true")) {
                                        typeInstructor = "true";
                                    } else {
                                        typeInstructor = "false";
                                    }

                                    String typeStudent;
                                    if (accountJson.get("student").getAsString().equals("true")) {
                                        typeStudent = "true";
                                    } else {
                                        typeStudent = "false";
                                    }

                                    String firebaseToken = getNullAsEmptyString(accountJson.get("firebase_token"));

                                    // Arguments are positional, and their order differs from the
                                    // order read above: skype comes before name. Empty strings and
                                    // the literal "false" fill the columns not supplied by the
                                    // server.
                                    long x = db.insertAccount(uuid, email, skype, name, phone, photo, "", "",
                                            siteIDs, "false", typeInstructor, typeStudent, "", firebaseToken);
                                    // Logs the long returned by insertAccount for each account.
                                    Log.d("ecgfs", "Account saved? " + x);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // onPostExecute does not use this value; the result shows only in the database.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Null once the activity has been collected; then nothing on screen is touched.
            ActivityStudentListing activity = activityReference.get();

            if (activity != null) {
                //dismiss dialog
                if (activity.mDialog != null && activity.mDialog.isShowing()) {
                    activity.mDialog.dismiss();
                    activity.mDialog = null;
                }

                //update the list with students
                activity.mListAdapter.notifyDataSetChanged();
                // Stops the spinner started by the swipe.
                activity.refreshLayout.setRefreshing(false);

                // Reloads mItems from the database, which holds the server's list after a 200, or
                // the earlier rows if the request failed before deleting.
                activity.fillListMenu();

            }
        }


        /**
         * A missing key, a JSON null and the literal string "null" all map to "": absent "phone",
         * {"phone":null} and {"phone":"null"} each yield "".
         */
        private String getNullAsEmptyString(JsonElement json) {
            if (json == null) {
                return "";
            } else if (json.isJsonNull()) {
                return "";
            } else if (json.getAsString().equals("null")) {
                return "";
            } else {
                return json.getAsString();
            }
        }
    }
}
