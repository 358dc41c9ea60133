/*
 * Downloads the cables of every locally stored site and saves each one as a connector row tagged
 * with that site's id. Unlike the box sync, one list call per site gives all the fields, so there
 * is no second request per item. Each list call is retried up to ServerController.MAX_ATTEMPTS
 * with an 800 ms pause after a 429. The try sits inside the site loop, so an IOException on one
 * site moves on to the next site.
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
import com.kg.kgprotech.pojo.Site;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class SynchronizeConnectors {

    private Context mContext;

    public SynchronizeConnectors(Context c){
        this.mContext = c;
    }

    /**
     * Returns true only when the last site's list call ended with 200.
     */
    public boolean execute(){
        DataBaseController db = new DataBaseController(mContext);

        String accessToken = new Auth0Controller(mContext).getAccessToken();
        OkHttpClient client = new OkHttpClient();

        int codeStep1 = 0;

        int attemptStep1 = 0;


        // With a null or empty cursor, nothing runs and the result is false, since codeStep1 stays
        // 0.
        Cursor cursor = db.readAllSite();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                try {
                    String siteID = cursor.getString(cursor.getColumnIndex(Site.UUID));
                    // Reset per site, so the previous site's 200 does not skip this site's
                    // request.
                    codeStep1 = 0;
                    attemptStep1 = 0;
                    while (codeStep1 != 200 && attemptStep1 < ServerController.MAX_ATTEMPTS) {
                        Request request = new Request.Builder()
                                .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/cables/?site_id="+siteID)
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .build();

                        Response response = client.newCall(request).execute();

                        String responseString = response.body().string();
                        codeStep1 = response.code();

                        attemptStep1++;
                        // 429 is the rate-limit status; the pause applies before the next retry
                        // and also after the last attempt.
                        if(codeStep1==429){
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (codeStep1 == 200) {
                            JsonParser parse = new JsonParser();
                            // The body must be a JSON array of cable objects.
                            JsonArray jsonArray = parse.parse(responseString).getAsJsonArray();
                            for (int i = 0; i < jsonArray.size(); i++) {
                                Log.d("ecgfs", ".");
                                JsonObject connectorJsonObject = jsonArray.get(i).getAsJsonObject();

                                // "id" is read directly and must be present; the other fields may
                                // be missing or null and become "".
                                String uuid = connectorJsonObject.get("id").getAsString();
                                String accountId = getNullAsEmptyString(connectorJsonObject.get("account_id"));
                                String label = getNullAsEmptyString(connectorJsonObject.get("label"));
                                String template_name = getNullAsEmptyString(connectorJsonObject.get("template_name"));
                                String description = getNullAsEmptyString(connectorJsonObject.get("description"));

                                // The site id comes from the local cursor, not from the cable
                                // JSON.
                                db.insertConnector(uuid, accountId, siteID, label, template_name, description);

                                Log.d("ecgfs", "Cable saved: " + label);
                            }
                        }

                    }

                }catch (IOException e) {
                    // Only this site's remaining work is lost; the do-while continues with the
                    // next row.
                    e.printStackTrace();

                }
            } while (cursor.moveToNext());
        }

        // Two sites where the first gets 200 and the second fails every attempt give false, even
        // though the first site's cables were saved.
        return codeStep1 == 200;
    }

    /**
     * Missing, JSON null or the string "null" become ""; other values come from getAsString, e.g.
     * "Front" stays "Front".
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
