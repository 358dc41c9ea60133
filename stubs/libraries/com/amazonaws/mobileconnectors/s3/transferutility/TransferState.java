/*
 * Stand-in for TransferState of the AWS Android SDK (see TransferUtility).
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    COMPLETED
}
