/*
 * Downloads the boxes of every locally stored site and saves each one into the local database. For
 * each site row it lists the site's boxes, then fetches every box by id and inserts its fields.
 * Each request is retried until it gets a 200 or reaches ServerController.MAX_ATTEMPTS, with an
 * 800 ms pause after a 429. All calls block the calling thread, so execute must not run on
 * Android's main thread. One access token from Auth0Controller is reused for every request.
 */
package com.kg.kgprotech.async;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.Box;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class SynchronizeBoxes {

    private Context mContext;

    public SynchronizeBoxes(Context c){
        this.mContext = c;
    }

    /**
     * Returns true only if the last site's list call and the last box call both ended with 200;
     * earlier failures do not change the result.
     */
    public boolean execute(){
        DataBaseController db = new DataBaseController(mContext);

        // The token is sent in an "Authentication" header on each request below.
        String accessToken = new Auth0Controller(mContext).getAccessToken();
        OkHttpClient client = new OkHttpClient();

        int codeStep1 = 0;
        // Starts at 200 so that sites with no boxes still count as success: one site whose list
        // returns [] gives codeStep1 200 and codeStep2 200, so the result is true.
        int codeStep2 = 200;

        int attemptStep1 = 0;
        int attemptStep2 = 0;


        try {
            // With a null or empty cursor nothing is fetched, and codeStep1 stays 0, so execute
            // returns false.
            Cursor cursor = db.readAllSite();
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    String siteUUID = cursor.getString(cursor.getColumnIndex(Box.UUID));
                    // Reset per site, so a 200 from the previous site does not end this site's
                    // loop before any call.
                    codeStep1 = 0;
                    attemptStep1 = 0;
                    // With MAX_ATTEMPTS 3 and answers 500, 429, 200, three calls are made, with
                    // one 800 ms pause after the 429.
                    while (codeStep1 != 200 && attemptStep1 < ServerController.MAX_ATTEMPTS) {
                        Request request = new Request.Builder()
                                .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/boxes?site_id=" + siteUUID)
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .build();

                        Response response = client.newCall(request).execute();

                        String responseString = response.body().string();
                        codeStep1 = response.code();

                        attemptStep1++;

                        // 429 signals too many requests; the pause slows the next attempt and also
                        // runs after the final attempt.
                        if(codeStep1==429) {
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if(codeStep1==200) {
                            JsonParser parse = new JsonParser();
                            // The list must be a JSON array whose entries each have an "id"; only
                            // those ids are used, and each is fetched in full below.
                            JsonArray jsonArray = parse.parse(responseString).getAsJsonArray();

                            for (int i = 0; i < jsonArray.size(); i++) {

                                // Reset per box for the same reason as the per-site reset.
                                codeStep2 = 0;
                                attemptStep2 = 0;
                                while (codeStep2 != 200 && attemptStep2 < ServerController.MAX_ATTEMPTS) {
                                    request = new Request.Builder()
                                            .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/boxes/" + jsonArray.get(i).getAsJsonObject().get("id").getAsString())
                                            .header("Content-Type", "application/json")
                                            .header("Authentication", "Bearer " + accessToken)
                                            .build();

                                    response = client.newCall(request).execute();

                                    responseString = response.body().string();
                                    codeStep2 = response.code();

                                    attemptStep2++;

                                    if(codeStep2==429) {
                                        try {
                                            Thread.sleep(800);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (codeStep2 == 200) {
                                        JsonParser parseBox = new JsonParser();
                                        JsonObject boxJsonObject = parseBox.parse(responseString).getAsJsonObject();

                                        String uuid = boxJsonObject.get("id").getAsString();

                                        // Optional fields go through getNullAsEmptyString; "id"
                                        // and "tracks" are read without it, so each box JSON must
                                        // have both, with tracks as an array.
                                        String box_template_id = getNullAsEmptyString(boxJsonObject.get("box_template_id"));
                                        String label = getNullAsEmptyString(boxJsonObject.get("label"));
                                        String number_of_tracks = getNullAsEmptyString(boxJsonObject.get("number_of_tracks"));
                                        String site_id = getNullAsEmptyString(boxJsonObject.get("site_id"));
                                        String last_seen_at = getNullAsEmptyString(boxJsonObject.get("last_seen_at"));
                                        String response_code = getNullAsEmptyString(boxJsonObject.get("response_code"));
                                        String box_scenario_id = getNullAsEmptyString(boxJsonObject.get("box_scenario_id"));
                                        String cpu_type = getNullAsEmptyString(boxJsonObject.get("cpu_type"));
                                        String cpu_os = getNullAsEmptyString(boxJsonObject.get("cpu_os"));
                                        String firmware_version = getNullAsEmptyString(boxJsonObject.get("firmware_version"));
                                        // tracks is stored as the array's JSON text, e.g.
                                        // [{"n":1}], not split into rows.
                                        String tracks = boxJsonObject.get("tracks").getAsJsonArray().toString();


                                        long x = db.insertBox(uuid, box_template_id, label, number_of_tracks, site_id, last_seen_at, response_code, box_scenario_id, cpu_type, cpu_os, firmware_version, tracks);

                                        Log.d("ecgfs", "Box saved: " + x);
                                    }
                                }

                            }
                        }
                    }
                } while (cursor.moveToNext());
            }

        }catch (IOException e) {
            // An IOException ends the whole run, skipping the remaining sites and boxes; the
            // result is then built from the codes seen so far.
            e.printStackTrace();

        }

        return codeStep1 == 200 && codeStep2 == 200;
    }

    /**
     * Maps a missing key, JSON null or the string "null" to "", and any other value to
     * getAsString: null gives "", "null" gives "", 4 gives "4".
     */
    private String getNullAsEmptyString(JsonElement json){
        String result;
        if(json==null){
            result = "";
        }else if (json.isJsonNull()) {
            result = "";
        } else if(json.getAsString().equals("null")) {
            result = "";
        } else {
            result = json.getAsString();
        }
        return result;
    }
}
