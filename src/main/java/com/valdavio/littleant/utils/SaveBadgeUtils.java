package com.valdavio.littleant.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unread counts shown on the home tabs: unread messages per sender, and the ids of unread biu
 * popups the server reports.
 */
public class SaveBadgeUtils {
    private static SaveBadgeUtils sInstance;
    private final SharedPreferences mPrefs;
    private final Set<Long> mBius = new HashSet<>();

    private SaveBadgeUtils(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("save_badge", Context.MODE_PRIVATE);
    }

    public static synchronized SaveBadgeUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SaveBadgeUtils(context);
        }
        return sInstance;
    }

    /** Unread messages from all senders. */
    public int getBadgeCount() {
        int count = 0;
        for (Map.Entry<String, ?> e : mPrefs.getAll().entrySet()) {
            if (e.getValue() instanceof Integer) {
                count += (Integer) e.getValue();
            }
        }
        return count;
    }

    /** count of uid's messages were read. */
    public void removeBadgeCount(long uid, int count) {
        int left = mPrefs.getInt("u" + uid, 0) - count;
        if (left > 0) {
            mPrefs.edit().putInt("u" + uid, left).apply();
        } else {
            mPrefs.edit().remove("u" + uid).apply();
        }
    }

    public synchronized void webServiceUpdateBiu(Long biuId) {
        mBius.add(biuId);
    }

    public synchronized int getBiuBadgeCount() {
        return mBius.size();
    }

    public synchronized void clearBiu() {
        mBius.clear();
    }
}
