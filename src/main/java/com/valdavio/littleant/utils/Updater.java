/*
 * Checks for an update off the main thread and offers it on the main thread. checkForUpdate builds
 * the query from the installed versionCode, and a worker thread fetches and parses the reply. Only
 * an offer whose versionCode is above the installed one is posted back as a dialog. The dialog is
 * skipped if the activity is dead by then. Its positive button opens the offer's url with
 * ACTION_VIEW and shows a toast when that fails. A network or parse failure ends the check
 * silently.
 */
package com.valdavio.littleant.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server whether a newer build exists for this app type (3, or 13 for HanWang devices):
 * GET PHONE_SERVICE_ROOT/version/check?type=&versionCode=. A null result means no update; an
 * offered one ({versionCode, versionName, url, description}) is proposed in a dialog whose
 * 立即更新 opens the download link.
 */
public class Updater {

    public static void checkForUpdate(final Activity activity, final int type) {
        // Built on the caller's thread but bound to the main looper, so whatever the worker posts
        // runs on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        final int versionCode = versionCode(activity);
        final String url = App.PHONE_SERVICE_ROOT + "/version/check?type=" + type + "&versionCode=" + versionCode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject offer = fetch(url);
                // With version 12 installed, an offer of 12 or lower ends the check and 13 shows
                // the dialog. A missing versionCode reads as 0, so it is never taken as newer.
                if (offer == null || offer.getIntValue("versionCode") <= versionCode) {
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        offer(activity, offer);
                    }
                });
            }
        }).start();
    }

    private static void offer(final Activity activity, final JSONObject offer) {
        // The network round trip can outlast the activity, so the offer is dropped once the
        // activity can no longer host a dialog.
        if (ActivityUtils.getInstance().isDead(activity)) {
            return;
        }
        String desc = offer.getString("description");
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + offer.getString("versionName"))
                .setMessage(desc == null ? "是否立即更新？" : desc)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offer.getString("url"))));
                        } catch (Exception e) {
                            ToastUtils.getInstance(activity).show("无法打开下载地址");
                        }
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    private static int versionCode(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Falls back to 0 when the package info cannot be read, so any positive offered
            // versionCode counts as newer.
            return 0;
        }
    }

    /** The reply's result object, or null for no update, a failure or an unreadable reply. */
    private static JSONObject fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            JSONObject reply = JSON.parseObject(out.toString("UTF-8"));
            return reply != null && reply.getBooleanValue("success") ? reply.getJSONObject("result") : null;
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnecting in finally releases the connection after a success and after every
            // failure alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
