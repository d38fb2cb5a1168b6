/*
 * Shows a server web page listing quizzes for one user and keeps it in step with the message
 * socket. Once the activity is ready it registers a script bridge named phone and a socket
 * listener, then loads stored received quizzes after a one-second delay. Each socket command is
 * turned into a script call on the page, such as appendQuiz or updateQuizState. Page scripts call
 * back through the bridge to grab a quiz or to start and stop receiving, and the replies come back
 * through onMessage. The listener is removed in onDestroy.
 */
package com.valdavio.littleant.quiz;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.android.volley.VolleyError;
import com.valdavio.littleant.App;
import com.valdavio.littleant.NoActionWebViewFragment;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.Quiz;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.utils.ExLog;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.util.List;

/**
 * Turns off the lint check for fragments without a no-argument constructor, since this one needs
 * the userId.
 */
@SuppressLint("ValidFragment")
public class QuizPoolFragment extends NoActionWebViewFragment implements OnWSListener {

    /**
     * The URL is fixed here; userId 42 loads PHONE_SERVICE_ROOT + "/quiz/quizPool/42".
     */
    public QuizPoolFragment(long userId) {
        super(App.PHONE_SERVICE_ROOT + "/quiz/quizPool/" + userId);
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // Page scripts reach the bridge methods as phone.grabQuiz, phone.startRecieveQuiz and so
        // on.
        addJavascriptInterface(new MyJavascriptInterface(this), "phone");
        // From here on, every socket message reaches onMessage until the listener is removed in
        // onDestroy.
        MsgConnection.getInstance(getActivity()).addWSListener(this);


        initReceivedQuizes();
    }

    @Override
    public boolean refreshable() {
        return false;
    }

