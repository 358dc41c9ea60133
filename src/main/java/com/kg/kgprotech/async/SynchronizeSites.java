/*
 * Downloads every site the API lists and saves each one into the local database. It lists
 * /api/v1/sites, then fetches each site by id and inserts its fields. Each request is retried
 * until it gets a 200 or reaches ServerController.MAX_ATTEMPTS, with a 1000 ms pause after a 429.
 * Status codes and full bodies are logged at debug level. All calls block the calling thread.
 */
package com.kg.kgprotech.async;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class SynchronizeSites {

    private Context mContext;

    public SynchronizeSites(Context c){
        this.mContext = c;
    }

    /**
     * Returns true only if the list call and the last detail call both ended with 200.
     */
    public boolean execute(){
        DataBaseController db = new DataBaseController(mContext);

        String accessToken = new Auth0Controller(mContext).getAccessToken();
        OkHttpClient client = new OkHttpClient();

        int codeStep1 = 0;
        // Starts at 200, so an empty site list ([]) still returns true after the list call
        // succeeds.
        int codeStep2 = 200;

        int attemptStep1 = 0;
        int attemptStep2 = 0;


        try {
            //1. Getting the list of sites.
            while (codeStep1 != 200 && attemptStep1 < ServerController.MAX_ATTEMPTS) {

                // The token from Auth0Controller is fetched once and reused in the
                // "Authentication" header of every request.
                Request request = new Request.Builder()
                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/sites")
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + accessToken)
                        .build();

                Response response = client.newCall(request).execute();

                String responseString = response.body().string();
                codeStep1 = response.code();
                Log.d("ecgfs","Site step1: "+codeStep1);
                // The full body is logged on every attempt, including error answers.
                Log.d("ecgfs","Site step1-responseString: "+responseString);

                attemptStep1++;
                // The pause here is 1000 ms, longer than the 800 ms used by the box and cable
                // syncs.
                if(codeStep1==429){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if(codeStep1==200) {
                    JsonParser parse = new JsonParser();
                    // The list must be a JSON array whose entries each have an "id"; each site is
                    // then fetched in full.
                    JsonArray jsonArray = parse.parse(responseString).getAsJsonArray();


                    //2. Getting the details of each site.
                    for (int i = 0; i < jsonArray.size(); i++) {

                        // Reset per site, so the previous site's 200 does not skip this site's
                        // detail request.
                        codeStep2 = 0;
                        attemptStep2 = 0;
                        // With MAX_ATTEMPTS 3 and answers 429, 429, 429, three calls and three
                        // 1000 ms pauses are made, and codeStep2 ends at 429, so the result is
                        // false.
                        while (codeStep2 != 200 && attemptStep2 < ServerController.MAX_ATTEMPTS) {
                            request = new Request.Builder()
                                    .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/sites/" + jsonArray.get(i).getAsJsonObject().get("id").getAsString())
                                    .header("Content-Type", "application/json")
                                    .header("Authentication", "Bearer " + accessToken)
                                    .build();

                            response = client.newCall(request).execute();

                            responseString = response.body().string();
                            codeStep2 = response.code();
                            Log.d("ecgfs", "Site step2: " + codeStep2);
                            Log.d("ecgfs", "Site step2-responseString: " + responseString);
                            attemptStep2++;

                            if(codeStep2==429){
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (codeStep2 == 200) {
                                JsonParser parseSite = new JsonParser();

                                JsonObject siteJsonObject = parseSite.parse(responseString).getAsJsonObject();

                                // "id" is read without a guard and must be present; the other
                                // fields may be missing or null and become "".
                                String siteUUID = siteJsonObject.get("id").getAsString();
                                String accountId = getNullAsEmptyString(siteJsonObject.get("account_id"));
                                String name = getNullAsEmptyString(siteJsonObject.get("name"));
                                String countryCode = getNullAsEmptyString(siteJsonObject.get("country_code"));
                                String city = getNullAsEmptyString(siteJsonObject.get("town_city"));
                                String managerName = getNullAsEmptyString(siteJsonObject.get("manager_name"));
                                String phone = getNullAsEmptyString(siteJsonObject.get("phone"));
                                String street1 = getNullAsEmptyString(siteJsonObject.get("street_1"));
                                String street2 = getNullAsEmptyString(siteJsonObject.get("street_2"));
                                String country = getNullAsEmptyString(siteJsonObject.get("county"));
                                String zip = getNullAsEmptyString(siteJsonObject.get("zip"));
                                String region = getNullAsEmptyString(siteJsonObject.get("region"));
                                String timezone = getNullAsEmptyString(siteJsonObject.get("time_zone"));

                                // The arguments are passed by position, so their order must match
                                // insertSite's parameter order.
                                db.insertSite(siteUUID, accountId, name, countryCode, city, managerName, phone, street1, street2, country, zip, region, timezone);

                                Log.d("ecgfs", "Site saved: " + name);
                            }
                        }
                    }
                }
            }



        }catch (IOException e) {
            // An IOException stops the whole run, and the result is built from the codes seen so
            // far.
            e.printStackTrace();

        }

        return codeStep1 == 200 && codeStep2 == 200;
    }

    /**
     * Missing, JSON null or the string "null" become ""; other values come from getAsString, e.g.
     * "UTC" stays "UTC".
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
