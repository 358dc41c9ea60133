/*
 * Replaces the local account table with the instructors the API lists for the first stored site. A
 * single request is made with no retry. Only on a 200 is the table cleared and refilled from the
 * returned array, so a failed call leaves the existing accounts in place. The method returns
 * nothing, so callers cannot tell whether it succeeded.
 */
package com.kg.kgprotech.async;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.util.JsonUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class SynchronizeInstructorAccount {

    private Context mContext;

    public SynchronizeInstructorAccount(Context c) {
        this.mContext = c;
    }

    public void execute() {
        DataBaseController db = new DataBaseController(mContext);

        String accessToken = new Auth0Controller(mContext).getAccessToken();
        OkHttpClient client = new OkHttpClient();


        try {
            // With a null or empty cursor no request is made and the account table is left as it
            // is.
            Cursor cursor = db.readAllSite();

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first site row is used; any other sites are not queried.
                String mSites = cursor.getString(cursor.getColumnIndex(Site.UUID));



                Request request = new Request.Builder()
                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/instructors/?site_id="+mSites)
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + accessToken)
                        .build();

                Response response = client.newCall(request).execute();

                String responseString = response.body().string();
                // There is no retry or 429 handling here, unlike the other synchronizers.
                int code = response.code();

                if (code == 200) {
                    JsonParser parse = new JsonParser();
                    // The body is parsed before deleteAllAccount, so a body that is not an array
                    // throws before any account is removed.
                    JsonArray jsonAccountArray = parse.parse(responseString).getAsJsonArray();
                    // After the delete the table holds only the accounts inserted below; a throw
                    // partway through the loop leaves it partly filled.
                    db.deleteAllAccount();
                    for (int i = 0; i < jsonAccountArray.size(); i++) {
                        Log.d("ecgfs", ".");
                        JsonObject accountJson = jsonAccountArray.get(i).getAsJsonObject();

                        // These fields are read with getAsString and no null guard, so each
                        // account JSON must have all of them present and non-null.
                        String uuid = accountJson.get("id").getAsString();
                        String name = accountJson.get("name").getAsString();
                        String email = accountJson.get("email").getAsString();
                        String skypeID = accountJson.get("skype_id").getAsString();
                        String phone = accountJson.get("phone").getAsString();
                        String photo = accountJson.get("photo_url").getAsString();
                        String siteID = accountJson.get("site_id").getAsString();
                        String instructor, student;
                        // A JSON true gives "true"; any other value, e.g. false or "yes", is
                        // stored as "false".
                        if (accountJson.get("instructor").getAsString().equals("true")) {
                            instructor = "true";
                        } else {
                            instructor = "false";
                        }
                        if (accountJson.get("student").getAsString().equals("true")) {
                            student = "true";
                        } else {
                            student = "false";
                        }
                        // firebase_token goes through JsonUtil's helper, unlike the fields above.
                        String firebaseToken = new JsonUtil().getNullAsEmptyString(accountJson.get("firebase_token"));
                        // Slots that the response does not supply get fixed "" or "false" values.
                        long x = db.insertAccount(uuid, email, skypeID, name, phone, photo, "", "", siteID, "false", instructor, student, "", firebaseToken);


                        Log.d("ecgfs", "Account saved? " + x);
                    }

                }
            }

        } catch (IOException e) {
            e.printStackTrace();

        }
    }
}
