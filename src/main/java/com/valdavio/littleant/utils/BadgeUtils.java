/*
 * Counts and clears the quiz-pool badge by comparing quiz ids from
 * BusinessService.getReceivedQuizes with a per-user "seen" id kept in SharedPreferences.
 * getQuizBadge counts quizzes whose id is above the stored value, and removeQuizBadge raises the
 * stored value to the largest id received. Both rely on newer quizzes having larger ids, and on
 * key() naming the user logged in at the time of the call.
 */
package com.valdavio.littleant.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.VolleyError;
import com.valdavio.littleant.App;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.modle.Quiz;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.BusinessService;

import java.util.List;

/**
 * The quiz-pool badge: how many received quizzes (stored by BusinessService) arrived after the
 * teacher last opened the pool. removeQuizBadge marks every stored quiz as seen.
 */
public class BadgeUtils {
    private static BadgeUtils sInstance;
    private final Context mContext;

    private BadgeUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BadgeUtils getInstance(Context context) {
        // Rebuilt when the application context changes, so the stored context always belongs to
        // the caller's application.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new BadgeUtils(context);
        }
        return sInstance;
    }

    /** Answers with the number of unseen quizzes. */
    public void getQuizBadge(final ObjectRequest<Integer, QXResponse<Integer>> request) {
        // Read once before the request. Example: seen 40 and received ids 38, 41, 45 give a count
        // of 2.
        final long seen = prefs().getLong(key(), 0);
        BusinessService.getInstance(mContext).getReceivedQuizes(new ObjectRequest<Quiz, QXResponse<List<Quiz>>>() {
            @Override
            public void onResponse(QXResponse<List<Quiz>> response) {
                int count = 0;
                if (response.getResult() != null) {
                    for (Quiz quiz : response.getResult()) {
                        if (quiz.getId() > seen) {
                            count++;
                        }
                    }
                }
                request.onResponse(new QXResponse<Integer>(count));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request shows no badge (0) instead of passing the error on.
                request.onResponse(new QXResponse<Integer>(0));
            }
        });
    }

    public void removeQuizBadge() {
        BusinessService.getInstance(mContext).getReceivedQuizes(new ObjectRequest<Quiz, QXResponse<List<Quiz>>>() {
            @Override
            public void onResponse(QXResponse<List<Quiz>> response) {
                // Starting from the stored value and taking the maximum means the mark never moves
                // backwards, even when the list is empty or shorter.
                long max = prefs().getLong(key(), 0);
                if (response.getResult() != null) {
                    for (Quiz quiz : response.getResult()) {
                        max = Math.max(max, quiz.getId());
                    }
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                prefs().edit().putLong(key(), max).apply();
            }
        });
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("quiz_badge", Context.MODE_PRIVATE);
    }

    private String key() {
        LoginUser user = App.getInstance(mContext).getLoginUsers();
        // With no logged-in user, state is kept under the shared key "seen_0".
        return "seen_" + (user == null ? 0 : user.getColUid());
    }
}
