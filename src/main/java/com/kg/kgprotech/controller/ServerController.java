package com.kg.kgprotech.controller;

import java.io.IOException;

/**
 * Holds what the requests to the servers share: how many times a request that keeps failing is
 * sent before its caller gives up on it.
 */
public class ServerController {
    public static final int MAX_ATTEMPTS = 5;

    /**
     * Called before each sending of a request, with the number of times it was sent already.
     * Throws once that reaches MAX_ATTEMPTS, so the caller gives up as on a network failure.
     */
    public static void countAttempt(int attempts) throws IOException {
        if (attempts >= MAX_ATTEMPTS) {
            throw new IOException("No success after " + MAX_ATTEMPTS + " attempts");
        }
    }
}
