/*
 * Stand-in for the region names of the AWS Android SDK (see AmazonS3Client): the one region that
 * the app names.
 */
package com.amazonaws.regions;

public enum Regions {
    EU_WEST_1
}
