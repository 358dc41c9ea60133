/*
 * Pulls the full list of test sessions from the test-sessions endpoint. Through insertTestSession
 * it stores only those whose instructor_id or student_id equals the account_uuid saved in the
 * "user_info" preferences. execute also rewrites the "id" entry of the "sessionInProgress"
 * preferences: first to "", then to the id of any stored session that has started but not ended.
 * getNullAsEmptyString maps absent, null or "null" fields to "". getNewUser fetches one user from
 * the v2 users endpoint and stores it with insertAccount.
 */
package com.kg.kgprotech.async;

import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * Downloads every test session and keeps only those that the signed-in account leads or takes.
 * It also records which kept session is still in progress. The calls block, so this must run off
 * the main thread.
 */
public class SynchronizeTestSessions {
    private Context mContext;

    public SynchronizeTestSessions(Context context) {
        mContext = context;
    }

    public boolean execute() {
        DataBaseController db=new DataBaseController(mContext);
        String accessToken = new Auth0Controller(mContext).getAccessToken();
        String responseString;
        OkHttpClient client = new OkHttpClient();
        int attemptStep1=0;
        // codeStep1 holds the last status and decides the return value. It starts at 0, so the
        // first pass always sends a request.
        int codeStep1 = 0;

        // The check at the top ends the loop one pass after a 200, or after MAX_ATTEMPTS requests.
        // Any other status repeats the request, with an 800 ms pause only after a 429.
        while (true) {
            try {
                if (codeStep1 == 200 || attemptStep1 >= ServerController.MAX_ATTEMPTS) break;
                Request request = new Request.Builder()
                        .url(mContext.getResources().getString(R.string.com_api_domain) + "/api/v1/test-sessions")
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + accessToken)
                        .build();
                Response response = client.newCall(request).execute();
                responseString = response.body().string();
                codeStep1 = response.code();
                attemptStep1++;
                if (codeStep1 == 429) {
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (codeStep1 == 200) {
                    // The in-progress id is cleared before parsing. It stays "" if the body holds
                    // no open session of this account or if parsing throws.
                    SharedPreferences pref=mContext.getSharedPreferences("sessionInProgress", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=pref.edit();
                    editor.putString("id","");
                    // commit writes synchronously, unlike apply, so the cleared value is stored
                    // before this call returns.
                    editor.commit();
                    JsonParser jsonParser = new JsonParser();
                    JsonArray jsonArray = jsonParser.parse(responseString).getAsJsonArray();
                    String my_uuid="";
                    SharedPreferences my_user_info = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                    // If no account_uuid is saved, my_uuid stays "", and the non-empty check below
                    // then keeps no session at all.
                    my_uuid = my_user_info.getString("account_uuid", my_uuid);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        Log.d("ecgfs",".");
                        JsonObject sessionJsonObject = jsonArray.get(i).getAsJsonObject();
                        // instructor_id and student_id are read before filtering, so every session
                        // in the array, including other accounts' sessions, must carry a non-null
                        // instructor_id.
                        String instructor_id = sessionJsonObject.get("instructor_id").getAsString();
                        // A session is kept when the account is its instructor or its student.
                        // Here student_id goes through getNullAsEmptyString, so a session without
                        // a student can still match on instructor_id.
                        if (!my_uuid.equals("") && (my_uuid.equals(instructor_id)
                                || my_uuid.equals(getNullAsEmptyString(sessionJsonObject.get("student_id"))))) {
                            String uuid=sessionJsonObject.get("id").getAsString();
                            String label = sessionJsonObject.get("label").getAsString();
                            String site_id = sessionJsonObject.get("site_id").getAsString();
                            instructor_id = sessionJsonObject.get("instructor_id").getAsString();
                            // Unlike in the filter, student_id is read here with getAsString. A
                            // kept session must therefore have a non-null student_id even when it
                            // matched only on instructor_id, or Gson throws.
                            String student_id = sessionJsonObject.get("student_id").getAsString();
                            String vehicle_type = getNullAsEmptyString(sessionJsonObject.get("vehicle_type"));
                            String vehicle_vin = getNullAsEmptyString(sessionJsonObject.get("vehicle_vin"));
                            String estimated_duration = getNullAsEmptyString(sessionJsonObject.get("estimated_duration"));
                            String starts_at = getNullAsEmptyString(sessionJsonObject.get("starts_at"));
                            String started_at = getNullAsEmptyString(sessionJsonObject.get("started_at"));
                            String ended_at   = getNullAsEmptyString(sessionJsonObject.get("ended_at"));
                            String score     = getNullAsEmptyString(sessionJsonObject.get("score"));
                            String number_of_scenarios     = getNullAsEmptyString(sessionJsonObject.get("number_of_scenarios"));
                            // In every kept session, resources must be a JSON object. Its three
                            // name fields may be absent or null.
                            JsonObject jsonObject = sessionJsonObject.get("resources").getAsJsonObject();
                            String site_name = getNullAsEmptyString(jsonObject.get("site_name"));
                            String instructor_name = getNullAsEmptyString(jsonObject.get("instructor_name"));
                            String student_name = getNullAsEmptyString(jsonObject.get("student_name"));
                            // No stored sessions are removed here before inserting, unlike the
                            // account syncs, which call deleteAllAccount first.
                            db.insertTestSession(uuid,label,site_id,instructor_id,student_id,vehicle_type,vehicle_vin,estimated_duration,starts_at,started_at,ended_at,score, site_name, instructor_name, student_name, number_of_scenarios);
                            // A session that has started but not ended counts as in progress. For
                            // example, a set started_at with a null ended_at gives ended_at "", so
                            // the id is saved. Each match overwrites "id", so if several kept
                            // sessions qualify, the last one in the array wins.
                            if (!started_at.equals("") && ended_at.equals(""))
                            {
                                editor.putString("id",uuid);
                                editor.commit();
                            }
                            Log.d("ecgfs", "Session saved: "+label);

                        }

                    }

                }

            } catch (IOException e) {
                // An IOException stops all retries at once. It cannot follow a 200, because the
                // next pass breaks before sending, so execute then returns false.
                e.printStackTrace();
                break;
            }

        }
        // Returns true whenever the last reply was 200, even if no session matched this account.
        return codeStep1 == 200;
    }
    /**
     * Maps a missing key, a JSON null or the text "null" to "", and otherwise returns getAsString;
     * for example, the number 30 becomes "30". An object, or an array that does not hold exactly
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
    /**
     * Fetches one user by id and inserts it as an account. Unlike execute, this loop has no
     * attempt count. It repeats on every status but 200, pausing 800 ms only after a 429, and ends
     * only on a 200 or an IOException.
     */
    private void getNewUser(String userID)
    {
        DataBaseController db=new DataBaseController(mContext);
        String accessToken = new Auth0Controller(mContext).getAccessToken();
        OkHttpClient client = new OkHttpClient();
        String responseString;
        int code = 0;
        while (true) {
            try {
                if (code == 200) break;
                Request request = new Request.Builder()
                        .url(mContext.getResources().getString(R.string.com_api_domain)+"/api/v2/users/"+userID)
                        .header("Content-Type", "application/json")
                        .header("Authentication", "Bearer " + accessToken)
                        .get()
                        .build();
                Response response = client.newCall(request).execute();
                responseString = response.body().string();
                code = response.code();

                if (code == 429) {
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (code == 200) {
                    JsonParser jsonParser = new JsonParser();
                    JsonObject jsonObject = jsonParser.parse(responseString).getAsJsonObject();
                    // user_metadata and app_metadata must both be JSON objects, or getAsJsonObject
                    // throws.
                    JsonObject userMetadataJS = jsonObject.get("user_metadata").getAsJsonObject();
                    JsonObject appMetadataJS = jsonObject.get("app_metadata").getAsJsonObject();
                    String user_id = jsonObject.get("user_id").toString();
                    String email = getNullAsEmptyString(jsonObject.get("email"));
                    String name = getNullAsEmptyString(jsonObject.get("name"));
                    String picture = getNullAsEmptyString(jsonObject.get("picture"));
                    String skype_id = getNullAsEmptyString(userMetadataJS.get("skype_id"));
                    String phone = getNullAsEmptyString(userMetadataJS.get("phone"));
                    // roles, admin_for_account_ids and site_ids go through getAsString, so each
                    // must be a primitive or a one-element array; a longer array throws.
                    String roles = getNullAsEmptyString(appMetadataJS.get("roles"));
                    String admin_for_account_ids = getNullAsEmptyString(appMetadataJS.get("admin_for_account_ids"));
                    String site_ids = getNullAsEmptyString(appMetadataJS.get("site_ids"));
                    String super_admin = getNullAsEmptyString(appMetadataJS.get("super_admin"));
                    String instructor = getNullAsEmptyString(appMetadataJS.get("instructor"));
                    String student = getNullAsEmptyString(appMetadataJS.get("student"));
                    // The last two arguments are passed as "". The returned value is only logged.
                    long x = db.insertAccount(user_id, email, skype_id, name, phone, picture, roles, admin_for_account_ids, site_ids, super_admin, instructor, student, "","");
                    Log.e("ecgfs", "New user? "+ x);
                }
            }
        catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
    }
}