    /**
     * Shows the loading dialog, waits 1000 ms, then asks BusinessService for the stored received
     * quizzes; both the success and error callbacks dismiss the dialog.
     */
    private void initReceivedQuizes() {
        showLoadingDialog();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                BusinessService.getInstance(QuizPoolFragment.this.getActivity()).getReceivedQuizes(new ObjectRequest<Quiz, QXResponse<List<Quiz>>>() {

                    @Override
                    public void onResponse(QXResponse<List<Quiz>> quizs) {
                        QuizPoolFragment.this.dismissLoadingDialog();

                        List<Quiz> quizesArray = quizs.getResult();

                        // A null or empty result leaves the page unchanged.
                        if (quizesArray != null && quizesArray.size() > 0) {
                            ExLog.e("quizes:" + JSON.toJSONString(quizesArray, SerializerFeature.DisableCircularReferenceDetect));
                            for (Quiz s : quizesArray) {

                                // Each quiz is written as JSON inside a script call, e.g.
                                // appendQuiz({...});. DisableCircularReferenceDetect makes
                                // fastjson write repeated objects in full instead of as $ref
                                // markers, which the page could not read as plain objects.
                                QuizPoolFragment.this.execute("appendQuiz(" + JSON.toJSONString(s, SerializerFeature.DisableCircularReferenceDetect) + ");");
                            }

                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the dialog is closed; nothing is added to the page.
                        QuizPoolFragment.this.dismissLoadingDialog();
                    }
                });
            }
        }, 1000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MsgConnection.getInstance(getActivity()).removeWSListener(this);
    }

    /**
     * Chooses a branch by comparing the command string; a command that matches none is ignored.
     */
    @Override
    public void onMessage(JsonProtocol protocol) {
        if (protocol.getCommand().equals("startRecieveQuiz")) {
            dismissLoadingDialog();
            // success is true only when the key exists and holds true; a missing key counts as
            // failure and the page is not told.
            boolean success = protocol.has("success") && protocol.getObject("success", Boolean.class);
            if (success)
                execute("recieveStarted();");
        } else if (protocol.getCommand().equals("stopRecieveQuiz")) {
            dismissLoadingDialog();
            boolean success = protocol.has("success") && protocol.getObject("success", Boolean.class);
            if (success)
                execute("recieveStopped();");
        } else if (protocol.getCommand().equals("unrecievedQuizes")) {
            // Appends each quiz the same way as the initial load; a null or empty list adds
            // nothing.
            List<Quiz> quizes = protocol.getArray("quizes", Quiz.class);
            if (quizes != null && quizes.size() > 0) {
                for (Quiz s : quizes) {

                    execute("appendQuiz(" + JSON.toJSONString(s, SerializerFeature.DisableCircularReferenceDetect) + ");");
                }
            }
        } else if (protocol.getCommand().equals("quizStateChange")) {
            Quiz quiz = protocol.getObject("quiz", Quiz.class);
            execute("updateQuizState(" + JSON.toJSONString(quiz, SerializerFeature.DisableCircularReferenceDetect) + ");");
        } else if (protocol.getCommand().equals("grabQuiz")) {
            // Reply to the grabQuiz request sent from the bridge; on success the quiz is saved
            // locally before the chat screen opens, and on failure nothing happens.
            boolean success = protocol.has("success") && protocol.getObject("success", Boolean.class);
            if (success) {
                Quiz quiz = protocol.getObject("quiz", Quiz.class);
                BusinessService.getInstance(getActivity()).saveOrUpdateQuiz(quiz);
                startFragment(new QuizChatFragment(quiz));
            }
        } else if (protocol.getCommand().equals("makeSubjectQuiz")) {
            Quiz quiz = protocol.getObject("quiz", Quiz.class);
            execute("appendQuiz(" + JSON.toJSONString(quiz, SerializerFeature.DisableCircularReferenceDetect) + ");");
        } else if (protocol.getCommand().equals("appendQuizAntCoin")) {
            // Both numbers are parsed from their string forms, so a number or a numeric string
            // works; quizId 7 and antCoin 5 give updateQuizAntCoin(7,5);.
            long quizId = Long.valueOf(protocol.get("quizId").toString());
            int antCoin = Integer.valueOf(protocol.get("antCoin").toString());

            execute("updateQuizAntCoin(" + quizId + "," + antCoin + ");");
        }
    }

    @Override
    public void onWarn(String warn) {
        ToastUtils.getInstance(getActivity()).show(warn);
    }

    @Override
    public void onError(String error) {
        // The dialog's click handler closes this fragment, so a socket error ends the screen.
        showMessageDialog(error, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuizPoolFragment.this.finish();
            }
        });
    }

    @Override
    public void onConnect(boolean connected) {

    }

    @Override
    public void onClose() {

    }

    private class MyJavascriptInterface extends JSInterface {

        public MyJavascriptInterface(BaseFragment fragment) {
            super(fragment);
        }

        @JavascriptInterface
        public void grabQuiz(String quizId) {
            // quizId is sent as the string the page gave; the result comes back in onMessage under
            // grabQuiz.
            JsonProtocol protocol = new JsonProtocol("grabQuiz");
            protocol.put("quizId", quizId);
            MsgConnection.getInstance(QuizPoolFragment.this.getActivity()).send(protocol);
        }

        @JavascriptInterface
        public void continueSolve(String quizString) {

            // The page supplies the whole quiz as JSON, so the chat opens without a round trip to
            // the server.
            QuizPoolFragment.this.startFragment(new QuizChatFragment(JSON.parseObject(quizString, Quiz.class)));
        }

        @JavascriptInterface
        public void stopRecieveQuiz() {
            // The loading dialog stays up until the stopRecieveQuiz reply reaches onMessage.
            QuizPoolFragment.this.showLoadingDialog();
            JsonProtocol protocol = new JsonProtocol("stopRecieveQuiz");
            MsgConnection.getInstance(QuizPoolFragment.this.getActivity()).send(protocol);
            // Stored received quizzes are cleared right after sending, without waiting for the
            // reply.
            BusinessService.getInstance(QuizPoolFragment.this.getActivity()).clearReceivedQuizes();
        }

        @JavascriptInterface
        public void startRecieveQuiz() {
            // The dialog is dismissed when the startRecieveQuiz reply arrives, whatever its
            // success value.
            QuizPoolFragment.this.showLoadingDialog();
            JsonProtocol protocol = new JsonProtocol("startRecieveQuiz");
            MsgConnection.getInstance(QuizPoolFragment.this.getActivity()).send(protocol);
        }
    }

}
