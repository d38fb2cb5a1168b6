/*
 * Runs in the background, listening on the message socket for quizzes and storing them through
 * BusinessService. A new quiz of type 0 also plays a prompt sound, chosen by course and subject
 * type and then read from a local cache or downloaded first. New or pending quizzes raise a
 * notification when the main activity is missing or paused. State changes only update the stored
 * quiz. The listener is added in onCreate; a socket error stops the service, and onDestroy
 * disconnects the socket and removes the listener.
 */
package com.valdavio.littleant.quiz.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.valdavio.littleant.App;
import com.valdavio.littleant.LittleAntActivity;
import com.valdavio.littleant.R;
import com.valdavio.littleant.modle.Quiz;
import com.valdavio.littleant.quiz.utils.AudioReader;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.List;

public class QuizReceiveService extends Service implements OnWSListener {

    /**
     * Returning null means clients cannot bind; the service works only when started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is used so the listener does not depend on any activity.
        MsgConnection.getInstance(getApplicationContext()).addWSListener(this);
    }

    @Override
    public void onMessage(JsonProtocol protocol) {
        if(protocol.getCommand().equals("makeSubjectQuiz")){
            Quiz quiz = protocol.getObject("quiz", Quiz.class);
            // Only type 0 quizzes play a sound; every quiz in this branch is still saved and may
            // notify.
            if(quiz.getType()==0){
                onReceiveSubjectQuiz(quiz);
            }
            BusinessService.getInstance(getApplicationContext()).saveOrUpdateQuiz(quiz);
            checkAndShowNotification();
        } else if(protocol.getCommand().equals("unrecievedQuizes")){
            // The list is saved in one call; the notification check runs even when the list is
            // null or empty.
            List<Quiz> quizes = protocol.getArray("quizes", Quiz.class);
            if(quizes!=null&&quizes.size()>0){
                BusinessService.getInstance(getApplicationContext()).saveOrUpdateQuiz(quizes);
            }
            checkAndShowNotification();
        } else if(protocol.getCommand().equals("quizStateChange")){
            // The id is parsed from its string form and the state is read as an Integer; only the
            // stored quiz changes, with no notification.
            long quizId =Long.valueOf(protocol.get("quizId").toString());
            int state = protocol.getObject("state", Integer.class);
            BusinessService.getInstance(getApplicationContext()).updateQuizState(quizId, state);
        }

    }

    /**
     * When the main activity is showing and not paused, no notification is shown.
     */
    private void checkAndShowNotification() {
        LittleAntActivity activity = App.getInstance(getApplicationContext()).getMainActivity();
        if(activity==null||activity.isPaused())
            showQuizNotification(getApplicationContext());
    }
    @SuppressLint("NewApi")
    private static void showQuizNotification(Context context) {
        NotificationManager notificationMamager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                .setTicker("有新的提问单子").setWhen(System.currentTimeMillis())
                .setContentTitle("小蚂蚁移动教学").setContentText("有新的提问单子");
        // From API 26 a notification needs a channel; the quiz channel is created on each call,
        // and creating an existing channel again is allowed.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            notificationMamager.createNotificationChannel(new android.app.NotificationChannel("quiz", "提问单", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("quiz");
        }
        Notification notification = builder.build();
        // Assigning rather than adding sets auto-cancel as the only flag, so a tap removes the
        // notification; DEFAULT_ALL uses the default sound, vibration and lights.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;
        Intent intent =null;
        try {
             // The target activity is looked up by class name at run time.
             intent = new Intent(context, Class.forName("com.valdavio.littleant.MainActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        intent.putExtra("toQuizPool", "toQuizPool");
        // With request code 0 and FLAG_UPDATE_CURRENT, later notifications reuse one PendingIntent
        // and replace its extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pIntent;
        // The id is always the same resource value, so a new notification replaces the previous
        // one instead of adding another.
        notificationMamager.notify(com.wc.library.R.string.app_name, notification);
    }

    /**
     * A null URL, meaning no course and type matched, plays nothing. The cache file is named after
     * the URL's last path part: .../quiz_audio/wuli_xuanze.wav is saved as wuli_xuanze.wav in
     * App.getSaveFolder(). Later quizzes for the same course and type play from disk.
     */
    private void readAudio(String url) {
        if (url != null) {
            File audioFile = new File(App.getSaveFolder(), new File(url).getName());
            if (audioFile.exists()) {
                AudioReader.getInstance().startPlay(audioFile.getAbsolutePath());
            } else {
                HttpUtils httpUtils = new HttpUtils();
                // Downloads to the cache path, so the next call finds the file; a failed download
                // is ignored and plays nothing.
                httpUtils.download(url, audioFile.getAbsolutePath(), new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        AudioReader.getInstance().startPlay(responseInfo.result.getAbsolutePath());
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {

                    }
                });
            }
        }
    }

    private void onReceiveSubjectQuiz(Quiz quiz) {
        String url = buildAudioUrl(quiz);
        readAudio(url);
    }

    /**
     * Checks course names in a fixed order by substring, and the first match wins; inside a
     * course, MC and C share one file, S and J each have their own. Example: a course containing
     * 物理 with type "S" gives PHONE_SERVICE_ROOT + "/quiz_audio/wuli_jianda.wav". A matched course
     * with any other type, or an unmatched course, returns null.
     */
    private String buildAudioUrl(Quiz quiz) {
        String course = quiz.getSubject().getCourse();
        String type = quiz.getSubject().getSubjectType();

        String url = null;
        // A null course gets the dili_xuanze file for every type.
        if (course == null) {
            url = App.PHONE_SERVICE_ROOT + "/quiz_audio/dili_xuanze.wav";
        } else if (course.indexOf("地理") != -1) {
            if ("MC".equals(type) || "C".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/dili_xuanze.wav";
            } else if ("S".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/dili_jianda.wav";
            } else if ("J".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/dili_panduan.wav";
            }
        } else if (course.indexOf("化学") != -1) {
            if ("MC".equals(type) || "C".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/huaxue_xuanze.wav";
            } else if ("S".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/huaxue_jianda.wav";
            } else if ("J".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/huaxue_panduan.wav";
            }
        } else if (course.indexOf("历史") != -1) {
            if ("MC".equals(type) || "C".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/lishi_xuanze.wav";
            } else if ("S".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/lishi_jianda.wav";
            } else if ("J".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/lishi_panduan.wav";
            }
        } else if (course.indexOf("生物") != -1) {
            if ("MC".equals(type) || "C".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/shengwu_xuanze.wav";
            } else if ("S".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/shengwu_jianda.wav";
            } else if ("J".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/shengwu_panduan.wav";
            }
        } else if (course.indexOf("数学") != -1) {
            if ("MC".equals(type) || "C".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/shuxue_xuanze.wav";
            } else if ("S".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/shuxue_jianda.wav";
            } else if ("J".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/shuxue_panduan.wav";
            }
        } else if (course.indexOf("物理") != -1) {
            if ("MC".equals(type) || "C".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/wuli_xuanze.wav";
            } else if ("S".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/wuli_jianda.wav";
            } else if ("J".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/wuli_panduan.wav";
            }
        } else if (course.indexOf("英语") != -1) {
            if ("MC".equals(type) || "C".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/yingyu_xuanze.wav";
            } else if ("S".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/yingyu_jianda.wav";
            } else if ("J".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/yingyu_panduan.wav";
            }
        } else if (course.indexOf("语文") != -1) {
            if ("MC".equals(type) || "C".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/yuwen_xuanze.wav";
            } else if ("S".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/yuwen_jianda.wav";
            } else if ("J".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/yuwen_panduan.wav";
            }
        } else if (course.indexOf("政治") != -1) {
            if ("MC".equals(type) || "C".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/zhengzhi_xuanze.wav";
            } else if ("S".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/zhengzhi_jianda.wav";
            } else if ("J".equals(type)) {
                url = App.PHONE_SERVICE_ROOT + "/quiz_audio/zhengzhi_panduan.wav";
            }
        }

        return url;
    }

    @Override
    public void onConnect(boolean success) {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onWarn(String message) {

    }

    /**
     * A socket error ends the service, which leads to onDestroy.
     */
    @Override
    public void onError(String message) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects the connection returned by getInstance, the same call the quiz fragments use
        // to register their listeners.
        MsgConnection.getInstance(getApplicationContext()).disconnect();
        MsgConnection.getInstance(getApplicationContext()).removeWSListener(this);
    }
}
