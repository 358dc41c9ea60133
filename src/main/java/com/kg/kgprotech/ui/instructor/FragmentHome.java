/*
 * Shows the instructor home screen. Its buttons open session setup (only while a connection is
 * available) or the calendar, and its bottom bar opens the calendar or a Skype call. When the view
 * is created, a session id saved in the "sessionInProgress" preferences starts a background task.
 * That task reads the session from the local database, fetches its box scenarios from the API,
 * joins each unfinished scenario to its locally stored box and connector, and fills up to three
 * numbered slots. It then opens ActivityBoxHome with every slot as an extra, but only when the
 * request ended with status 200.
 */
package com.kg.kgprotech.ui.instructor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.adapter.instructor.CalendarItemListAdapter;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.BasicTrack;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.Connector;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.pojo.Track;
import com.kg.kgprotech.util.ConnectionTest;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Bottom bar listeners are bound in onResume rather than here because they look views up through
 * getView(), which is only set once onCreateView has returned.
 */
public class FragmentHome extends Fragment {

    Intent it;
    private View myView;
    private RecyclerView listView;
    private CalendarItemListAdapter listAdapter;
    private ArrayList<TestSession> arrayItensListMenuHome;
    private GridLayout gridMenuHome;
    private BottomNavigationView bottomNavigationView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        myView = inflater.inflate(R.layout.activity_home_content, container, false);

        // Sets the default font configuration each time the view is created; views inflated
        // afterwards pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AkkuratLight.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        //reload an in progress test session if exists one
        SharedPreferences prefsReloadInProgressSession = getActivity().getSharedPreferences("sessionInProgress", Context.MODE_PRIVATE);
        // An empty string is the default, so a missing key and a stored empty id both mean there
        // is no session to resume; the reload runs on a background thread and does not delay the
        // button setup below.
        String sessionInProgressID = prefsReloadInProgressSession.getString("id", "");
        if(!sessionInProgressID.equals("")){
            reloadInProgressTestSession(sessionInProgressID);
        }

