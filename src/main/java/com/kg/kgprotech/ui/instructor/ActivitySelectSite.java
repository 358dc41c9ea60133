/*
 * Lists the sites stored in the local database so the user can pick one, with a search box that
 * filters by name, and returns the chosen Site to the caller as an activity result. onCreate sets
 * up the toolbar, font, swipe-to-refresh and RecyclerView, then fills the list from the database.
 * A swipe runs UpdateSiteSwipe, which downloads the site list and replaces the site table with
 * full records fetched one site at a time. It then reloads the list on the UI thread. mArray holds
 * the full database list, while the adapter may be showing a filtered subset of it.
 */
package com.kg.kgprotech.ui.instructor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.SelectSiteListAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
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

public class ActivitySelectSite extends AppCompatActivity implements RecyclerViewClickListener,SearchView.OnQueryTextListener{

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Global variables /////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<Site> mArray;
    static final int PICK_STUDENT_REQUEST = 100;    // The request code
    private Toolbar toolbar;
    private RecyclerView mRecyclerviewList;
    private SelectSiteListAdapter mListAdapter;
    private boolean isMyStudentsSelected = true;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Progress dialog shared by the refresh task and onDestroy. The task creates it in
     * onPreExecute, and both places dismiss it and set it to null.
     */
    private ProgressDialog mDialog;
    /**
     * Message shown instead of the list when the site table holds no rows.
     */
    private TextView noSiteYetAtCurrentUser;


    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// OnCreate method //////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //OnCreate method belonging to the lifecycle of the activity (the first executed while launching the activity)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_site);


        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////// Toolbar Initialisation      //////////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////
        //Fetch a toolbar view by layoutID
        toolbar = (Toolbar) findViewById(R.id.actionBarAtSelectSite);
        //Assigns the custom toolbar to be the app bar.
        setSupportActionBar(toolbar);
        // Show up button in the action bar: Sets whether home should be displayed as an "up" affordance. Set this to true if selecting "home" returns up by a single level in your UI rather than back to the top level or front page.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.select_site);


        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////// Set a custom font here ////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );


        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////// Refresh Layout Initialisation   ///////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayoutAtSelectSite);
        // A pull gesture starts the spinner itself, so either updateList or the task's
        // onPostExecute has to call setRefreshing(false) to stop it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("ecgfs", "onRefresh called from SwipeRefreshLayout");
                updateList();
            }
        });


        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////// RecyclerView Initialisation      //////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////
        noSiteYetAtCurrentUser = (TextView) findViewById(R.id.noPlaceAtSelectSite);
        mRecyclerviewList = (RecyclerView) findViewById(R.id.recyclerSitesAtSelectSite);
        mRecyclerviewList.setHasFixedSize(true);
        mArray = new ArrayList<>();
        LinearLayoutManager orderslayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerviewList.setLayoutManager(orderslayoutManager);
        // The adapter gets this list at creation. Search results are passed to it separately
        // through setFilter.
        mListAdapter = new SelectSiteListAdapter(this, mArray);
        mRecyclerviewList.setAdapter(mListAdapter);

        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////// Fill ListMenu Listview     ///////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////
        fillListMenu();

    }
    //To be executed while destroying the activity (pressing the back button,...). Mainly used to free allocated resources that aren't needed anymore
    @Override
    protected void onDestroy() {
        // Dismisses the dialog whether or not it is showing and clears the field, so a task still
        // running finds null in onPostExecute and skips its own dismissal.
        super.onDestroy();
        if(mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Update Sites method //////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateList() {
        // Starts a server refresh only when ConnectionTest reports a connection. Otherwise a toast
        // appears and the stored sites stay as they are.
        ConnectionTest internetTest = new ConnectionTest(this);
        if (internetTest.isConnected()) {
            UpdateSiteSwipe updateSiteListAsync = new UpdateSiteSwipe(this);
            updateSiteListAsync.execute();
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            // The swipe started the spinner, and no task will stop it.
            refreshLayout.setRefreshing(false);
        }
    }
    //We fetch all Sites associated with this account
    class UpdateSiteSwipe extends AsyncTask<String, Void, String> {
        /**
         * The activity that started the task. It supplies the database, token and API domain, and
         * onPostExecute casts it back to ActivitySelectSite to reload the list.
         */
        private Context mContext;

        public UpdateSiteSwipe(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog left from an earlier run is dismissed first, so the field only ever refers
            // to the dialog of this run.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            mDialog = new ProgressDialog(ActivitySelectSite.this);
            mDialog.setMessage(ActivitySelectSite.this.getString(R.string.updating_sites));
            // Not cancelable, so back cannot close it while the site table is being replaced.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            //Instantiate some useful variables and objects
            DataBaseController db = new DataBaseController(mContext);
            // The token is read once and sent in the Authentication header of the list request and
            // of every per-site request.
            String accessToken = new Auth0Controller(mContext).getAccessToken();
            OkHttpClient client = new OkHttpClient();
            Request request;
            Response response;
            String jsonResponse;

            // Step 1 state covers the single site-list request. Step 2 state is reset for each
            // site id in that list.
            int responseCodeStep1 = 0;
            int responseCodeStep2 = 0;
            int attemptStep1 = 0;
            int attemptStep2 = 0;


            //Step 1: fetch basic site info
            while (responseCodeStep1 != 200) {
                // The try wraps both steps, so an IOException in either one reaches the catch
                // below, whose break ends the whole task. Sites inserted before that point stay in
                // the table.
                try {
                    ServerController.countAttempt(attemptStep1);
                    request = new Request.Builder()
                            .url(mContext.getResources().getString(R.string.com_api_domain).concat("/api/v1/sites"))
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer " + accessToken)
                            .build();
                    response = client.newCall(request).execute();
                    // The body is read before the status is checked because it can be consumed
                    // only once. It is parsed only on 200.
                    jsonResponse = response.body().string();

                    responseCodeStep1 = response.code();
                    attemptStep1++;

                    // On 429 the thread sleeps 800 ms, so the next pass of the loop retries the
                    // list after a short pause.
                    if (responseCodeStep1 == 429) {
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (responseCodeStep1 == 200) {
                        // The site table is cleared only after the list request succeeds, so a
                        // failed or rate-limited list request leaves the stored sites as they
                        // were.
                        db.deleteAllSite();
                        String _siteID;
                        JsonParser parser = new JsonParser();
                        // The list response is a JSON array of objects. Only their id is read
                        // here; the other details come from the per-site request.
                        JsonArray basicSiteInfJsonArray = parser.parse(jsonResponse).getAsJsonArray();
                        for (int i = 0; i < basicSiteInfJsonArray.size(); i++) {
                            //Step 2: fetch the rest of the information from each site
                            responseCodeStep2 = 0;
                            attemptStep2 = 0;
                            // Each id is fetched on its own, so with N sites a full refresh makes
                            // at least N + 1 requests.
                            _siteID = basicSiteInfJsonArray.get(i).getAsJsonObject().get("id").getAsString();
                            // Step 2 uses the same retry rule as step 1: repeat until 200, at most
                            // MAX_ATTEMPTS times, with an 800 ms pause after each 429.
                            while (responseCodeStep2 != 200) {
                                ServerController.countAttempt(attemptStep2);
                                request = new Request.Builder()
                                        .url(mContext.getResources().getString(R.string.com_api_domain).concat("/api/v1/sites/") + _siteID)
                                        .header("Content-Type", "application/json")
                                        .header("Authentication", "Bearer " + accessToken)
                                        .build();
                                // A blocking call, made once per attempt for this site; a 429
                                // answer leads to the sleep below and another pass.
                                response = client.newCall(request).execute();
                                jsonResponse = response.body().string();

                                responseCodeStep2 = response.code();
                                attemptStep2++;

                                if (responseCodeStep2 == 429) {
                                    try {
                                        Thread.sleep(800);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (responseCodeStep2 == 200) {
                                    JsonParser fullSiteParser = new JsonParser();
                                    // The per-site body is a single JSON object. Its own id, not
                                    // the id from the list, is what gets stored.
                                    JsonObject fullSiteJsonObject = fullSiteParser.parse(jsonResponse).getAsJsonObject();
                                    String _siteID2 = fullSiteJsonObject.get("id").getAsString();
                                    // Optional fields go through getNullAsEmptyString, so a
                                    // missing or null field such as "street_2":null is stored as
                                    // an empty string.
                                    String _accountID = getNullAsEmptyString(fullSiteJsonObject.get("account_id"));
                                    String _name = getNullAsEmptyString(fullSiteJsonObject.get("name"));
                                    String _countryCode = getNullAsEmptyString(fullSiteJsonObject.get("country_code"));
                                    String _townCity = getNullAsEmptyString(fullSiteJsonObject.get("town_city"));
                                    String _managerName = getNullAsEmptyString(fullSiteJsonObject.get("manager_name"));
                                    String _phone = getNullAsEmptyString(fullSiteJsonObject.get("phone"));
                                    String _street1 = getNullAsEmptyString(fullSiteJsonObject.get("street_1"));
                                    String _street2 = getNullAsEmptyString(fullSiteJsonObject.get("street_2"));
                                    String _county = getNullAsEmptyString(fullSiteJsonObject.get("county"));
                                    String _zip = getNullAsEmptyString(fullSiteJsonObject.get("zip"));
                                    String _region = getNullAsEmptyString(fullSiteJsonObject.get("region"));
                                    String _timeZone = getNullAsEmptyString(fullSiteJsonObject.get("time_zone"));
                                    // One row is written per site right after its response, so a
                                    // task that ends early keeps the sites already written.
                                    db.insertSite(_siteID2, _accountID, _name, _countryCode, _townCity, _managerName, _phone, _street1, _street2, _county, _zip, _region, _timeZone);
                                    Log.d("ecgfs", "Site saved: " + _name);
                                }
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Leaves the outer loop at once. Without it, an error in step 1 would leave
                    // responseCodeStep1 below 200 and the list request would be sent again.
                    break;
                }
            }

            // onPostExecute ignores this value.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // onDestroy sets mDialog to null when the activity goes away while the task runs.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
            // The list is then rebuilt by fillListMenu, which refills mArray from the new table
            // contents and notifies the adapter again.
            mListAdapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            ((ActivitySelectSite) mContext).fillListMenu();
        }

        /**
         * Returns an empty string for a missing key, a JSON null or the literal text "null", and
         * otherwise returns the element as text. For example, "zip":"null" gives "" while
         * "zip":"1000" gives "1000".
         */
        private String getNullAsEmptyString(JsonElement jsonElement) {
            String parameterToReturn = "";
            if (jsonElement == null) {
                parameterToReturn = "";
            } else {
                if (jsonElement.isJsonNull()) {
                    parameterToReturn = "";
                } else {
                    if (jsonElement.getAsString().equals("null")) {
                        parameterToReturn = "";
                    } else {
                        parameterToReturn = jsonElement.getAsString();
                    }
                }
            }
            return parameterToReturn;
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Wrap the context for the custom font /////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the font configured in onCreate to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Fill ListView from database //////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //Access sites database and fill AvailableSitesListMenu Listview with Sites in DB
    private void fillListMenu() {

        // Rebuilds mArray from every row of the site table in cursor order, then shows or hides
        // the no-place message and notifies the adapter.
        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readAllSite();
        mArray.clear();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Site newSite = new Site();
                    // Each column is looked up by name through getColumnIndex, so the column order
                    // of the table does not matter here.
                    newSite.setId(cursor.getString(cursor.getColumnIndex(Site.UUID)));
                    newSite.setAccountID(cursor.getString(cursor.getColumnIndex(Site.ACCOUNT_ID)));
                    newSite.setName(cursor.getString(cursor.getColumnIndex(Site.NAME)));
                    newSite.setCountryCode(cursor.getString(cursor.getColumnIndex(Site.COUNTRY_CODE)));
                    newSite.setCity(cursor.getString(cursor.getColumnIndex(Site.CITY)));
                    newSite.setManagerName(cursor.getString(cursor.getColumnIndex(Site.MANAGER_NAME)));
                    newSite.setPhoneNumber(cursor.getString(cursor.getColumnIndex(Site.PHONE)));
                    newSite.setStreet1(cursor.getString(cursor.getColumnIndex(Site.STREET1)));
                    newSite.setStreet2(cursor.getString(cursor.getColumnIndex(Site.STREET2)));
                    newSite.setCountry(cursor.getString(cursor.getColumnIndex(Site.COUNTRY)));
                    newSite.setZip(cursor.getString(cursor.getColumnIndex(Site.ZIP)));
                    newSite.setRegion(cursor.getString(cursor.getColumnIndex(Site.REGION)));
                    newSite.setTimeZone(cursor.getString(cursor.getColumnIndex(Site.TIMEZONE)));

                    mArray.add(newSite);
                } while (cursor.moveToNext());
            } else {
                noSiteYetAtCurrentUser.setVisibility(View.VISIBLE);
            }
        }

        // Checking mArray rather than the cursor also covers a null cursor, which leaves the list
        // empty and shows the message.
        if (mArray.size() == 0) {
            noSiteYetAtCurrentUser.setText(R.string.you_have_no_place_yet);
            noSiteYetAtCurrentUser.setVisibility(View.VISIBLE);
        } else {
            noSiteYetAtCurrentUser.setVisibility(View.GONE);
        }
        mListAdapter.notifyDataSetChanged();
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Listener On Click for each Site //////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //When an item from the site list is clicked, this method is called, as I use an implemented interface
    @Override
    public void recyclerViewListClicked(View v, int position) {
        // The position is looked up through the adapter rather than mArray. After a search, the
        // adapter has been given the filtered list through setFilter, so positions follow what is
        // on screen.
        Site mSite = mListAdapter.getItem(position);
        Intent returnIntent = new Intent();
        // The chosen Site travels as an intent extra, and the caller reads it under Site.EXTRA
        // once it receives RESULT_OK.
        returnIntent.putExtra(Site.EXTRA, mSite);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Search view initialisation ///////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the search menu and registers this activity for the SearchView's text events,
        // so typing drives onQueryTextChange.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    //Handle the up button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes the screen without setting a result.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Search view on query //////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling. Filtering has
        // already happened as the text changed.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Both the query and the names are lowercased, so matching ignores case. An empty query
        // matches every site, because any string contains the empty string.
        newText = newText.toLowerCase();
        ArrayList<Site> filtredList = new ArrayList<>();
        // Each search starts from the full mArray, so deleting characters widens the results
        // again. For example, "par" keeps "Paris Depot" and "Spark Yard" but drops "Lyon".
        for (Site _site : mArray) {
            String name = _site.getName().toLowerCase();
            if (name.contains(newText)) {
                filtredList.add(_site);
            }
        }
        // The adapter receives a new list each time, while mArray stays unchanged for the next
        // query.
        mListAdapter.setFilter(filtredList);
        return true;
    }
}
