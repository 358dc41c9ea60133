/*
 * Stand-in for the Cognito credentials provider of the AWS Android SDK. The served SDK reaches
 * only Amazon's hosts, so here the S3 calls go to the local folder of AmazonS3Client and need no
 * credentials; this class only keeps the constructor that the app calls.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
