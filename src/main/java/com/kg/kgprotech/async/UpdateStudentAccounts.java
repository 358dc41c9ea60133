/*
 * Background task that fetches the students of one site and stores them as the local accounts, as
 * SynchronizeStudentAccounts does, but it returns "" instead of a status. doInBackground takes the
 * site id from the readAllSite cursor and retries the students request until it gets a 200 or
 * reaches the attempt limit. It then clears all accounts and inserts one row per element.
 * getNullAsEmptyString handles the optional fields.
 */
package com.kg.kgprotech.async;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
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

public class UpdateStudentAccounts extends AsyncTask<String, Void, String> {
    protected Context mContext;
    private String mCalledFrom;
    public UpdateStudentAccounts(Context context, String calledFrom) {
        mContext = context;
        mCalledFrom=calledFrom;
    }

    @Override
    protected String doInBackground(String... args) {
        DataBaseController db=new DataBaseController(mContext);
        String accessToken = new Auth0Controller(mContext).getAccessToken();
        OkHttpClient client = new OkHttpClient();
        String responseString="";
        String mSites="";
        int code = 0;
        // A null or empty cursor skips the request and leaves the stored accounts untouched.
        Cursor rsSite=db.readAllSite();
        if(rsSite !=  null) {
            try {
                if (rsSite.getCount() > 0) {
                    // Only the row the cursor currently points at is read, so the query names a
                    // single site.
                    mSites = rsSite.getString(rsSite.getColumnIndex(Site.UUID));
                    int attempt = 0;
                    // Repeats until the server answers 200, at most MAX_ATTEMPTS times, with no
                    // pause between tries, including after a 429. An IOException ends the task.
                    while (code!=200 && attempt++ < ServerController.MAX_ATTEMPTS){

                        Request request = new Request.Builder()
                                .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/students/?site_id=" + mSites)
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .build();
                        Response response = client.newCall(request).execute();
                        responseString = response.body().string();
                        code = response.code();

                        if (code == 200) {
                            JsonParser jsonParser = new JsonParser();
                            // A body that is not a JSON array throws an unchecked exception, which
                            // the IOException handler does not catch.
                            JsonArray jsonAccountArray = jsonParser.parse(responseString).getAsJsonArray();
                            // Accounts are cleared only after a 200 and a parsed array. An empty
                            // array therefore leaves no accounts stored at all.
                            db.deleteAllAccount();
                            for (int i = 0; i < jsonAccountArray.size(); i++) {
                                //Aquí guardaríamos cada cuenta en la BD local
                                JsonObject accountJson = jsonAccountArray.get(i).getAsJsonObject();
                                // id, name, email, photo_url, site_id, instructor and student must
                                // be present and non-null, or Gson throws.
                                String uuid = accountJson.get("id").getAsString();
                                String name = accountJson.get("name").getAsString();
                                String mail = accountJson.get("email").getAsString();
                                String skype = getNullAsEmptyString(accountJson.get("skype_id"));
                                String phone = getNullAsEmptyString(accountJson.get("phone"));
                                String photo_url = accountJson.get("photo_url").getAsString();
                                String site_id = accountJson.get("site_id").getAsString();
                                String instructor = "false";
                                // Any string form other than exactly "true", such as "1" or
                                // "TRUE", gives "false".
                                if (accountJson.get("instructor").getAsString().equals("true")) {
                                    instructor = "true";
                                }
                                String student = "false";
                                if (accountJson.get("student").getAsString().equals("true")) {
                                    student = "true";
                                }
                                // skype_id, phone and firebase_token may be absent or null; they
                                // are then stored as "".
                                String firebase_token = getNullAsEmptyString(accountJson.get("firebase_token"));
                                // The "" and "false" arguments are the same for every student row.
                                // The returned value is only logged.
                                long x = db.insertAccount(uuid, mail, skype, name, phone, photo_url, "", "", site_id, "false", instructor, student, "",firebase_token);
                                Log.d("ecgfs", "Account saved? "+ x);
                            }
                        }
                    }

                }
            }
            catch (IOException e) {
                // An IOException can only come before a 200, since the loop ends on the first 200.
                // The stored accounts are then left as they were.
                e.printStackTrace();
             }
        }
        // The same "" is returned whether or not any account was stored.
        return "";
    }
    /**
     * Returns "" for a missing key, a JSON null or the text "null", and otherwise getAsString; for
     * example, a phone of 5551234 becomes "5551234". An object, or an array not holding exactly
     * one element, makes getAsString throw.
     */
    private String getNullAsEmptyString(JsonElement input) {
        if (null == input) {
            return "";
        }
        if (input.isJsonNull()) {
            return "";
        }
        if (input.getAsString().equals("null")) {
            return "";
        }
        return input.getAsString();
    }
  }