        RelativeLayout btnNewSessionAtHomeActivity = (RelativeLayout) myView.findViewById(R.id.btnNewSessionAtHomeActivity);
        btnNewSessionAtHomeActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked again on every click, so a connection lost after the
                // screen opened is still caught.
                ConnectionTest connection = new ConnectionTest(getContext());
                if(connection.isConnected()){
                    Intent it = new Intent(getContext(), ActivitySetupSession.class);
                    startActivity(it);
                }
                else {
                    Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The calendar opens with no connectivity check, unlike the new-session button above.
        RelativeLayout btnStartASessionAtHomeActivity = (RelativeLayout) myView.findViewById(R.id.btnStartASessionAtHomeActivity);
        btnStartASessionAtHomeActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getContext(), ActivityCalendar.class);
                startActivity(it);
            }
        });

        return myView;
    }

    private void reloadInProgressTestSession(String sessionInProgressID) {
        // The task gets the hosting activity as its Context and later uses it to start
        // ActivityBoxHome; being a static nested class, it holds no reference to the fragment
        // itself.
        ReloadInProgressTestSessionTask task = new ReloadInProgressTestSessionTask(getActivity());
        task.execute(sessionInProgressID);
    }

    /**
     * Takes exactly one parameter, the session id, and returns the last HTTP status seen as a
     * string ("0" if no response arrived), which onPostExecute compares with "200".
     */
    private static class ReloadInProgressTestSessionTask extends AsyncTask<String, String, String> {

        /**
         * These fields are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs after the background work has finished.
         */
        private Context mContext;
        TestSession mPickedTestSession;
        /**
         * The suffixes 1 to 3 correspond to slot positions 0 to 2 used by doInBackground, getBox
         * and getConnector.
         */
        Connector mPickedConnectorBox1;
        Connector mPickedConnectorBox2;
        Connector mPickedConnectorBox3;
        Box mPickedBox1;
        Box mPickedBox2;
        Box mPickedBox3;
        BoxScenario mNewScenarioBox1;
        BoxScenario mNewScenarioBox2;
        BoxScenario mNewScenarioBox3;

        ReloadInProgressTestSessionTask(Context c){
            mContext = c;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            //GET TEST SESSION FROM DATABASE
            DataBaseController db = new DataBaseController(mContext);
            Cursor cursor = db.readTestSession(params[0]);
            // Every slot starts as a fresh empty object, so a slot that no scenario fills is still
            // passed on as an empty object, not null.
            mPickedTestSession = new TestSession();
            mPickedConnectorBox1 = new Connector();
            mPickedConnectorBox2 = new Connector();
            mPickedConnectorBox3 = new Connector();
            mPickedBox1 = new Box();
            mPickedBox2 = new Box();
            mPickedBox3 = new Box();
            mNewScenarioBox1 = new BoxScenario();
            mNewScenarioBox2 = new BoxScenario();
            mNewScenarioBox3 = new BoxScenario();

            // Only the first row is read; if there is no row, the session keeps its freshly
            // constructed values, and its uuid is what goes into the request URL below.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                String uuid = cursor.getString(cursor.getColumnIndex(TestSession.UUID));
                String label = cursor.getString(cursor.getColumnIndex(TestSession.LABEL));
                String siteID = cursor.getString(cursor.getColumnIndex(TestSession.SITE_ID));
                String instructorID = cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_ID));
                String studentID = cursor.getString(cursor.getColumnIndex(TestSession.STUDENT_ID));
                String vehicleType = cursor.getString(cursor.getColumnIndex(TestSession.VEHICLE_TYPE));
                String vin = cursor.getString(cursor.getColumnIndex(TestSession.VIN));
                String estimatedDuration= cursor.getString(cursor.getColumnIndex(TestSession.ESTIMATED_DURATION));
                String startsAt= cursor.getString(cursor.getColumnIndex(TestSession.STARTS_AT));
                String startedAt= cursor.getString(cursor.getColumnIndex(TestSession.STARTED_AT));
                String endedAt= cursor.getString(cursor.getColumnIndex(TestSession.ENDED_AT));
                String score= cursor.getString(cursor.getColumnIndex(TestSession.SCORE));
                String siteName= cursor.getString(cursor.getColumnIndex(TestSession.SITE_NAME));
                String instructorName= cursor.getString(cursor.getColumnIndex(TestSession.INSTRUCTOR_NAME));
                String studentName= cursor.getString(cursor.getColumnIndex(TestSession.STUDENT_NAME));
                String numberOfScenarios= cursor.getString(cursor.getColumnIndex(TestSession.NUMBER_SCENARIOS));

                mPickedTestSession.setUuid(uuid);
                mPickedTestSession.setLabel(label);
                mPickedTestSession.setSiteId(siteID);
                mPickedTestSession.setInstructorId(instructorID);
                mPickedTestSession.setStudentId(studentID);
                mPickedTestSession.setVehicleType(vehicleType);
                mPickedTestSession.setVin(vin);
                mPickedTestSession.setEstimatedDuration(estimatedDuration);
                mPickedTestSession.setStartsAt(startsAt);
                mPickedTestSession.setStartedAt(startedAt);
                mPickedTestSession.setEndedAt(endedAt);
                mPickedTestSession.setScore(score);
                mPickedTestSession.setSiteName(siteName);
                mPickedTestSession.setInstructorName(instructorName);
                mPickedTestSession.setStudentName(studentName);
                mPickedTestSession.setNumberOfScenarios(numberOfScenarios);
            }

            //GET BOX SCENARIOS FROM API
            OkHttpClient client = new OkHttpClient();
            // Stays 0 if the first call throws, so the task returns "0" and onPostExecute opens
            // nothing.
            int codeStep1 = 0;
            try{
                Auth0Controller auth0Controller = new Auth0Controller(mContext);
                String accessToken = auth0Controller.getAccessToken();
                // Only a 200 ends this loop; any other status sends the same request again, at
                // most MAX_ATTEMPTS times, and an exception from the call or the parsing leaves it
                // through the outer catch. The access token is read once above and reused for
                // every attempt.
                int attempts = 0;
                while (codeStep1 != 200){
                    ServerController.countAttempt(attempts++);
                    Request request = new Request.Builder()
                            .url(mContext.getString(R.string.com_api_domain) + "/api/v1/test-sessions/" + mPickedTestSession.getUuid() + "/box-scenarios")
                            .header("Content-Type", "application/json")
                            .header("Authentication", "Bearer "+ accessToken)
                            .build();
                    Response response = client.newCall(request).execute();
                    // The body is read before the status code, and it is read once per attempt,
                    // because a response body can only be consumed once.
                    String responseString = response.body().string();
                    codeStep1 = response.code();

                    // Both lists are rebuilt on every attempt, so a retry never sees ids left over
                    // from an earlier pass.
                    ArrayList<String> boxesID = new ArrayList<String>();
                    ArrayList<String> connectorsID = new ArrayList<String>();

                    // A 429 pauses 800 ms before the loop sends the request again; any other
                    // non-200 status is retried immediately.
                    if(codeStep1==429){
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The body is parsed only on a 200, and the loop ends after this pass. If the
                    // parsing throws, codeStep1 is already 200, so the task still returns "200"
                    // and the next screen opens with whichever slots were filled before the
                    // exception.
                    if(codeStep1 == 200){

                        //GET BOX SCENARIO ARRAY JSON
                        JsonParser parse = new JsonParser();
                        JsonArray jsonScenarioArray = parse.parse(responseString).getAsJsonArray();

                        //GET BOX ID LIST
                        int quantity = jsonScenarioArray.size();
                        // Removes duplicate box ids and keeps the first cable seen for each box;
                        // for example, scenarios A/c1, B/c2, A/c3 give boxes [A, B] and cables
                        // [c1, c2].
                        for(int i = 0; i < quantity; i++){
                            JsonObject scenarioJson = jsonScenarioArray.get(i).getAsJsonObject();
                            String boxID = scenarioJson.get("box_id").getAsString();
                            String connectorID = scenarioJson.get("cable_id").getAsString();

                            boolean exists = false;
                            for(int j = 0; j < boxesID.size(); j++){
                                String id = boxesID.get(j);
                                if(id.equals(boxID)){
                                    exists = true;
                                }
                            }

                            if(!exists){
                                boxesID.add(boxID);
                                connectorsID.add(connectorID);
                            }
                        }

                        //GET BOX SCENARIO ID LIST
                        ArrayList<String> actualBoxScenarioArrayID = new ArrayList<String>();
                        // Maps each box to the box-scenario id stored on its local row. Boxes with
                        // no local row are skipped, so this list can be shorter than boxesID, and
                        // later boxes then move down one slot.
                        for(int i = 0; i < boxesID.size(); i++) {
                            cursor = db.readBox(boxesID.get(i));
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();

                                String boxScenarioId = cursor.getString(cursor.getColumnIndex(Box.BOX_SCENARIO_ID));
                                actualBoxScenarioArrayID.add(boxScenarioId);
                            }
                        }

                        //GET BOX SCENARIO ARRAY FOR EACH BOX SCENARIO ID AND THEN GET TRACK SCENARIO ARRAY JSON FOR EACH BOX SCENARIO ARRAY
                        ArrayList<BoxScenario> inProgressBoxScenarios = new ArrayList<BoxScenario>();
                        // The position i in the stored-id list decides the slot. For each stored
                        // id, every scenario in the response is scanned and compared by its "id"
                        // field.
                        for(int i = 0; i < actualBoxScenarioArrayID.size(); i++){

                            for(int j = 0; j < jsonScenarioArray.size(); j++){
                                JsonObject obj = jsonScenarioArray.get(j).getAsJsonObject();
                                String sID = obj.get("id").getAsString();
                                Log.d("", actualBoxScenarioArrayID.get(i));
                                Log.d("", sID);

                                if(actualBoxScenarioArrayID.get(i).equals(sID)){

                                    String objId = obj.get("id").getAsString();
                                    String objTestSessionID = obj.get("test_session_id").getAsString();
                                    String objBoxId = obj.get("box_id").getAsString();
                                    String objBoxTemplateId = obj.get("box_template_id").getAsString();
                                    String objCableId = obj.get("cable_id").getAsString();
                                    String objBoxLabel = obj.get("box_label").getAsString();
                                    String objCableLabel = obj.get("cable_label").getAsString();
                                    String objNumberOfFaultTracks = obj.get("number_of_fault_tracks").getAsString();
                                    String endedAt = getNullAsEmptyString(obj.get("ended_at"));

                                    // Only unfinished scenarios are kept: ended_at must be
                                    // missing, JSON null, the string "null" or empty; a scenario
                                    // that has ended leaves its slot holding the empty object.
                                    if(endedAt.equals("")){
                                        BoxScenario b = new BoxScenario();
                                        b.setBoxScenarioID(objId);
                                        b.setTestSessionID(objTestSessionID);
                                        b.setBoxID(objBoxId);
                                        b.setBoxTemplateID(objBoxTemplateId);
                                        b.setCableID(objCableId);
                                        b.setBoxLabel(objBoxLabel);
                                        b.setCableLabel(objCableLabel);
                                        b.setNumberOfFaultTracks(objNumberOfFaultTracks);

                                        JsonArray tracksScenario = obj.get("tracks").getAsJsonArray();
                                        ArrayList<BasicTrack> arrayTrack = new ArrayList<>();

                                        // Tracks whose action is 0 are dropped; for example,
                                        // {index 1, action 0} is skipped, while {index 2, action
                                        // 3, value "1.5"} becomes a BasicTrack with index 2,
                                        // action 3 and value 1.5. A non-numeric action throws,
                                        // which ends the task through the outer catch.
                                        for(int t = 0; t < tracksScenario.size(); t++){
                                            JsonObject jsonObject = tracksScenario.get(t).getAsJsonObject();
                                            if (Integer.parseInt(jsonObject.get("action").getAsString()) != 0) {
                                                BasicTrack basicTrack = new BasicTrack();
                                                basicTrack.setIndex(Integer.parseInt(jsonObject.get("index").getAsString()));
                                                basicTrack.setAction(Integer.parseInt(jsonObject.get("action").getAsString()));
                                                basicTrack.setValue(Float.valueOf(jsonObject.get("value").getAsString()));
                                                arrayTrack.add(basicTrack);
                                            }
                                        }

                                        b.setTracks(arrayTrack);

                                        inProgressBoxScenarios.add(b);

                                        // The box and connector are looked up with the same i, so
                                        // the scenario, box and connector share one slot; for i of
                                        // 3 or more the objects are built but no slot field is
                                        // assigned.
                                        getBox(objBoxId, i);
                                        getConnector(objCableId, i);

                                        if(i == 0){
                                            mNewScenarioBox1 = b;
                                        }
                                        if(i == 1){
                                            mNewScenarioBox2 = b;
                                        }
                                        if(i == 2){
                                            mNewScenarioBox3 = b;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return codeStep1 + "";
        }

        /**
         * Rebuilds a Box from its local row, including parsing the row's TRACKS column as a JSON
         * array of track objects. The result is stored in the slot given by i; when the box has no
         * row, that slot is left unchanged.
         */
        private void getBox(String id, int i){
            DataBaseController db = new DataBaseController(mContext);
            Cursor cursor = db.readBox(id);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                String uuid = cursor.getString(cursor.getColumnIndex(Box.UUID));
                String boxTemplateID = cursor.getString(cursor.getColumnIndex(Box.BOX_TEMPLATE_ID));
                String label = cursor.getString(cursor.getColumnIndex(Box.LABEL));
                String numberOfTracks = cursor.getString(cursor.getColumnIndex(Box.NUMBER_OF_TRACKS));
                String siteID = cursor.getString(cursor.getColumnIndex(Box.SITE_ID));
                String lastSeenAt = cursor.getString(cursor.getColumnIndex(Box.LAST_SEEN));
                String boxScenarioId = cursor.getString(cursor.getColumnIndex(Box.BOX_SCENARIO_ID));
                String cpuType = cursor.getString(cursor.getColumnIndex(Box.CPU_TYPE));
                String cpuOS = cursor.getString(cursor.getColumnIndex(Box.CPU_OS));
                String firmwareVersion = cursor.getString(cursor.getColumnIndex(Box.FIRMWARE_VERSION));
                String tracksString = cursor.getString(cursor.getColumnIndex(Box.TRACKS));

                JsonParser parser = new JsonParser();
                // The TRACKS column must hold a JSON array; anything else throws here and
                // propagates to the catch in doInBackground.
                JsonArray jsonArray = parser.parse(tracksString).getAsJsonArray();

                ArrayList<Track> arrayTrack = new ArrayList<>();

                for(int j = 0; j < jsonArray.size(); j++){
                    JsonObject jsonObject = jsonArray.get(j).getAsJsonObject();

                    Track track = new Track();
                    // Every optional track field goes through getNullAsEmptyString, so a missing
                    // field or a null value becomes "" rather than null.
                    track.setIndex(getNullAsEmptyString(jsonObject.get("index")));
                    track.setDefaultAction(getNullAsEmptyString(jsonObject.get("default_action")));
                    track.setDefaultValue(getNullAsEmptyString(jsonObject.get("default_value")));
                    track.setVoltage(getNullAsEmptyString(jsonObject.get("voltage")));
                    track.setCurrentRating(getNullAsEmptyString(jsonObject.get("current_rating")));
                    track.setPwmValueDefault(getNullAsEmptyString(jsonObject.get("pwm_value_default")));
                    track.setPwmValueMin(getNullAsEmptyString(jsonObject.get("pwm_value_min")));
                    track.setPwmValueMax(getNullAsEmptyString(jsonObject.get("pwm_value_max")));
                    track.setPotentiometerValueDefault(getNullAsEmptyString(jsonObject.get("potentiometer_value_default")));
                    track.setPotentiometerValueMin(getNullAsEmptyString(jsonObject.get("potentiometer_value_min")));
                    track.setPotentiometerValueMax(getNullAsEmptyString(jsonObject.get("potentiometer_value_max")));
                    track.setPotentialDividerValueDefault(getNullAsEmptyString(jsonObject.get("potential_divider_value_default")));
                    track.setPotentialDividerValueMin(getNullAsEmptyString(jsonObject.get("potential_divider_value_min")));
                    track.setPotentialDividerValueMax(getNullAsEmptyString(jsonObject.get("potential_divider_value_max")));

                    // A track without a "supported_actions" object makes get return null and this
                    // call throw, which ends doInBackground through its catch.
                    JsonObject supportedActions = jsonObject.get("supported_actions").getAsJsonObject();

                    track.setPullUp(getNullAsEmptyString(supportedActions.get("pull_up")));
                    track.setPullDown(getNullAsEmptyString(supportedActions.get("pull_down")));
                    track.setOpenCircuit(getNullAsEmptyString(supportedActions.get("open_circuit")));
                    track.setPwm(getNullAsEmptyString(supportedActions.get("pwm")));
                    track.setPotentiometer(getNullAsEmptyString(supportedActions.get("potentiometer")));

                    arrayTrack.add(track);
                }

                Box b = new Box();
                b.setUuid(uuid);
                b.setBoxTemplateID(boxTemplateID);
                b.setLabel(label);
                b.setNumberOfTracks(numberOfTracks);
                b.setSiteID(siteID);
                b.setLastSeenAt(lastSeenAt);
                b.setBoxScenarioId(boxScenarioId);
                b.setCpuType(cpuType);
                b.setCpuOS(cpuOS);
                b.setFirmwareVersion(firmwareVersion);
                b.setTracks(arrayTrack);

                // Same slot rule as in doInBackground: 0, 1 and 2 map to boxes 1, 2 and 3, and any
                // other i is ignored.
                if(i == 0){
                    mPickedBox1 = b;
                }
                if(i == 1){
                    mPickedBox2 = b;
                }
                if(i == 2){
                    mPickedBox3 = b;
                }
            }
        }

        /**
         * Rebuilds a Connector from its local row and stores it in the slot given by i; an unknown
         * id leaves that slot as it was.
         */
        private void getConnector(String id, int i){
            DataBaseController db = new DataBaseController(mContext);
            Cursor cursor = db.readConnector(id);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                String connectorId = cursor.getString(cursor.getColumnIndex(Connector.UUID));
                String connectorAccountId = cursor.getString(cursor.getColumnIndex(Connector.ACCOUNT_ID));
                String connectorSiteId = cursor.getString(cursor.getColumnIndex(Connector.SITE_ID));
                String connectorLabel = cursor.getString(cursor.getColumnIndex(Connector.LABEL));
                String connectorTemplateName = cursor.getString(cursor.getColumnIndex(Connector.TEMPLATE_NAME));
                String connectorDescription = cursor.getString(cursor.getColumnIndex(Connector.DESCRIPTION));

                Connector c = new Connector();
                c.setUuid(connectorId);
                c.setAccountID(connectorAccountId);
                c.setSiteID(connectorSiteId);
                c.setLabel(connectorLabel);
                c.setTemplateName(connectorTemplateName);
                c.setDescription(connectorDescription);

                if(i == 0){
                    mPickedConnectorBox1 = c;
                }
                if(i == 1){
                    mPickedConnectorBox2 = c;
                }
                if(i == 2){
                    mPickedConnectorBox3 = c;
                }
            }
        }

        /**
         * Runs on the main thread once the background work is done. Anything other than "200",
         * including "0" after an early exception, leaves the user on this screen with no message.
         */
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(s.equals("200")) {
                // Each extra key matches its field name, and previousStatus is passed as the
                // string "false" rather than a boolean; every slot object must be Parcelable or
                // Serializable for putExtra to accept it.
                Intent it = new Intent(mContext, ActivityBoxHome.class);
                it.putExtra("previousStatus", "false");
                it.putExtra("mPickedTestSession", mPickedTestSession);
                it.putExtra("mPickedConnectorBox1", mPickedConnectorBox1);
                it.putExtra("mPickedConnectorBox2", mPickedConnectorBox2);
                it.putExtra("mPickedConnectorBox3", mPickedConnectorBox3);
                it.putExtra("mPickedBox1", mPickedBox1);
                it.putExtra("mPickedBox2", mPickedBox2);
                it.putExtra("mPickedBox3", mPickedBox3);
                it.putExtra("mNewScenarioBox1", mNewScenarioBox1);
                it.putExtra("mNewScenarioBox2", mNewScenarioBox2);
                it.putExtra("mNewScenarioBox3", mNewScenarioBox3);
                mContext.startActivity(it);
            }
        }

        /**
         * Converts a JSON element to a string, treating a missing element, a JSON null and the
         * literal string "null" all as "". Any other element is returned through getAsString
         * unchanged.
         */
        public String getNullAsEmptyString(JsonElement json)
        {
            Log.e("ecgfs", "null?");

            if (json == null)
                return "";

            if (json.isJsonNull())
                return "";

            if (json.getAsString().equals("null"))
                return "";

            return json.getAsString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are bound here because getView() is available once the view exists; each
        // resume replaces them with fresh ones.
        bottomNavigationViewEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void bottomNavigationViewEvents() {
        RelativeLayout bnv_icon_0 = (RelativeLayout) getView().findViewById(R.id.bnv_icon_0);
        // Clicks on the home icon are consumed and do nothing.
        bnv_icon_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        RelativeLayout bnv_icon_1 = (RelativeLayout) getView().findViewById(R.id.bnv_icon_1);
        bnv_icon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getContext(), ActivityCalendar.class);
                startActivity(it);
            }
        });

        RelativeLayout bnv_icon_3 = (RelativeLayout) getView().findViewById(R.id.bnv_icon_3);
        bnv_icon_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a bare "skype:" URI, which opens the Skype client without starting a
                // particular call.
                initiateSkypeUri(getContext(), "skype:");
            }
        });
    }

    /**
     * To install Skype client
     */
    public void goToMarket(Context myContext) {
        // Opens the app store details page for the Skype package; FLAG_ACTIVITY_NEW_TASK lets this
        // start from a Context that is not an activity.
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    /**
     * To initiate Skype URI
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {

        // Make sure the Skype for Android client is installed.
        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
            return;
        }

        // Create the Intent from our Skype URI.
        Uri skypeUri = Uri.parse(mySkypeUri);
        // The URI is passed as it is, so the scheme and any call parameters depend entirely on the
        // caller's string.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);

        // Restrict the Intent to being handled by the Skype for Android client only.
        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        // Needed for the same reason as in goToMarket: the supplied Context might not be an
        // activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        myContext.startActivity(myIntent);
    }

    /**
     * @return whether the Skype client is installed
     */
    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            // Only whether the call throws matters; the returned package info is discarded, and a
            // NameNotFoundException is treated as the client not being installed.
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            // The package is not found. Therefore, the Skype app is not installed.
            return (false);
        }
        return (true);
    }
}
