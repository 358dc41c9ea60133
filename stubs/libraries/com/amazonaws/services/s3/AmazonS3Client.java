/*
 * Stand-in for AmazonS3Client of the AWS Android SDK. The served SDK reaches only Amazon's hosts
 * through a Cognito identity pool, so here it could only fail. This stand-in keeps each bucket as
 * a folder under FOLDER on this machine, and each object as a file named by its key there; the
 * stand-in REST server serves that folder over HTTP.
 */
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

import java.io.File;

public class AmazonS3Client implements AmazonS3 {

    /** Where the buckets are kept: the folder named by the system property s3.folder. */
    public static final File FOLDER = new File(System.getProperty("s3.folder",
            new File(System.getProperty("java.io.tmpdir"), "s3-stand-in").getPath()));

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    @Override
    public void setRegion(Region region) {
    }

    /** The file that holds the object under this key in this bucket. */
    public File objectFile(String bucket, String key) {
        return new File(new File(FOLDER, bucket), key);
    }
}
