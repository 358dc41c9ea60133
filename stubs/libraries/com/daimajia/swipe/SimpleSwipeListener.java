/*
 * Stand-in for SimpleSwipeListener of the AndroidSwipeLayout library (com.daimajia.swipe), which
 * no Maven registry serves: a SwipeLayout listener to override as needed.
 */
package com.daimajia.swipe;

public class SimpleSwipeListener {

    /** Called when a swipe has revealed the whole bottom view. */
    public void onOpen(SwipeLayout layout) {
    }
}
