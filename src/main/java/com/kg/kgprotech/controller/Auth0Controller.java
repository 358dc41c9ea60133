/*
 * Reads stored Auth0 tokens from the local preferences table and renews them at most once per
 * calendar day. getAccessToken and getRefreshToken read one column from the first preferences row,
 * returning "" when there is no row. refreshToken starts RefreshAcessTokenTask, which compares the
 * stored Timestamp with today and, on a different day, posts a refresh_token grant to the Auth0
 * /oauth/token endpoint. A 200 reply replaces the preferences row with the new access and ID
 * tokens while keeping the refresh token that was sent.
 */
package com.kg.kgprotech.controller;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kg.kgprotech.R;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;

public class Auth0Controller {

    private Context mContext;

    public Auth0Controller(Context context){
        this.mContext=context;
    }

    /**
     * Moves to the first row before reading; an empty table or a null cursor yields "" instead of
     * a cursor read.
     */
    public String getRefreshToken(){
        DataBaseController db = new DataBaseController(mContext);
        String refreshToken;
        Cursor cursor = db.readAllPreferences();
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0){
                refreshToken="";
            }else {
                refreshToken = cursor.getString(cursor.getColumnIndex("RefreshToken"));
            }
        }else {
            refreshToken="";
        }
        return refreshToken;
    }

    /**
     * Same lookup as getRefreshToken but for the AccessToken column; an empty result means a
     * caller such as UpdateStudentAccountSwipe sends "Bearer " with no token.
     */
    public String getAccessToken(){
        DataBaseController db = new DataBaseController(mContext);
        String accessToken;
        Cursor cursor = db.readAllPreferences();
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0){
                accessToken="";
            }else {
                accessToken = cursor.getString(cursor.getColumnIndex("AccessToken"));
            }
        }else {
            accessToken="";
        }
        return accessToken;
    }

    /**
     * Returns at once; the new tokens are stored later on the background thread, so a
     * getAccessToken call right after this may still see the old token.
     */
    public void refreshToken(){
        RefreshAcessTokenTask refreshTask = new RefreshAcessTokenTask();
        refreshTask.execute();
    }

    /**
     * Non-static inner class, so it reads the enclosing instance's mContext.
     */
    class RefreshAcessTokenTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... voids) {
            DataBaseController db = new DataBaseController(mContext);

            Cursor cursor = db.readAllPreferences();
            if (cursor != null)
            {
                cursor.moveToFirst();
                // With no stored preferences there is nothing to refresh and no request is sent.
                if (cursor.getCount()==0){

                }else {
                    // Timestamp holds epoch milliseconds as text; a non-numeric value throws
                    // NumberFormatException here.
                    long x = Long.parseLong(cursor.getString(cursor.getColumnIndex("Timestamp")));
                    // The check uses the device's local calendar date, not elapsed time: a token
                    // stored at 23:59 is refreshed at 00:01 the next day, while one stored at
                    // 00:01 is not refreshed at 23:59 the same day.
                    Calendar today = Calendar.getInstance();
                    Calendar timeCal = Calendar.getInstance();
                    timeCal.setTimeInMillis(x);
                    // Tokens are refreshed only when they were stored on a different day
                    if (today.get(Calendar.YEAR) == timeCal.get(Calendar.YEAR) &&
                            today.get(Calendar.MONTH) == timeCal.get(Calendar.MONTH) &&
                            today.get(Calendar.DAY_OF_MONTH) == timeCal.get(Calendar.DAY_OF_MONTH) ) {

                    } else {
                        // Resolves to the inner private refreshToken below, which makes the
                        // network call on this background thread, not to the outer method that
                        // would start another task.
                        refreshToken();

                    }
                }

            }
            return null;
        }
        private void refreshToken(){
            try {
                DataBaseController db = new DataBaseController(mContext);
                OkHttpClient client = new OkHttpClient();
                final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                String url =mContext.getString(R.string.com_auth0_domain)+"/oauth/token";
                Auth0Controller ac = new Auth0Controller(mContext);
                // The currently stored refresh token is sent as the grant; if none is stored, ""
                // is sent.
                String refreshToken = ac.getRefreshToken();
                JsonObject jObject = new JsonObject();
                jObject.addProperty("grant_type","refresh_token");
                jObject.addProperty("client_id",mContext.getString(R.string.com_auth0_client_id));
                jObject.addProperty("client_secret",mContext.getString(R.string.com_auth0_client_secret));
                jObject.addProperty("refresh_token",refreshToken);

                String stringBody = jObject.toString();
                RequestBody body = RequestBody.create(JSON,stringBody);

                Request request = new Request.Builder()
                        .url(url)
                        .header("Content-Type","application/json")
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                String responseString = response.body().string();
                int code = response.code();
                // Only a 200 changes storage; any other code leaves the existing tokens in place
                // and nothing retries.
                if (code==200){
                    JsonParser parse = new JsonParser();
                    JsonObject tokenJsonObject = parse.parse(responseString).getAsJsonObject();
                    String accessToken = tokenJsonObject.get("access_token").getAsString();
                    String idToken = tokenJsonObject.get("id_token").getAsString();
                    // Delete then insert keeps a single preferences row; the refresh token written
                    // back is the one sent, because the reply's refresh_token field is never read.
                    db.deleteAllPreferences();
                    db.insertPreference(accessToken,idToken,refreshToken);
                }
                // Logs the status code for every answered request, successful or not.
                Log.e("","Tokens"+code);
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }
}
