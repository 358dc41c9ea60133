/*
 * Stand-in for Utils of the aakira ExpandableLayout library (com.github.aakira.expandablelayout),
 * which no Maven registry serves: builds the interpolator that an animation asks for by number.
 */
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {

    public static final int LINEAR_INTERPOLATOR = 0;

    /** Only linear motion is provided here, so every interpolator number moves linearly. */
    public static TimeInterpolator createInterpolator(int interpolatorType) {
        return new LinearInterpolator();
    }
}
