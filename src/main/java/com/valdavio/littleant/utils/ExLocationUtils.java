/*
 * Holds the callback for location lookups: onLocationSuccess gets the found location, and onFail
 * is called when none is found.
 */
package com.valdavio.littleant.utils;

import com.valdavio.littleant.modle.Location;

/**
 * Callback of LocationManager.findLatelyLocation.
 */
public class ExLocationUtils {

    public interface OnLocationSuccessListener {
        void onLocationSuccess(Location location);

        void onFail();
    }
}
