/*
 * Shows the boxes stored in the local database as a selectable list and returns the tapped one to
 * the calling activity. onCreate builds the toolbar, the swipe-to-refresh view and the
 * RecyclerView, then fillListMenu loads the stored rows into the list the adapter shares, skipping
 * up to three UUIDs passed as intent extras. A swipe runs UpdateBoxesSwipe, which shows a modal
 * progress dialog and replaces the stored boxes with ones fetched from the server for the first
 * stored site. It then reloads the list through fillListMenu. A tap puts the chosen Box into the
 * result intent with RESULT_OK and finishes.
 */
package com.kg.kgprotech.ui.instructor;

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
import com.kg.kgprotech.adapter.instructor.SelectBoxListAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.util.ConnectionTest;
import com.kg.kgprotech.util.RecyclerViewClickListener;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements RecyclerViewClickListener, whose recyclerViewListClicked receives a position into
 * mArray.
 */
public class ActivitySelectBox extends AppCompatActivity implements RecyclerViewClickListener {

    private RecyclerView mRecyclerviewList;
    private SelectBoxListAdapter mListAdapter;
    /**
     * The same list instance is handed to the adapter, so fillListMenu edits it in place and
     * notifies the adapter instead of building a new list.
     */
    private ArrayList<Box> mArray;
    /**
     * Shared by the refresh task and onDestroy; it is null whenever no dialog is held.
     */
    private ProgressDialog mDialog;
    private Toolbar toolbar;
    private TextView noBoxYetAtCurrentUser;
    /**
     * Its spinner is stopped either by updateList when offline or by the task's onPostExecute.
     */
    private SwipeRefreshLayout refreshLayout;
    static final int PICK_STUDENT_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_box);
        toolbar = (Toolbar) findViewById(R.id.actionBarAtSelectBox);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.select_a_box);
        // Sets the font Calligraphy applies by default; the wrapper installed in attachBaseContext
        // uses this configuration.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayoutAtSelectBox);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("ecgfs", "onRefresh called from SwipeRefreshLayout");
                updateList();
            }
        });


        noBoxYetAtCurrentUser = (TextView) findViewById(R.id.noPlaceAtSelectBox);
        mRecyclerviewList = (RecyclerView) findViewById(R.id.recyclerSitesAtSelectBox);
        mRecyclerviewList.setHasFixedSize(true);
        mArray = new ArrayList<>();
        // Lays items out vertically, top to bottom.
        LinearLayoutManager horizontalManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerviewList.setLayoutManager(horizontalManager);
        mListAdapter = new SelectBoxListAdapter(this, mArray);
        mRecyclerviewList.setAdapter(mListAdapter);
        // The first load reads only the local database; the server is contacted only after a
        // swipe.
        fillListMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Starts a server refresh only when ConnectionTest reports a connection. Each swipe creates a
     * new task because an AsyncTask instance can be executed only once.
     */
    private void updateList() {
        ConnectionTest connection = new ConnectionTest(this);
        if (connection.isConnected()) {
            UpdateBoxesSwipe task = new UpdateBoxesSwipe(this);
            task.execute();
        } else {
            Toast.makeText(ActivitySelectBox.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            // The swipe started the spinner, and no task will stop it.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Rebuilds mArray from every stored box, leaving out those whose UUID matches the box1, box2
     * or box3 extra, and chooses the empty-state message. It runs at start and again after each
     * refresh.
     */
    private void fillListMenu() {
        String box1 = "";
        String box2 = "";
        String box3 = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Log.e("ecgfs", "BoxScenario passed as parameter");
            // A missing key makes getString return null, and uuid.equals(null) is false, so that
            // slot excludes nothing.
            box1 = getIntent().getExtras().getString("box1");
            box2 = getIntent().getExtras().getString("box2");
            box3 = getIntent().getExtras().getString("box3");
        }
        Box mBox;
        // Counts all stored rows, including excluded ones, so the messages below can tell an empty
        // database from a list whose boxes were all filtered out.
        int howManyConnectedBoxHave = 0;
        DataBaseController db = new DataBaseController(this);
        Cursor cursor = db.readAllBox();
        // Clearing first keeps a second call, after a refresh, from appending the same boxes
        // again.
        mArray.clear();
        if (cursor != null) {
            howManyConnectedBoxHave = cursor.getCount();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    mBox = new Box();
                    String uuid = cursor.getString(cursor.getColumnIndex(Box.UUID));
                    if (!uuid.equals(box1) && !uuid.equals(box2) && !uuid.equals(box3)) {
                        mBox.setUuid(uuid);
                        mBox.setBoxTemplateID(cursor.getString(cursor.getColumnIndex(Box.BOX_TEMPLATE_ID)));
                        mBox.setLabel(cursor.getString(cursor.getColumnIndex(Box.LABEL)));
                        mBox.setNumberOfTracks(cursor.getString(cursor.getColumnIndex(Box.NUMBER_OF_TRACKS)));
                        mBox.setSiteID(cursor.getString(cursor.getColumnIndex(Box.SITE_ID)));
                        mBox.setLastSeenAt(cursor.getString(cursor.getColumnIndex(Box.LAST_SEEN)));
                        mBox.setResponseCode(cursor.getString(cursor.getColumnIndex(Box.RESPONSE_CODE)));
                        mBox.setBoxScenarioId(cursor.getString(cursor.getColumnIndex(Box.BOX_SCENARIO_ID)));
                        mBox.setCpuType(cursor.getString(cursor.getColumnIndex(Box.CPU_TYPE)));
                        mBox.setCpuOS(cursor.getString(cursor.getColumnIndex(Box.CPU_OS)));
                        mBox.setFirmwareVersion(cursor.getString(cursor.getColumnIndex(Box.FIRMWARE_VERSION)));
                        mArray.add(mBox);
                    }
                } while (cursor.moveToNext());
            } else {
                noBoxYetAtCurrentUser.setVisibility(View.VISIBLE);
            }
        }
        // Example: three stored boxes with all three UUIDs passed as extras give a count of 3 but
        // an empty mArray, so the all-boxes-selected text shows. With no stored boxes the count is
        // 0 and the no-place text shows.
        if (howManyConnectedBoxHave == 0) {
            noBoxYetAtCurrentUser.setText(R.string.you_have_no_place_yet);
            noBoxYetAtCurrentUser.setVisibility(View.VISIBLE);
        } else if (mArray.size() == 0) {
            noBoxYetAtCurrentUser.setText(R.string.all_boxes_selected);
            noBoxYetAtCurrentUser.setVisibility(View.VISIBLE);
        } else {
            noBoxYetAtCurrentUser.setVisibility(View.GONE);
        }

        mListAdapter.notifyDataSetChanged();
    }


    /**
     * Inner, non-static task, so it can reach mDialog, refreshLayout, mListAdapter and
     * fillListMenu of the enclosing activity; its String parameters are not used. The context
     * passed in must be this activity, because onPostExecute casts it back.
     */
    class UpdateBoxesSwipe extends AsyncTask<String, Void, String> {
        private Context mContext;

        public UpdateBoxesSwipe(Context context) {
            this.mContext = context;
        }

        /**
         * A dialog left from an earlier run is dismissed before a new one is made, so at most one
         * is held. The dialog is not cancelable, so it stays up until onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            mDialog = new ProgressDialog(ActivitySelectBox.this);
            mDialog.setMessage(getString(R.string.updating_boxes));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread, which the blocking OkHttp execute calls need. The
            // access token is read once and used for every request.
            DataBaseController db = new DataBaseController(mContext);
            Cursor cursor;
            String url;
            Auth0Controller auth = new Auth0Controller(mContext);
            String mToken = auth.getAccessToken();
            OkHttpClient client = new OkHttpClient();
            try {
                url = "";
                Request request;
                Response response;
                String responseString;
                int responseCode = 0;

                int everySiteRequestCount = 0;
                int everyBoxRequestCount = 0;
                // Site rows are read through the Box.UUID column name.
                cursor = db.readAllSite();
                JsonArray jsonArray;
                String boxUUID;
                String siteUUID;
                // With no stored sites no request is made, and the stored boxes are left
                // untouched.
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        siteUUID = cursor.getString(cursor.getColumnIndex(Box.UUID));
                        // The request is repeated until the server answers 200, at most
                        // MAX_ATTEMPTS times. After a 429 reply, the thread waits 800 ms before the
                        // next try.
                        int siteAttempts = 0;
                        while (responseCode != 200) {
                            ServerController.countAttempt(siteAttempts++);
                            everySiteRequestCount++;
                            // Example: the domain resource followed by "/api/v1/boxes?site_id="
                            // and the first site's UUID.
                            url = mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/boxes?site_id=" + siteUUID;
                            request = new Request.Builder()
                                    .url(url)
                                    .header("Content-Type", "application/json")
                                    .header("Authentication", "Bearer " + mToken)
                                    .build();
                            response = client.newCall(request).execute();
                            responseString = response.body().string();
                            responseCode = response.code();
                            // Any code other than 200 repeats the request. Only 429 adds a pause;
                            // other codes retry at once.
                            if (responseCode == 429) {
                                try {
                                    Thread.sleep(800);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (responseCode == 200) {
                                // Stored boxes are deleted as soon as the site list arrives,
                                // before any detail request. If an IOException ends the task
                                // midway, the table holds only the boxes inserted up to then.
                                db.deleteAllBox();
                                JsonParser parse = new JsonParser();
                                // Expects a JSON array whose elements each carry an "id"; each id
                                // drives one detail request below. A body that is not an array
                                // makes getAsJsonArray throw IllegalStateException, which the
                                // IOException handler does not catch.
                                jsonArray = parse.parse(responseString).getAsJsonArray();
                                for (int a = 0; a < jsonArray.size(); a++) {
                                    // Reset to 0 so each box's retry loop runs at least once. Left
                                    // at 200 from the site request, the loop would be skipped and
                                    // no box fetched.
                                    responseCode = 0;
                                    int boxAttempts = 0;
                                    while (responseCode != 200) {
                                        ServerController.countAttempt(boxAttempts++);
                                        boxUUID = jsonArray.get(a).getAsJsonObject().get("id").getAsString();
                                        url = mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/boxes/" + boxUUID;
                                        request = new Request.Builder()
                                                .url(url)
                                                .header("Content-Type", "application/json")
                                                .header("Authentication", "Bearer " + mToken)
                                                .build();
                                        response = client.newCall(request).execute();
                                        responseString = response.body().string();
                                        responseCode = response.code();
                                        everyBoxRequestCount++;
                                        if (responseCode == 429) {
                                            try {
                                                Thread.sleep(800);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (responseCode == 200) {
                                            JsonObject jsonObject = parse.parse(responseString).getAsJsonObject();
                                            String mUUID = jsonObject.get("id").getAsString();
                                            // Optional fields pass through getNullAsEmptyString,
                                            // so absent or null values are stored as empty
                                            // strings; "id" and "tracks" are read directly.
                                            String mBoxTemplateID = getNullAsEmptyString(jsonObject.get("box_template_id"));
                                            String mLabel = getNullAsEmptyString(jsonObject.get("label"));
                                            String mNumberOfTracks = getNullAsEmptyString(jsonObject.get("number_of_tracks"));
                                            String mSiteID = getNullAsEmptyString(jsonObject.get("site_id"));
                                            String mLastSeenAt = getNullAsEmptyString(jsonObject.get("last_seen_at"));
                                            String mResponseCode = getNullAsEmptyString(jsonObject.get("response_code"));
                                            String mBoxScenarioID = getNullAsEmptyString(jsonObject.get("box_scenario_id"));
                                            String mCPUType = getNullAsEmptyString(jsonObject.get("cpu_type"));
                                            String mCPUOS = getNullAsEmptyString(jsonObject.get("cpu_os"));
                                            String mFirmwareVersion = getNullAsEmptyString(jsonObject.get("firmware_version"));
                                            // This local mArray shadows the activity's list field.
                                            // It holds the box's tracks, which insertBox receives
                                            // as JSON text such as "[]".
                                            JsonArray mArray = jsonObject.get("tracks").getAsJsonArray();
                                            long row = db.insertBox(mUUID, mBoxTemplateID, mLabel, mNumberOfTracks, mSiteID, mLastSeenAt, mResponseCode, mBoxScenarioID, mCPUType, mCPUOS, mFirmwareVersion, mArray.toString());
                                            Log.d("ecgfs", "Box saved: " + row);
                                        }
                                    }
                                }
                                // Leaves the site retry loop once every box in the list has been
                                // processed.
                                break;
                            }
                        }
                        // only the first site is requested; the cursor is then run to its end
                        while (cursor.moveToNext()) {
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException from any request or body read ends the whole fetch. onPostExecute
                // still runs and reloads whatever the database holds at that point.
                e.printStackTrace();
            }
            // onPostExecute does not use the returned value.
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
            mListAdapter.notifyDataSetChanged();
            // Stops the spinner the swipe started. fillListMenu then rebuilds mArray from the
            // refreshed database and notifies the adapter itself.
            refreshLayout.setRefreshing(false);
            ((ActivitySelectBox) mContext).fillListMenu();
        }

        /**
         * Maps a field to text for the database: a missing key, JSON null or the string "null"
         * become "", and other values become their string form. Example: {"label": null} gives "",
         * a missing "cpu_os" gives "", and "number_of_tracks": 4 gives "4".
         */
        private String getNullAsEmptyString(JsonElement json) {
            String mValue;
            if (json == null) {
                mValue = "";
            } else if (json.isJsonNull()) {
                mValue = "";
            } else if (json.getAsString().equals("null")) {
                mValue = "";
            } else {
                mValue = json.getAsString();
            }
            return mValue;
        }


    }

    @Override
    public void recyclerViewListClicked(View v, int position) {
        // position indexes mArray, the same list the adapter shows.
        Box mBox = mArray.get(position);
        Intent returnIntent = new Intent();
        // The caller finds the box under Box.EXTRA in the result delivered with RESULT_OK.
        returnIntent.putExtra(Box.EXTRA, mBox);
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the font configured in onCreate to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        boolean result;
        switch (item.getItemId()) {

            // The toolbar's up arrow finishes without calling setResult, so the caller receives
            // RESULT_CANCELED and no box.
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
}
