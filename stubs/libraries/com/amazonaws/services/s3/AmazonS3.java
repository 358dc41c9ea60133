/*
 * Stand-in for the S3 client interface of the AWS Android SDK (see AmazonS3Client).
 */
package com.amazonaws.services.s3;

import com.amazonaws.regions.Region;

public interface AmazonS3 {

    void setRegion(Region region);
}
