/*
 * Finds the newest last-known fix across enabled providers and reverse-geocodes it.
 * findLatelyLocation picks the fix on the caller's thread and fails at once if there is none.
 * Otherwise it geocodes on a new thread, because Geocoder blocks, and posts the success to the
 * main thread. It never requests a fresh fix, so onFail runs on the caller's thread while
 * onLocationSuccess runs on the main thread.
 */
package com.valdavio.littleant.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.valdavio.littleant.modle.Location;

import java.util.List;
import java.util.Locale;

/**
 * The device's most recent known position (any provider), with its street address when the
 * geocoder knows it. Fails when there is no fix or no location permission.
 */
public class LocationManager {
    private static LocationManager sInstance;
    private final Context mContext;
    /**
     * Bound to the main looper, so success callbacks run on the UI thread whatever thread made the
     * request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private LocationManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized LocationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationManager(context);
        }
        return sInstance;
    }

    public void findLatelyLocation(final ExLocationUtils.OnLocationSuccessListener listener) {
        // With no fix, onFail is called synchronously before this method returns.
        final android.location.Location fix = lastKnown();
        if (fix == null) {
            listener.onFail();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Location location = new Location();
                location.setLongitude(fix.getLongitude());
                location.setLatitude(fix.getLatitude());
                // Geocoding can block on the network, which is why it runs on this worker thread.
                location.setAddress(address(fix));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLocationSuccess(location);
                    }
                });
            }
        }).start();
    }

    private android.location.Location lastKnown() {
        android.location.LocationManager lm =
                (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        android.location.Location best = null;
        try {
            // getProviders(true) lists only enabled providers; the fix with the latest getTime
            // wins.
            for (String provider : lm.getProviders(true)) {
                android.location.Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private String address(android.location.Location fix) {
        try {
            List<Address> list = new Geocoder(mContext, Locale.CHINA).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                Address a = list.get(0);
                StringBuilder sb = new StringBuilder();
                // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is
                // skipped and "" is returned. Lines are joined without a separator.
                for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                    sb.append(a.getAddressLine(i));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
