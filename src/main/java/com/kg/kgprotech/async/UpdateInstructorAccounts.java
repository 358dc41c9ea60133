/*
 * Background task that fetches the instructors of one site and stores them as the local accounts.
 * doInBackground reads the site id from the cursor given by readAllSite and requests the
 * instructors endpoint with the stored access token until it gets a 200 or reaches the attempt
 * limit. It then clears all accounts and inserts one row per array element. It returns "" in every
 * case, so the caller cannot tell success from the result.
 */
package com.kg.kgprotech.async;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.controller.Auth0Controller;
import com.kg.kgprotech.controller.DataBaseController;
import com.kg.kgprotech.controller.ServerController;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.util.JsonUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class UpdateInstructorAccounts extends AsyncTask<String, Void, String> {
    protected Context mContext;

    public UpdateInstructorAccounts(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(String... args) {
        DataBaseController db=new DataBaseController(mContext);
        String accessToken = new Auth0Controller(mContext).getAccessToken();

        //Obtener las cuentas de los instructores
        OkHttpClient client = new OkHttpClient();
        String responseString="";
        String mSites="";
        Cursor rsSite=db.readAllSite();
        // A null cursor or one with no rows means no request is made and nothing is changed.
        if(rsSite !=  null) {
            try {
                if (rsSite.getCount() > 0) {
                    mSites = rsSite.getString(rsSite.getColumnIndex(Site.UUID));
                    int code = 0;
                    int attempt = 0;
                    // Repeats until the server answers 200, at most MAX_ATTEMPTS times. A 429 adds
                    // an 800 ms pause; any other status is retried at once. An IOException ends
                    // the task.
                    while (code!=200 && attempt++ < ServerController.MAX_ATTEMPTS){
                        Request request = new Request.Builder()
                                .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/instructors/?site_id=" + mSites)
                                .header("Content-Type", "application/json")
                                .header("Authentication", "Bearer " + accessToken)
                                .build();
                        Response response = client.newCall(request).execute();
                        responseString = response.body().string();
                        code = response.code();

                        if (code==429){
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (code == 200) {
                            JsonParser jsonParser = new JsonParser();
                            // Parse errors are unchecked and escape the IOException handler, so
                            // doInBackground ends with an exception.
                            JsonArray jsonAccountArray = jsonParser.parse(responseString).getAsJsonArray();
                            // Every stored account is removed before the first insert. A throw
                            // part way through leaves only the rows already inserted.
                            db.deleteAllAccount();
                            for (int i = 0; i < jsonAccountArray.size(); i++) {
                                //Aquí guardaríamos cada cuenta en la BD local
                                JsonObject accountJson = jsonAccountArray.get(i).getAsJsonObject();
                                String uuid = accountJson.get("id").getAsString();
                                String name = accountJson.get("name").getAsString();
                                String mail = accountJson.get("email").getAsString();
                                // Unlike the student syncs, skype_id and phone are read with
                                // getAsString here. Each instructor must therefore carry both as
                                // non-null values.
                                String skype = accountJson.get("skype_id").getAsString();
                                String phone = accountJson.get("phone").getAsString();
                                String photo_url = accountJson.get("photo_url").getAsString();
                                String site_id = accountJson.get("site_id").getAsString();
                                String instructor = "false";
                                // Any string form other than exactly "true" leaves the flag at
                                // "false".
                                if (accountJson.get("instructor").getAsString().equals("true")) {
                                    instructor = "true";
                                }
                                String student = "false";
                                if (accountJson.get("student").getAsString().equals("true")) {
                                    student = "true";
                                }
                                // A missing or null firebase_token, or the text "null", is stored as "".
                                String firebase_token = new JsonUtil().getNullAsEmptyString(accountJson.get("firebase_token"));
                                // The "" and "false" arguments are fixed for every instructor row.
                                // The returned value is only logged.
                                long x = db.insertAccount(uuid, mail, skype, name, phone, photo_url, "", "", site_id, "false", instructor, student, "",firebase_token);
                                Log.d("ecgfs", "Account saved? "+ x);
                            }
                        }
                    }

                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }
        // The same "" is returned whether the sync succeeded, failed or never ran.
        return "";
    }
  }
