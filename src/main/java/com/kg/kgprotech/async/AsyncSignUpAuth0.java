/*
 * Runs a sign-up on a background thread in three steps against the Auth0 API, then reports the
 * outcome to the sign-up screen. It gets a management access token with a client-credentials
 * grant, creates the user from the given JSON, and then PATCHes user_metadata on the new user id.
 * The steps must run in this order, because the token is needed by both later calls and the id
 * from the create call forms the PATCH URL. No step throws on a network or API failure: each
 * returns "" and the next step still runs with that value. onPostExecute then decides success by
 * looking for user_id in the PATCH answer and calls back into the ActivitySignUp that was passed
 * as the Context.
 */
package com.kg.kgprotech.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.kg.kgprotech.ui.general.ActivitySignUp;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Creates a new Auth0 user and then sets its user_metadata
 * with a PATCH to /api/v2/users/{id}.
 */
public class AsyncSignUpAuth0 extends AsyncTask<String, Void, String> {

    /**
     * Used for string resources, and cast to ActivitySignUp in onPostExecute, so any other Context
     * type fails there with a ClassCastException.
     */
    private Context mContext;
    /**
     * Set from params on every doInBackground call, so they hold the values of the latest run.
     */
    String newUserJson;
    String userMetadata;
    String extraParam;
    private String AUTH0_CLIENT_ID;
    private String AUTH0_DOMAIN;

    /**
     * Reads the client id and domain from string resources once; the request methods read the
     * domain resource again themselves.
     */
    public AsyncSignUpAuth0(Context c) {
        mContext = c;
        AUTH0_CLIENT_ID = mContext.getResources().getString(R.string.com_auth0_client_id);
        AUTH0_DOMAIN = mContext.getResources().getString(R.string.com_auth0_domain);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        // params must carry at least three strings (user JSON, metadata JSON, extra value), or
        // this throws ArrayIndexOutOfBoundsException.
        newUserJson = params[0];
        userMetadata = params[1];
        extraParam = params[2];

        // A blocking chain of three HTTP calls, which is why it runs in doInBackground and not on
        // the UI thread.
        String accessToken = getAccessToken();
        String userId = createUser(accessToken, newUserJson);
        return updateMetadata(userId, accessToken, userMetadata);
    }

    /**
     * Posts a client_credentials grant and returns the access_token field, or "" when the call
     * fails or the answer has no such field.
     */
    private String getAccessToken(){
        String access_token="";

        JsonObject json = new JsonObject();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        try {

            /*
            curl --request POST \
  --url 'https://YOUR_DOMAIN/oauth/token' \
  --header 'content-type: application/json' \
  --data '{"grant_type":"client_credentials","client_id":"YOUR_CLIENT_ID","client_secret":"YOUR_CLIENT_SECRET","audience":"https://YOUR_DOMAIN/api/v2/"}'
             */

            json.addProperty("grant_type","client_credentials");
            // The grant uses the com_auth0_NIC_* id and secret, not the id held in
            // AUTH0_CLIENT_ID.
            json.addProperty("client_id",mContext.getResources().getString(R.string.com_auth0_NIC_client_id));//pass NIC_client_id
            json.addProperty("client_secret",mContext.getResources().getString(R.string.com_auth0_NIC_client_secret));
            json.addProperty("audience",mContext.getResources().getString(R.string.com_auth0_audience_auth0));

            RequestBody body = RequestBody.create(JSON, json.toString());


            // The URL is the domain resource plus a path, so that resource must include the http
            // or https scheme, or OkHttp rejects it.
            Request request = new Request.Builder()
                    .url(mContext.getResources().getString(R.string.com_auth0_domain) + "/oauth/token")
                    .header("content-type", "application/json")
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();

            // string() reads and consumes the whole body; it can be read only once.
            String responseJson = response.body().string();
            JsonParser parse = new JsonParser();
            // Only IOException is caught, so a body that is not a JSON object makes
            // getAsJsonObject throw out of doInBackground.
            JsonElement jsonElement = parse.parse(responseJson);

            // An error answer has no access_token; the token then stays "".
            if (jsonElement.getAsJsonObject().has("access_token")) {
                access_token = jsonElement.getAsJsonObject().get("access_token").getAsString();
            }


        }catch (IOException e) {
            // On a network error the token stays "", and createUser still sends "Bearer " with no
            // token.
            e.printStackTrace();

        }
        return access_token;
    }

    /**
     * Posts the caller's user JSON unchanged to /api/v2/users and returns the new user_id, or "".
     */
    private String createUser(String accessToken, String newUser){

        String userId="";
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        try {
            RequestBody body = RequestBody.create(JSON, newUser);


            Request request = new Request.Builder()
                    .url(mContext.getResources().getString(R.string.com_auth0_domain) + "/api/v2/users")
                    .header("Content-Type", "application/json")
                    .header( "authorization","Bearer "+accessToken)
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();

            // userId first holds the raw body and is then replaced by the parsed id.
            userId = response.body().string();

            JsonParser parse = new JsonParser();
            JsonElement jsonElement = parse.parse(userId);

            // An error answer, e.g. for an email already in use, has no user_id; the id is then "".
            userId = jsonElement.getAsJsonObject().has("user_id") ? jsonElement.getAsJsonObject().get("user_id").getAsString() : "";

        }catch (IOException e) {
            e.printStackTrace();

        }
        return userId;

    }

    /**
     * Wraps the metadata in an outer object, e.g. {"plan":"a"} becomes
     * {"user_metadata":{"plan":"a"}}, and returns the raw PATCH body. The metadata is parsed
     * before the try, so malformed JSON throws a Gson exception here.
     */
    private String updateMetadata(String userId, String accessToken, String userMetadata){

        String updatedUser="";
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();

        JsonParser parse = new JsonParser();
        JsonObject json = new JsonObject();
        JsonElement userMetadataJson = parse.parse(userMetadata);

        json.add("user_metadata", userMetadataJson);

        try {

            RequestBody body = RequestBody.create(JSON, json.toString());
            // When createUser returned "", this URL ends in "/api/v2/users/" with no id.
            Request request = new Request.Builder()
                    .url(mContext.getResources().getString(R.string.com_auth0_domain) + "/api/v2/users/" + userId)
                    .header("Content-Type", "application/json")
                    .header("authorization", "Bearer " + accessToken)
                    .patch(body)
                    .build();

            Response response = client.newCall(request).execute();
            // The raw body is what onPostExecute checks for user_id.
            updatedUser = response.body().string();



        }catch (IOException e) {
            e.printStackTrace();

        }

        return updatedUser;
    }



    /**
     * Runs on the UI thread, so calling the activity's methods directly is allowed here.
     */
    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // The raw body is logged on every outcome, including success.
        Log.e("ecgfs",response);

        // An error body from the PATCH has no user_id and is handled as a failed sign-up.
        if(!response.equals("") && new JsonParser().parse(response).getAsJsonObject().has("user_id")){
            ((ActivitySignUp)mContext).callbackAsyncSignUpAuth0();
        }else{
            Log.e("ecgfs","error on signup");
            // No account was made, so the form stays open with an error instead of going home.
            ((ActivitySignUp)mContext).signUpFailed();
            // Returning here skips turnOffDialog, so on failure only signUpFailed runs.
            return;
        }

        ((ActivitySignUp)mContext).turnOffDialog();
    }
}
