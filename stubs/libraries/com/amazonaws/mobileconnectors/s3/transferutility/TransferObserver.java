/*
 * Stand-in for TransferObserver of the AWS Android SDK (see TransferUtility): hands the outcome
 * of one transfer to its listener.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {

    private final int id;
    private TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    void completed(long bytes) {
        if (listener != null) {
            listener.onProgressChanged(id, bytes, bytes);
            listener.onStateChanged(id, TransferState.COMPLETED);
        }
    }

    void failed(Exception ex) {
        if (listener != null) {
            listener.onError(id, ex);
        }
    }
}
