/*
 * Lets the user pick a student account. The list is loaded from the local accounts table, narrowed
 * by a case-insensitive name search from the toolbar, and a tap returns the chosen Account to the
 * caller with RESULT_OK under the Account.EXTRA key. A swipe-to-refresh runs
 * UpdateStudentAccountSwipe, which fetches the students for a site from the API, replaces the
 * stored accounts on a 200 answer, and then calls fillListMenu so the list is rebuilt from the
 * database. mArray holds the full loaded list and is only refilled in place, while each search
 * builds a separate filtered list for the adapter. mDialog is shared by the task and onDestroy,
 * and the two toggle buttons only swap their styling through the isMyStudentsSelected flag.
 */
package com.kg.kgprotech.ui.instructor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.SelectStudentListAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.util.ConnectionTest;
import com.kg.kgprotech.util.RecyclerViewClickListener;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivitySelectStudent extends AppCompatActivity implements
        RecyclerViewClickListener, SearchView.OnQueryTextListener {

    static final int PICK_STUDENT_REQUEST = 100;// The request code
    private RecyclerView mRecyclerviewList;
    private SelectStudentListAdapter mListAdapter;
    /**
     * Full list read from the database. onCreate hands this same instance to the adapter,
     * fillListMenu clears and refills it in place, and searches filter from it without changing
     * it.
     */
    private ArrayList<Account> mArray;
    /**
     * Progress dialog of the running refresh task, set in onPreExecute and cleared in
     * onPostExecute or onDestroy.
     */
    private ProgressDialog mDialog;
    private SwipeRefreshLayout refreshLayout;

    private Toolbar toolbar;
    Button btnMyStudentsAtSelectStudent, btnAllStudentsAtSelectStudent;

    /**
     * True while the My Students button is styled as selected. changeButtonColor reads it before
     * painting and then flips it.
     */
    private boolean isMyStudentsSelected = true;
    private TextView noAccountYetAtSelectStudent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_student);

        toolbar = (Toolbar) findViewById(R.id.actionBarAtSelectStudent);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.select_student);

        // Sets the default font for Calligraphy, which takes effect through the context wrapped in
        // attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayoutAtSelectStudent);
        // A pull gesture starts the spinner, and it is turned off by onPostExecute, or by
        // updateList when there is no connection.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("ecgfs", "onRefresh called from SwipeRefreshLayout");
                updateList();
            }
        });

        noAccountYetAtSelectStudent = (TextView) findViewById(R.id.noAccountYetAtSelectStudent);
        btnMyStudentsAtSelectStudent = (Button) findViewById(R.id.btnMyStudentsAtSelectStudent);
        btnAllStudentsAtSelectStudent = (Button) findViewById(R.id.btnAllStudentsAtSelectStudent);

        mRecyclerviewList = (RecyclerView) findViewById(R.id.listStudentsAtSelectStudent);
        mRecyclerviewList.setHasFixedSize(true);

        mArray = new ArrayList<>();

        // Linear Layout Manager
        LinearLayoutManager horizontalManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerviewList.setLayoutManager(horizontalManager);

        // The adapter is created around mArray before fillListMenu runs, so the first load only
        // has to refill that list and notify.
        mListAdapter = new SelectStudentListAdapter(this, mArray, this);
        mRecyclerviewList.setAdapter(mListAdapter);

        fillListMenu();
    }

    /**
     * Starts a server refresh only when ConnectionTest reports a connection. The task receives
     * this activity because onPostExecute casts its context back to ActivitySelectStudent.
     */
    private void updateList() {
        // check internet connection
        ConnectionTest conTest = new ConnectionTest(this);
        if (conTest.isConnected()) {
            UpdateStudentAccountSwipe update = new UpdateStudentAccountSwipe(this);
            update.execute();
        } else {
            Toast.makeText(ActivitySelectStudent.this, R.string.no_internet_connection,
                    Toast.LENGTH_SHORT).show();
            // The swipe started the spinner, and no task will stop it.
            refreshLayout.setRefreshing(false);
        }
    }


    /**
     * Each button calls changeButtonColor only when the other button is the selected one, so a
     * second tap on the selected button does nothing.
     */
    public void myStudentsClick(View view) {
        if (!isMyStudentsSelected) {
            changeButtonColor();
        }
    }

    public void allStudentsClick(View view) {
        if (isMyStudentsSelected) {
            changeButtonColor();
        }
    }

    // for calligraphy font
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Styles the buttons for the state opposite to the current flag, then flips it. With
     * isMyStudentsSelected true, All Students turns green with white text, My Students turns
     * white, and the flag becomes false.
     */
    private void changeButtonColor() {
        if (isMyStudentsSelected) {
            // Context.getDrawable(int) exists from Lollipop on, so older devices use the
            // deprecated Resources.getDrawable with the same drawables.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btnMyStudentsAtSelectStudent.setBackground(getDrawable(R.drawable.button_white_left));
                btnMyStudentsAtSelectStudent.setTextColor(ContextCompat.getColor(this, R.color.default_color_text));
                btnAllStudentsAtSelectStudent.setBackground(getDrawable(R.drawable.button_green_right));
                btnAllStudentsAtSelectStudent.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                //noinspection deprecation
                btnMyStudentsAtSelectStudent.setBackground(getResources().getDrawable(R.drawable.button_white_left));
                btnMyStudentsAtSelectStudent.setTextColor(ContextCompat.getColor(this, R.color.default_color_text));
                //noinspection deprecation
                btnAllStudentsAtSelectStudent.setBackground(getResources().getDrawable(R.drawable.button_green_right));
                btnAllStudentsAtSelectStudent.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btnMyStudentsAtSelectStudent.setBackground(getDrawable(R.drawable.button_green_left));
                btnMyStudentsAtSelectStudent.setTextColor(ContextCompat.getColor(this, R.color.white));
                btnAllStudentsAtSelectStudent.setBackground(getDrawable(R.drawable.button_white_right));
                btnAllStudentsAtSelectStudent.setTextColor(ContextCompat.getColor(this, R.color.default_color_text));
            } else {
                //noinspection deprecation
                btnMyStudentsAtSelectStudent.setBackground(getResources().getDrawable(R.drawable.button_green_left));
                btnMyStudentsAtSelectStudent.setTextColor(ContextCompat.getColor(this, R.color.white));
                //noinspection deprecation
                btnAllStudentsAtSelectStudent.setBackground(getResources().getDrawable(R.drawable.button_white_right));
                btnAllStudentsAtSelectStudent.setTextColor(ContextCompat.getColor(this, R.color.default_color_text));
            }
        }
        isMyStudentsSelected = !isMyStudentsSelected;
    }

    /**
     * Rebuilds mArray from every row of readAllAccount, copying each column into an Account. It
     * shows the empty message when no row was read, which also covers a null cursor.
     */
    private void fillListMenu() {
        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readAllAccount();
        mArray.clear();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // moveToFirst is needed because a new cursor sits before the first row, and the
                // do-while then reads that row before calling moveToNext.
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
                    mArray.add(newStudent);
                } while (cursor.moveToNext());
            } else {
                noAccountYetAtSelectStudent.setVisibility(View.VISIBLE);
            }
        }

        // The message is both shown and hidden here, so a refresh that brings accounts hides a
        // message left from an earlier empty load.
        if (mArray.size() == 0) {
            noAccountYetAtSelectStudent.setText(R.string.no_students_site);
            noAccountYetAtSelectStudent.setVisibility(View.VISIBLE);
        } else {
            noAccountYetAtSelectStudent.setVisibility(View.GONE);
        }
        mListAdapter.notifyDataSetChanged();

    }


    @Override
    public void recyclerViewListClicked(View v, int position) {
        // The position is resolved through the adapter, which receives the filtered list from
        // onQueryTextChange, rather than through mArray.
        Account mStudent = mListAdapter.getItem(position);
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Account.EXTRA, mStudent);
        // RESULT_OK with the Account under Account.EXTRA is what the caller receives, and finish
        // closes the picker right after.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * CREATION DU MENU SUR LA TOOLBAR
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search action's view is wired to this activity, so every keystroke reaches
        // onQueryTextChange.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchViewItem);

        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, closes the picker without setting a
            // result.
            case android.R.id.home:
                finish();
                returnVal = true;
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView, since filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the full mArray by lower-cased substring match on the name, so deleting
        // characters widens the list again. For example "ann" keeps "Joanna", and an empty query
        // keeps every account because any string contains the empty string.
        newText = newText.toLowerCase();
        ArrayList<Account> newList = new ArrayList<>();

        for (Account account : mArray) {
            String valToLowerCase = account.getName().toLowerCase();
            if (valToLowerCase.contains(newText)) {
                newList.add(account);
            }
        }
        mListAdapter.setFilter(newList);
        return true;
    }


    /**
     * Background refresh that shows a blocking progress dialog, downloads the students for a site
     * and rewrites the account table, then stops the spinner and reloads the list on the UI
     * thread.
     */
    class UpdateStudentAccountSwipe extends AsyncTask<String, Void, String> {

        private Context mContext;

        public UpdateStudentAccountSwipe(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any dialog left from an earlier run is dismissed first, so only one dialog is shown.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            mDialog = new ProgressDialog(ActivitySelectStudent.this);
            mDialog.setMessage(getString(R.string.updating_students));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            DataBaseController db = new DataBaseController(mContext);
            Auth0Controller controller = new Auth0Controller(mContext);
            // The access token is read once and sent as a bearer token on every attempt.
            String accessToken = controller.getAccessToken();
            String responseString;
            OkHttpClient mClient = new OkHttpClient();
            int code;
            int i;
            Cursor cursor = db.readAllSite();
            String mSites;
            // With no stored site the request is skipped and the task returns straight away,
            // leaving the stored accounts as they were.
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    mSites = cursor.getString(cursor.getColumnIndex(Site.UUID));
                    code = 0;
                    // The request is repeated until the server answers 200, at most MAX_ATTEMPTS
                    // times. Only a 200 response replaces the stored accounts, so an error status
                    // never clears the local list.
                    int attempts = 0;
                    while (code != 200) {
                        ServerController.countAttempt(attempts++);
                        Request request = new Request.Builder()
                                .url(mContext.getResources().getString(R.string.com_api_domain) +
                                        "/api/v1/students/?site_id=" + mSites)
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .build();

                        Response response = mClient.newCall(request).execute();
                        responseString = response.body().string();
                        code = response.code();
                        if (code == 200) {
                            JsonParser parse = new JsonParser();

                            // The body is parsed into an array before deleteAllAccount runs, so
                            // the table is emptied only after the response has parsed as a JSON
                            // array.
                            JsonArray jsonAccountArray = parse.parse(responseString).getAsJsonArray();
                            db.deleteAllAccount();
                            for (i = 0; i < jsonAccountArray.size(); i++) {
                                JsonObject accountJson = jsonAccountArray.get(i).getAsJsonObject();
                                String uuid = accountJson.get("id").getAsString();
                                String name = accountJson.get("name").getAsString();
                                String email = accountJson.get("email").getAsString();
                                // Only skype_id, phone and firebase_token go through
                                // getNullAsEmptyString, while the other fields are read directly
                                // with getAsString.
                                String skype = getNullAsEmptyString(accountJson.get("skype_id"));
                                String phone = getNullAsEmptyString(accountJson.get("phone"));
                                String photo = accountJson.get("photo_url").getAsString();
                                String siteIDs = accountJson.get("site_id").getAsString();
                                String typeInstructor;
                                // Only the exact string "true" yields "true", and any other value
                                // of instructor becomes "false". The same holds for student below.
                                if (accountJson.get("instructor").getAsString().equals("true")) {
                                    typeInstructor = "true";
                                } else {
                                    typeInstructor = "false";
                                }
                                String s;
                                if (accountJson.get("student").getAsString().equals("true")) {
                                    s = "true";
                                } else {
                                    s = "false";
                                }

                                String firebaseToken = getNullAsEmptyString(accountJson.get("firebase_token"));

                                // Every account is stored with the literal "false" after siteIDs
                                // and empty strings in the other fixed blank positions. The
                                // returned row id is only logged.
                                long x = db.insertAccount(uuid, email, skype, name, phone, photo, "", "", siteIDs, "false", typeInstructor, s, "", firebaseToken);
                                Log.d("ecgfs", "Account saved? " + x);
                            }
                        }
                    }
                } catch (IOException e) {
                    // An IOException from the call or the body read ends the loop. The task still
                    // returns, and onPostExecute reloads whatever the table holds.
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // onDestroy sets mDialog to null when the activity goes away while the task runs.
            if (mDialog != null && mDialog.isShowing()) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
            // The spinner is stopped before fillListMenu re-reads the table written in
            // doInBackground.
            mListAdapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            ((ActivitySelectStudent) mContext).fillListMenu();
        }

        /**
         * Maps a missing key, a JSON null and the literal string "null" to "". For example
         * {"phone": null} and {"phone": "null"} both give "", while {"phone": "abc"} gives "abc".
         */
        private String getNullAsEmptyString(JsonElement jsonElem) {
            String s;
            if (jsonElem == null) {
                s = "";
            } else if (jsonElem.isJsonNull()) {
                s = "";
            } else if (jsonElem.getAsString().equals("null")) {
                s = "";
            } else {
                s = jsonElem.getAsString();
            }
            return s;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed and cleared here.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

}
