/*
 * Stand-in for TransferUtility of the AWS Android SDK, working on the local folder of the
 * AmazonS3Client stand-in. An upload copies the file to bucket/key there and a download copies it
 * back, on a background thread; the outcome reaches the listener on the main thread: COMPLETED,
 * or onError when the file to copy isn't there.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger ids = new AtomicInteger();

    private final AmazonS3Client s3;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public TransferUtility(AmazonS3 s3, Context context) {
        this.s3 = (AmazonS3Client) s3;
    }

    public TransferObserver upload(String bucket, String key, File file) {
        return copy(file, s3.objectFile(bucket, key));
    }

    public TransferObserver download(String bucket, String key, File file) {
        return copy(s3.objectFile(bucket, key), file);
    }

    private TransferObserver copy(final File from, final File to) {
        final TransferObserver observer = new TransferObserver(ids.incrementAndGet());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    to.getAbsoluteFile().getParentFile().mkdirs();
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    final long bytes = to.length();
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.completed(bytes);
                        }
                    });
                } catch (final IOException ex) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.failed(ex);
                        }
                    });
                }
            }
        }).start();
        return observer;
    }
}
