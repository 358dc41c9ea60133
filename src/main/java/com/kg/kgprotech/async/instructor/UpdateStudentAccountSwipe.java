/*
 * Downloads the student account list for a site from the API on a background thread and replaces
 * the local account table with it. doInBackground takes a site UUID from the site cursor and the
 * stored access token, then repeats the GET until a 200 arrives or ServerController.MAX_ATTEMPTS
 * tries are used. Each object in the returned JSON array becomes one account row through
 * insertAccount, with optional fields passed through getNullAsEmptyString. Both return paths give
 * an empty string, and onPostExecute does nothing with it.
 */
package com.kg.kgprotech.async.instructor;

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

/**
 * Started with execute(); the String varargs are never read, so any arguments passed are ignored.
 */
public class UpdateStudentAccountSwipe extends AsyncTask<String, Void, String> {
    private Context mContext;

    public UpdateStudentAccountSwipe(Context mContext){
        this.mContext = mContext;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... strings) {
        // The database, token and HTTP helpers are created per run from the constructor's context
        // rather than kept in fields.
        DataBaseController db = new DataBaseController(mContext);
        Auth0Controller ac = new Auth0Controller(mContext);
        String accessToken = ac.getAccessToken();
        OkHttpClient client = new OkHttpClient();
        Cursor cursor = db.readAllSite();
        // With a null cursor or no site rows, no request is made and the local accounts are left
        // as they are.
        if(cursor != null && cursor.getCount() > 0){
            try{
                String mSites = cursor.getString(cursor.getColumnIndex(Site.UUID));
                int code = 0;
                int attempt = 0;
                // Keep requesting until the server answers with 200, at most MAX_ATTEMPTS times
                while (code!=200 && attempt++ < ServerController.MAX_ATTEMPTS){
                    // The request is rebuilt on each attempt, but the token was read once before
                    // the loop, so every attempt sends the same one.
                    Request request = new Request.Builder()
                            .url(mContext.getResources().getString(R.string.com_api_domain)+"/api/v1/students/?site_id="+mSites)
                            .header("Content-Type","application/json")
                            .header("Authentication","Bearer "+accessToken)
                            .build();
                    // An IOException here ends all attempts at once and falls to the catch; only a
                    // non-200 status code leads to another try.
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();
                    code = response.code();
                    if (code==200){
                        JsonParser parse = new JsonParser();
                        JsonArray jsonAccountArray = parse.parse(responseString).getAsJsonArray();

                        // The whole account table is cleared before inserting, so after a 200 the
                        // local accounts mirror the server list; an empty array leaves the table
                        // empty.
                        db.deleteAllAccount();
                        for (int i = 0; i < jsonAccountArray.size(); i++) {
                            JsonObject accountJson = jsonAccountArray.get(i).getAsJsonObject();
                            // id, name, email, photo_url, site_id, instructor and student are read
                            // without a null check, so each element must carry them.
                            String uuid =accountJson.get("id").getAsString();
                            String name = accountJson.get("name").getAsString();
                            String email = accountJson.get("email").getAsString();
                            String skype =  getNullAsEmptyString(accountJson.get("skype_id"));
                            String phone = getNullAsEmptyString(accountJson.get("phone"));
                            String photo = accountJson.get("photo_url").getAsString();
                            String siteIDs = accountJson.get("site_id").getAsString();
                            String typeInstructor;
                            // A JSON boolean true reads as "true"; false or any other value
                            // becomes "false", so only those two strings reach the database.
                            if (accountJson.get("instructor").getAsString().equals("true")){
                                typeInstructor="true";
                            }else {
                                typeInstructor="false";
                            }
                            String typeStudent;
                            if (accountJson.get("student").getAsString().equals("true")){
                                typeStudent="true";
                            }else {
                                typeStudent="false";
                            }
                            String firebaseToken = getNullAsEmptyString(accountJson.get("firebase_token"));

                            // Arguments are positional; the empty strings and "false" are fixed
                            // values written for every downloaded account.
                            long x = db.insertAccount(uuid, email, skype, name, phone, photo,"", "", siteIDs, "false",
                                    typeInstructor, typeStudent, "", firebaseToken);
                            Log.d("ecgfs", "Account saved? " + x);
                        }

                    }
                }
                // Reached once the loop ends, whether the last attempt got a 200 or MAX_ATTEMPTS
                // were used up.
                return "";

            }catch (IOException e){
                e.printStackTrace();
            }

        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
    /**
     * Maps a missing key, a JSON null or the text "null" to "", and returns any other value as its
     * string; for example {"phone":"null"} gives "" while {"phone":"12"} gives "12".
     */
    private String getNullAsEmptyString(JsonElement json) {
        if (null == json) {
            return "";
        } else if (json.isJsonNull()) {
            return "";
        } else {
            if (json.getAsString().equals("null")){
                return "";
            }else {
                return json.getAsString();
            }
        }
    }
}
