/*
 * Shows a server web page of quizzes one user has answered and lets page scripts, through a bridge
 * named phone, open a quiz's message list or resume its chat. A resumed chat is opened as an
 * anonymous subclass whose onDestroy reloads this page, so the list reflects changes made in the
 * chat.
 */
package com.valdavio.littleant.quiz;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.valdavio.littleant.App;
import com.valdavio.littleant.NoActionWebViewFragment;
import com.valdavio.littleant.QuizMessagesFragment;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.Quiz;

/**
 * The constructor takes a userId, so the lint check for a no-argument fragment constructor is
 * turned off.
 */
@SuppressLint("ValidFragment")
public class UserAnsweredQuizFragment extends NoActionWebViewFragment {

    public UserAnsweredQuizFragment(long userId) {
        // userId 42 loads PHONE_SERVICE_ROOT + "/quiz/getUserAnsweredQuiz/42".
        super(App.PHONE_SERVICE_ROOT + "/quiz/getUserAnsweredQuiz/" + userId);
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        addJavascriptInterface(new MyJavascriptInterface(this), "phone");
    }

    private class MyJavascriptInterface extends JSInterface {

        public MyJavascriptInterface(BaseFragment fragment) {
            super(fragment);
        }

        @JavascriptInterface
        public void showQuizMessages(String quizId) {

            // The page passes the id as text; Long.valueOf throws NumberFormatException if it is
            // not a whole number.
            UserAnsweredQuizFragment.this.startFragment(new QuizMessagesFragment(Long.valueOf(quizId)));
        }

        @JavascriptInterface
        public void continueSolve(String quizString) {

            // A new anonymous subclass per call lets the chat's onDestroy reach back to this
            // fragment.
            UserAnsweredQuizFragment.this.startFragment(new QuizChatFragment(JSON.parseObject(quizString, Quiz.class)) {
                @Override
                public void onDestroy() {
                    super.onDestroy();
                    // reload this list once the chat is closed
                    UserAnsweredQuizFragment.this.reload();
                }
            });
        }
    }
}
