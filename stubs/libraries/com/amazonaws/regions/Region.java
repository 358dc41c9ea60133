/*
 * Stand-in for Region of the AWS Android SDK (see AmazonS3Client): the local folder of the S3
 * stand-in has no regions, so a region only stands for its name.
 */
package com.amazonaws.regions;

public class Region {

    private Region() {
    }

    public static Region getRegion(Regions name) {
        return new Region();
    }
}
