/*
 * Lists the connectors (cables) held in the local database so the user can pick one, and returns
 * the pick to the caller as an activity result. Up to three connector IDs passed in as extras are
 * left out of the list. onCreate sets up the toolbar, font, swipe-to-refresh and RecyclerView,
 * then fills the list from the database. A swipe runs UpdateConnectorsSwipe, which rebuilds the
 * connector table from the server for each stored site and then calls fillListMenu again on the UI
 * thread. mArray is the one list shared by the adapter, the refresh path and the click handler.
 */
package com.kg.kgprotech.ui.instructor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.SelectConnectorListAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.Connector;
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

public class ActivitySelectConnector extends AppCompatActivity implements RecyclerViewClickListener{

    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Global variables /////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<Connector> mArray;
    static final int PICK_STUDENT_REQUEST = 100;    // The request code
    private Toolbar toolbar;
    private RecyclerView mRecyclerviewList;
    /**
     * Progress dialog shared by the refresh task and onDestroy. The task creates it in
     * onPreExecute, and both places dismiss it and set it to null.
     */
    private ProgressDialog mDialog;
    private SelectConnectorListAdapter mListAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Message shown in place of the list. One text appears when the database holds no connectors,
     * another when every stored connector was left out as already selected.
     */
    private TextView noConnectorYetAtCurrentUser;


    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// OnCreate method //////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //OnCreate method belonging to the lifecycle of the activity (the first executed while launching the activity)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_connector);


        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////// Toolbar Initialisation      //////////////////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////
        //Fetch a toolbar view by layoutID
        toolbar = (Toolbar) findViewById(R.id.actionBarAtSelectConnector);
        //Assigns the custom toolbar to be the app bar.
        setSupportActionBar(toolbar);
        // Show up button in the action bar: Sets whether home should be displayed as an "up" affordance. Set this to true if selecting "home" returns up by a single level in your UI rather than back to the top level or front page.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.select_a_connector);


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
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayoutAtSelectConnector);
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
        noConnectorYetAtCurrentUser = (TextView) findViewById(R.id.noPlaceAtSelectConnector);
        mRecyclerviewList = (RecyclerView) findViewById(R.id.recyclerSitesAtSelectConnector);
        mRecyclerviewList.setHasFixedSize(true);
        mArray = new ArrayList<>();
        LinearLayoutManager orderslayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerviewList.setLayoutManager(orderslayoutManager);
        // The adapter gets this same list instance, and recyclerViewListClicked reads positions
        // back from it, so the order of mArray is the order the user sees.
        mListAdapter = new SelectConnectorListAdapter(this, mArray);
        mRecyclerviewList.setAdapter(mListAdapter);

        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////// Fill AvailableBoxesListMenu Listview     ///////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////
        fillListMenu();

    }

    /**
     * Starts a server refresh only when ConnectionTest reports a connection. Otherwise the user
     * sees a toast and the list keeps its current database contents.
     */
    private void updateList() {
        ConnectionTest internetTest = new ConnectionTest(this);
        if (internetTest.isConnected()) {
            UpdateConnectorsSwipe updateConnectorListAsync = new UpdateConnectorsSwipe(this);
            updateConnectorListAsync.execute();
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            // The swipe started the spinner, and no task will stop it.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Background refresh of the connector table. onPreExecute shows a blocking dialog,
     * doInBackground downloads the cables of each stored site into the database, and onPostExecute
     * closes the dialog and reloads the list. The String parameter and result carry nothing.
     */
    class UpdateConnectorsSwipe extends AsyncTask<String, Void, String> {
        private Context mContext;

        public UpdateConnectorsSwipe(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // A dialog left from an earlier run is dismissed first, so two dialogs never stack and
            // the field only ever refers to the current one.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            mDialog = new ProgressDialog(ActivitySelectConnector.this);
            mDialog.setMessage(ActivitySelectConnector.this.getString(R.string.updating_boxes));
            // Not cancelable, so the user cannot dismiss it with back while the connector table is
            // being rewritten.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            //Instantiate some useful variables and objects
            DataBaseController db = new DataBaseController(mContext);
            // The token is read once and reused in the Authentication header of every request in
            // this run.
            String accessToken = new Auth0Controller(mContext).getAccessToken();
            OkHttpClient client = new OkHttpClient();
            Request request;
            Response response;
            String jsonResponse;

            // Per-site retry state. It is reset at the start of each site so that one site's
            // attempts are not counted against the next.
            int responseCodeStep1 = 0;
            int attemptStep1 = 0;

            //Fetch the UUID's from all the available sites on 'site' database
            Cursor availableSitesCursor = db.readAllSite();
            // Sites come from the local site table, which ActivitySelectSite's refresh writes.
            // With no stored sites, nothing is requested and the existing connectors are left
            // untouched.
            if (availableSitesCursor != null && availableSitesCursor.getCount() > 0) {
                availableSitesCursor.moveToFirst();
                // All connectors are deleted before the first request, so connectors of a site
                // whose request fails stay missing until a later successful refresh.
                db.deleteAllConnector();
                do {
                    responseCodeStep1 = 0;
                    attemptStep1 = 0;
                    try {
                        // The site UUID goes both into the query string and into each inserted
                        // connector row, which ties every connector to its site.
                        String _siteID = availableSitesCursor.getString(availableSitesCursor.getColumnIndex(Site.UUID));
                        //Step 1: Fetch and store all cables of this site
                        while (responseCodeStep1 != 200) {
                            ServerController.countAttempt(attemptStep1);
                            request = new Request.Builder()
                                    .url(mContext.getResources().getString(R.string.com_api_domain).concat("/api/v1/cables/?site_id=").concat(_siteID))
                                    .header("Content-Type", "application/json")
                                    .header("Authentication", "Bearer " + accessToken)
                                    .build();
                            // execute() blocks until the response arrives, which is why this runs
                            // in doInBackground and not on the UI thread.
                            response = client.newCall(request).execute();
                            // The body is read into a string before the status is checked because
                            // it can be consumed only once. It is parsed only when the status is
                            // 200.
                            jsonResponse = response.body().string();

                            responseCodeStep1 = response.code();
                            attemptStep1++;

                            // On 429 the thread waits 800 ms before the next pass, so a
                            // rate-limited site is retried after a short pause.
                            if (responseCodeStep1 == 429) {
                                try {
                                    Thread.sleep(800);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (responseCodeStep1 == 200) {
                                JsonParser parser = new JsonParser();
                                // On 200 the body must be a JSON array of cable objects. Each
                                // object needs an id; the other fields may be absent or null.
                                JsonArray connectorJsonArray = parser.parse(jsonResponse).getAsJsonArray();
                                for (int i = 0; i < connectorJsonArray.size(); i++) {

                                    JsonObject connectorJsonObject = connectorJsonArray.get(i).getAsJsonObject();
                                    String _connectorID = connectorJsonObject.get("id").getAsString();
                                    // For example, {"id":"c1","label":null} is stored with an
                                    // empty label and with empty account, template and description
                                    // values.
                                    String _connectoraccountID = getNullAsEmptyString(connectorJsonObject.get("account_id"));
                                    String _connectorlabel = getNullAsEmptyString(connectorJsonObject.get("label"));
                                    String _connectortemplateName = getNullAsEmptyString(connectorJsonObject.get("template_name"));
                                    String _connectordescription = getNullAsEmptyString(connectorJsonObject.get("description"));
                                    db.insertConnector(_connectorID, _connectoraccountID, _siteID, _connectorlabel, _connectortemplateName, _connectordescription);
                                    Log.d("ecgfs", "Cable saved: " + _connectorlabel);
                                }
                            }
                        }

                    } catch (IOException e) {
                        // An IOException for one site abandons only that site, and the do-while
                        // moves on to the next stored site.
                        e.printStackTrace();
                    }
                } while (availableSitesCursor.moveToNext());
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
            // The list is then rebuilt from the database by fillListMenu, which notifies the
            // adapter again after refilling mArray.
            mListAdapter.notifyDataSetChanged();
            // Stops the spinner a swipe started. The call has no effect when no spinner is
            // showing.
            refreshLayout.setRefreshing(false);
            ((ActivitySelectConnector)mContext).fillListMenu();
        }

        /**
         * Maps a missing key, a JSON null or the literal text "null" to an empty string, and
         * returns any other primitive as text. For example, "label":"null" becomes "" while
         * "label":"A1" stays "A1".
         */
        private String getNullAsEmptyString(JsonElement jsonElement) {
            if (jsonElement == null) {
                return "";
            } else {
                if (jsonElement.isJsonNull()) {
                    return "";
                } else {
                    if (jsonElement.getAsString().equals("null")) {
                        return "";
                    } else {
                        return jsonElement.getAsString();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds mArray from the connector table, skipping any UUID equal to the connector1,
     * connector2 or connector3 extra. It then chooses which empty-state message, if any, to show.
     */
    private void fillListMenu(){
        //RECOVER THE VALUES FROM MY PREVIOUS ACTIVITIES
        String selectedConnector1 = "";
        String selectedConnector2 = "";
        String selectedConnector3 = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Log.e("ecgfs", "BoxScenario passed as parameter");
            selectedConnector1 = getIntent().getExtras().getString("connector1");
            selectedConnector2 = getIntent().getExtras().getString("connector2");
            selectedConnector3 = getIntent().getExtras().getString("connector3");
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////// Fill AvailableBoxesListMenu Listview     ///////////////////////////
        /////////////////////////////////////////////////////////////////////////////////////////
        //Fetch all the available connectors from the DB, skipping the already selected ones
        int availableConnectorsAtDB = 0;
        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readAllConnector();
        mArray.clear();
        if(cursor != null){
            // Counts every stored connector before anything is left out, so the code below can
            // tell an empty table from one whose connectors were all left out.
            availableConnectorsAtDB = cursor.getCount();
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                do{
                    Connector newConnector = new Connector();
                    String _localID=cursor.getString(cursor.getColumnIndex(Connector.UUID));
                    // Example: with four stored connectors and connector1 and connector2 set to
                    // two of their UUIDs, the list shows the other two.
                    if( !(_localID.equals(selectedConnector1) || _localID.equals(selectedConnector2) || _localID.equals(selectedConnector3)) ){
                        newConnector.setUuid(_localID);
                        newConnector.setAccountID(cursor.getString(cursor.getColumnIndex(Connector.ACCOUNT_ID)));
                        newConnector.setSiteID(cursor.getString(cursor.getColumnIndex(Connector.SITE_ID)));
                        newConnector.setLabel(cursor.getString(cursor.getColumnIndex(Connector.LABEL)));
                        newConnector.setTemplateName(cursor.getString(cursor.getColumnIndex(Connector.TEMPLATE_NAME)));
                        newConnector.setDescription(cursor.getString(cursor.getColumnIndex(Connector.DESCRIPTION)));
                        mArray.add(newConnector);
                    }
                }while (cursor.moveToNext());
            }
            else {
                noConnectorYetAtCurrentUser.setVisibility(View.VISIBLE);
            }
        }
        // Example: with three stored connectors and all three passed as extras,
        // availableConnectorsAtDB is 3 and mArray is empty, so the all-selected message appears
        // instead of the no-place one.
        if(availableConnectorsAtDB == 0){
            noConnectorYetAtCurrentUser.setText(R.string.you_have_no_place_yet);
            noConnectorYetAtCurrentUser.setVisibility(View.VISIBLE);
        }
        else{
            if(mArray.size() ==0){
                noConnectorYetAtCurrentUser.setText(R.string.all_connectors_selected);
                noConnectorYetAtCurrentUser.setVisibility(View.VISIBLE);
            } else{
                noConnectorYetAtCurrentUser.setVisibility(View.GONE);
            }
        }
        mListAdapter.notifyDataSetChanged();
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

    @Override
    public void recyclerViewListClicked(View v, int position) {
        // The position indexes mArray directly, the same list the adapter was given.
        Connector mConnector = mArray.get(position);
        Intent returnIntent = new Intent();
        // The chosen Connector travels as an intent extra, and the caller reads it under
        // Connector.EXTRA once it receives RESULT_OK.
        returnIntent.putExtra(Connector.EXTRA, mConnector);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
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


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing on a destroyed activity would leak its window. The dismissal here
        // runs only if the task has not closed the dialog already.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }
}
