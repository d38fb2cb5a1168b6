/*
 * Main screen that starts background work, turns shared links into share options, shows incoming
 * biu messages as a top popup, and routes notification and new-intent extras to fragments.
 * onCreate registers a receiver that logs the user out on broadcast and starts the quiz and task
 * services. It then schedules, each 500 ms later, the home tab fragment, notification handling and
 * the recording-stop prompt. Shared text goes from shareIntent to showShareWindow, with
 * getAllHtmlAndTitle fetching a page title when the text is only a URL. The share dialog, the
 * popup and the receiver live in fields; onDestroy releases the popup and the receiver.
 */
package com.valdavio.littleant;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.context.service.MsgService;
import com.valdavio.littleant.modle.Biu;
import com.valdavio.littleant.modle.ChatGroup;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.ShareUser;
import com.valdavio.littleant.modle.Topic;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.quiz.QuizPoolFragment;
import com.valdavio.littleant.quiz.service.QuizReceiveService;
import com.valdavio.littleant.utils.BadgeUtils;
import com.valdavio.littleant.utils.DateUtil;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.ForceRebootUtils;
import com.valdavio.littleant.utils.HtmlUtil;
import com.valdavio.littleant.utils.NotificationUtils;
import com.valdavio.littleant.utils.SaveBadgeUtils;
import com.valdavio.littleant.utils.SystemUtil;
import com.valdavio.littleant.utils.TextViewUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.utils.Updater;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.keyboard.utils.TextBrowUtils;

import java.sql.Timestamp;
import java.util.List;

public class MainActivity extends LittleAntActivity {
    /**
     * Created on first use by showShareWindow and reused for later shares; each call replaces its
     * content view with a newly inflated layout.
     */
    private AlertDialog          dialog;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * this activity exists.
     */
    private FinishSingleActivityReceiver finishReceiver;
    /**
     * Holds at most one biu popup: showPopupWindow dismisses and drops the previous one before
     * building a new one, and onDestroy dismisses it if it is still showing.
     */
    private PopupWindow window;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action string must match the sender's exactly, spelling included, or the broadcast
        // never reaches this receiver.
        finishReceiver = new FinishSingleActivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finishSignleActivity");
        registerReceiver(finishReceiver,intentFilter);
        // The force-reboot flag is cleared as soon as this activity is created, so later reads
        // return false.
        if(ForceRebootUtils.getInstance(this).isForceReboot()){
            ForceRebootUtils.getInstance(this).setForceReboot(false);
        }
        //设置Quiz接收服务
        startQuizReceiveService();
        //检查更新
        if(BaseActivity.isHanWangType(this)){
            Updater.checkForUpdate(this,13);
        }
        else{
            Updater.checkForUpdate(this,3);
        }
        //启动首页
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startFragment(new IndexTabHostFragment() );
            }
        }, 500);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                invokeNotificationAction(getIntent());
            }
        }, 500);
        postDelayed(new Runnable() {
            @Override
            public void run() {

                showDialog();
            }
        }, 500);

        // The prompt setting is stored per user in the "messagePrompt" preferences under the user
        // id as a string, with 0 when no value is saved. It is only loaded while a user is logged
        // in.
        SharedPreferences sharedPreferences = getSharedPreferences("messagePrompt", Context.MODE_PRIVATE);
        if(App.getInstance(this).getLoginUsers()!=null){
            int prompt = sharedPreferences.getInt(App.getInstance(this).getLoginUsers().getColUid()+"",0);
            App.getInstance(App.getContext()).setMessagePrompt(prompt);
        }
        App.getInstance(this).startTaskService();
        Intent i = getIntent();
        shareIntent(i);
        // On device models whose name contains any of the three markers, a non-cancelable dialog
        // is shown. Only its left button has an action: log out and return to LoginActivity.
        if(SystemUtil.getSystemModel().contains("P102")||SystemUtil.getSystemModel().contains("D13")||SystemUtil.getSystemModel().contains("D7"))
        {
            ExDialogUtils exDialogUtils = new ExDialogUtils(this);
            exDialogUtils.setMessage("此设备不支持老师账号登录");
            WindowManager wm = this.getWindowManager();
            int width = wm.getDefaultDisplay().getWidth();
            exDialogUtils.setDialogAndShow(false, width);
            exDialogUtils.setCancelable(false);
            exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
                @Override
                public void onLeftButtonClick(AlertDialog dialog) {
                    NotificationUtils.clearAllNotifications(MainActivity.this);
                    // 断开长连接
                    ClazzConnection.getInstance(getApplicationContext())
                            .disconnect();

                    // finish() only marks the activity to close, so the user switch and the
                    // LoginActivity start on the next lines still run.
                    finish();
                    App.getInstance(MainActivity.this).changeUsers();
                    MainActivity.this.startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }

                @Override
                public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

                }

                @Override
                public void onRightButtonClick(AlertDialog dialog) {

                }

                @Override
                public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

                }
            });
        }
    }

    private void shareIntent(Intent i){
        if(i!=null&&i.getAction()!=null){
            if(i.getAction().equals(Intent.ACTION_SEND)){
                final String text = i.getStringExtra(Intent.EXTRA_TEXT);
                if(text!=null){
                        ClipData clipData=i.getClipData();
                        if(clipData!=null){
                            for(int it=0;it<clipData.getItemCount();it++){
                                ClipData.Item sharedItem = clipData.getItemAt(it);
                                if(sharedItem!=null){
                                    if(sharedItem.getText()!=null){
                                        final String sharedPlainText=sharedItem.getText().toString();
                                        String path = TextViewUtils.getInstance().patternUrl(sharedPlainText);
                                        // When no URL is found in an item's text, nothing is shown
                                        // for that item.
                                        if(path!=null&&!"".equals(path)){
                                            final String title =sharedPlainText.replace(path,"");
                                            if(!"".equals(title)){
                                                // A separate variable is needed because path is not
                                                // declared final, and the anonymous Runnable needs a
                                                // final value.
                                                final String finalPath = path;
                                                postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showShareWindow(title, finalPath);
                                                    }
                                                }, 500);
                                            }else{
                                                // The loading dialog opened here is closed in the
                                                // title callback of getAllHtmlAndTitle, just before
                                                // the share window appears.
                                                showLoadingDialog(true);
                                                getAllHtmlAndTitle(sharedPlainText);
                                            }
                                        }
                                    }else{
                                        showLoadingDialog(true);
                                        getAllHtmlAndTitle(text);
                                    }
                                }
                            }
                        }

                }
            }
        }
    }

    /**
     * Extracts the URL again from the raw text, downloads its HTML, parses the title, and then
     * posts the UI work. The loading dialog is dismissed and the share window opens with the
     * parsed title and the extracted URL.
     */
    private void getAllHtmlAndTitle(String text) {
        final String path = TextViewUtils.getInstance().patternUrl(text);
        HtmlUtil.getAllHtml(path, new HtmlUtil.OnAllhtml() {
            @Override
            public void getAll(String html) {
                HtmlUtil.getTitle(html, new HtmlUtil.OnGetTitle() {
                    @Override
                    public void getTitle(final String title) {
                        // The UI steps run through postDelayed, not directly inside the HtmlUtil
                        // callback.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                showShareWindow(title, path);
                            }
                        }, 500);
                    }
                });
            }
        });

    }
    /**
     * Builds a two-option share dialog from the publish layout, with the voice homework entries
     * hidden. The first option picks contacts through SelectContactsFragment and then sends the
     * title and URL to them in NewMessageSendFragment. The second opens TopicSendFragment with the
     * URL tagged by buildShareUrl. Width example: on a 1080 px non-tablet display, 1080 * 10 / 13
     * = 830 px; tablets always get 800 px.
     */
    private void showShareWindow(final String title, final String path){
        View view = LayoutInflater.from(MainActivity.this).inflate(com.valdavio.littleant.teacher.R.layout.popup_publish_topic, null);
        if(dialog==null){
            dialog= new AlertDialog.Builder(MainActivity.this).create();
        }

        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        TextView shuoshuo = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.publish_shuoshuo);
        View voice_homework_view = view.findViewById(com.valdavio.littleant.teacher.R.id.voice_homework_view);
        TextView publish_voice_homework = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.publish_voice_homework);
        voice_homework_view.setVisibility(View.GONE);
        publish_voice_homework.setVisibility(View.GONE);
        shuoshuo.setText("分享给朋友");
        shuoshuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startFragment(new SelectContactsFragment(0) {
                    @Override
                    protected void finishForResult(Bundle bundle) {
                        super.finishForResult(bundle);
                        // The contact picker returns its selection in the result bundle under
                        // "shareUsers" as a serializable list.
                        List<ShareUser> userIds = (List<ShareUser>) bundle.getSerializable("shareUsers");
                        startFragment(new NewMessageSendFragment(null, title, path, userIds));
                    }
                });
            }
        });
        TextView huati = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.publish_huati);
        huati.setText("分享给蚁巢");
        huati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // buildShareUrl returns an empty string only when path is null, so the error toast
                // covers a missing URL.
                if("".equals(buildShareUrl(path))){
                    ToastUtils.getInstance(MainActivity.this).show("地址错误,无法分享");
                }else{
                    startFragment(new TopicSendFragment(path, title, buildShareUrl(path)));
                }
            }
        });

        // show() runs before the window attributes and the content view are set. Setting the
        // content view after show replaces the layout the AlertDialog installs when it is shown.
        dialog.show();
        Window lp = dialog.getWindow();
        lp.setBackgroundDrawableResource(com.valdavio.littleant.teacher.R.drawable.white_corner);
        WindowManager.LayoutParams params=lp.getAttributes();
        // If forward navigation is not yet set, the attributes are copied into a new LayoutParams
        // before changing them. The window only sees the change through setAttributes below.
        if ((params.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
            WindowManager.LayoutParams newAttrs = new WindowManager.LayoutParams();
            newAttrs.copyFrom(params);
            newAttrs.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
            params=newAttrs;
        }

        if(!App.isTablet(this)) params.width = width * 10 / 13;
        else params.width = 800;
        params.height=WindowManager.LayoutParams.WRAP_CONTENT;
        params.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        lp.setAttributes(params);
        dialog.setContentView(view);
    }


    protected String buildShareUrl(String url){
        if(url==null)return "";
        if(url.indexOf("agent=ValdavioMessenger")==-1){
            if(url.indexOf("?")!=-1){
                url+="&agent=ValdavioMessenger";
            }else{
                url+="?agent=ValdavioMessenger";
            }
        }
        return url;
    }

    /**
     * Socket messages named "messageList" and "message" are checked one by one for biu popups
     * here. Every other command goes to the parent activity.
     */
    @Override
    public void onMessage(JsonProtocol protocol) {
        if(protocol.getCommand().equals("messageList")){
            List<Message> messages = protocol.getArray("messages", Message.class);
            for(int i = 0;i<messages.size();i++){
                biuPopupWindow(messages.get(i));
            }
        }else if(protocol.getCommand().equals("message") ){
            Message message = protocol.getObject("message",Message.class);
            biuPopupWindow(message);
        }else{
            super.onMessage(protocol);
        }
    }

    /**
     * Shows the error text in a non-cancelable dialog. Its left button passes the same text to
     * dialogOkClick, and the other buttons do nothing here.
     */
    @Override
    public void onError(final String error) {
        Log.d("xgw2","error");
        ExDialogUtils exDialogUtils = new ExDialogUtils(this);
        exDialogUtils.setMessage(error);
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        exDialogUtils.setDialogAndShow(false, width);
        exDialogUtils.setCancelable(false);
        exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
            @Override
            public void onLeftButtonClick(AlertDialog dialog) {
                dialogOkClick(error);
            }

            @Override
            public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

            }

            @Override
            public void onRightButtonClick(AlertDialog dialog) {

            }

            @Override
            public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

            }
        });

    }

    /**
     * A popup is shown only when all of these hold: message prompts are not set to
     * MESSAGE_PROMPT_CLOSE, the command is "biu_message", the JSON content parses with a sender, a
     * user is logged in, and the sender's id differs from the logged-in user's. A user's own biu
     * is therefore never shown.
     */
    private void biuPopupWindow(final Message message) {
            if(App.getInstance(App.getContext()).getMessagePrompt()!=App.MESSAGE_PROMPT_CLOSE&&message.getCommand().equals("biu_message")){
                Biu content = JSONObject.parseObject(message.getContent(), Biu.class);
                if(content!=null&&content.getUser()!=null&&App.getInstance(this).getLoginUsers()!=null&&content.getUser().getColUid()!=App.getInstance(this).getLoginUsers().getColUid()) {
                    showPopupWindow(content);
                }
            }
    }

    /**
     * Shows the biu at the top of the screen, 70 px down, and dims the rest of the activity to
     * 0.92 alpha. Tapping the background only dismisses it; tapping the click text dismisses it
     * and opens the biu's details. Dismissing the previous popup first fires its dismiss listener,
     * which resets alpha before this popup dims it again.
     */
    private void showPopupWindow(final Biu content) {
        if(window!=null){
            window.dismiss();
            window=null;
        }
        View popupView = LayoutInflater.from(MainActivity.this).inflate(R.layout.biu_popup_layout, null);
        TextView fromText = (TextView) popupView.findViewById(R.id.from);
        TextView biu = (TextView) popupView.findViewById(com.valdavio.littleant.teacher.R.id.biu);
        biu.getPaint().setFakeBoldText(true);
        FrameLayout backLayout = (FrameLayout) popupView.findViewById(R.id.backLayout);
        TextView biuContent = (TextView) popupView.findViewById(com.valdavio.littleant.teacher.R.id.biuContent);
        TextView clickText = (TextView) popupView.findViewById(R.id.clickText);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(window!=null){
                    window.dismiss();
                }
            }
        });
        clickText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(window!=null){
                    window.dismiss();
                    startFragment(new DetailsBiuFragment(content.getId()));
                }
            }
        });
        // The sender is known to be non-null here because biuPopupWindow checks it before calling.
        fromText.setText("来自" + content.getUser().getName());
        // When the biu has at least one attachment, an image marker is added after its text.
        if(content.getAttachments()!=null&&content.getAttachments().size()!=0){
            TextBrowUtils.getInstance(this).setBrowText(biuContent, content.getContent() + "  [图片]");
        }else{
            TextBrowUtils.getInstance(this).setBrowText(biuContent, content.getContent());
        }
        window = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOutsideTouchable(false);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        ColorDrawable dw = new ColorDrawable(0);
        window.setBackgroundDrawable(dw);
        // 设置popWindow的显示和消失动画
        window.setAnimationStyle(R.style.pop_top_style);
        window.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 70);
        // 设置背景颜色的查看窗口的透明度为0.92
        setWindowAlpha(0.92f);
        // 当popWindow消失让其的背景颜色变亮（即透明度为1）
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
    }

    /**
     * Runs only when the launch intent has "stop" set to true. The recording length is the time
     * from the "time" extra, in milliseconds and 0 when absent, until now. The left button stops
     * the recording service and confirms with a toast; the right button keeps recording and closes
     * the dialog.
     */
    private void showDialog(){
        boolean stop = getIntent().getBooleanExtra("stop", false);
        if(stop){
            long time = getIntent().getLongExtra("time", 0);
            Timestamp startTime = new Timestamp(time);
            Timestamp nowTime = new Timestamp(System.currentTimeMillis());
            String diffTime = DateUtil.getDiffTime(startTime.getTime(), nowTime.getTime());
            ExDialogUtils exDialogUtils = new ExDialogUtils(this);
            exDialogUtils.setMessage(getString(R.string.current_record_length) + diffTime + "," + getString(R.string.whether_the_end_of_record));
            exDialogUtils.setLeft(getString(R.string.stop_recording));
            exDialogUtils.setRight(getString(R.string.continue_recording));
            WindowManager wm = this.getWindowManager();
            int width = wm.getDefaultDisplay().getWidth();
            exDialogUtils.setDialogAndShow(true, width);
            exDialogUtils.setCancelable(false);
            exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
                @Override
                public void onLeftButtonClick(AlertDialog dialog) {
                    // The package is set because Android 5.0 and later reject service calls made
                    // with an implicit Intent.
                    stopService(new Intent("recordScreen").setPackage(getPackageName()));
                    ToastUtils.getInstance(App.getContext()).show(getString(R.string.micro_class_recording_success));
                }

                @Override
                public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

                }

                @Override
                public void onRightButtonClick(AlertDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

                }
            });
        }
    }

    /**
     * Any non-null "toQuizPool" extra, whatever its value, clears the quiz badge and opens the
     * quiz pool for the logged-in user. The parent handling then still runs for the same intent.
     */
    @Override
    protected void invokeNotificationAction(Intent intent) {
        String toQuizPool = intent.getStringExtra("toQuizPool");
        Log.d("xgw2", "invokeNotificationAction");
        if (toQuizPool != null) {
            BadgeUtils.getInstance(this).removeQuizBadge();
            startFragment(new QuizPoolFragment(App.getInstance(this).getLoginUsers().getColUid()));
        }
        super.invokeNotificationAction(intent);
    }
    /*
     * 启动Quiz接收服务
     */
    private void startQuizReceiveService() {
        // Runs on every onCreate; calling startService on a running service delivers another start
        // command instead of creating a second instance.
        Intent serviceIntent = new Intent(this, QuizReceiveService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent!=null){
            if(intent.getAction()!=null&&intent.getAction().equals(Intent.ACTION_SEND)){
                shareIntent(intent);
            }
            boolean stop = intent.getBooleanExtra("stop", false);
            Biu biu = (Biu)intent.getSerializableExtra("biu");
            final Users users = (Users)intent.getSerializableExtra("users");
            ChatGroup chatGroup = (ChatGroup)intent.getSerializableExtra("group");
            Topic topic = (Topic)intent.getSerializableExtra("topic");
            Log.d("xgw2","stop"+stop);
            if(stop){
                long time = intent.getLongExtra("time", 0);
                Timestamp startTime = new Timestamp(time);
                Timestamp nowTime = new Timestamp(System.currentTimeMillis());
                String diffTime = DateUtil.getDiffTime(startTime.getTime(), nowTime.getTime());
                ExDialogUtils exDialogUtils = new ExDialogUtils(this);
                exDialogUtils.setMessage(getString(R.string.current_record_length)+diffTime+" ,"+getString(R.string.whether_the_end_of_record));
                exDialogUtils.setLeft(getString(R.string.stop_recording));
                exDialogUtils.setRight(getString(R.string.continue_recording));
                WindowManager wm = this.getWindowManager();
                int width = wm.getDefaultDisplay().getWidth();
                exDialogUtils.setDialogAndShow(true, width);
                exDialogUtils.setCancelable(false);
                exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
                    @Override
                    public void onLeftButtonClick(AlertDialog dialog) {
                        stopService(new Intent("recordScreen").setPackage(getPackageName()));
                        ToastUtils.getInstance(App.getContext()).show(getString(R.string.micro_class_recording_success));
                    }

                    @Override
                    public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

                    }

                    @Override
                    public void onRightButtonClick(AlertDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

                    }
                });
            }
            if(users!=null){
                Log.e("xgw2", "userType:" + users.getColUtype());
                // The user type decides the fragment. "SGZH" opens a public chat, and "SGZH_WEB"
                // opens a web page built from the service root, the target user's id and the
                // logged-in user's id. Any other type opens a normal chat.
                if(users.getColUtype().equals("SGZH")){
                    startFragment(new PublicUserChatFragment(users));
                }else if(users.getColUtype().equals("SGZH_WEB")){
                    startFragment(new WebViewFragment(App.PHONE_SERVICE_ROOT + "/gongzhonghao/show/" + users.getColUid() + "/" + App.getInstance(this).getLoginUsers().getColUid() + "") {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            // When the web page is closed, one badge count for that user is
                            // removed.
                            SaveBadgeUtils.getInstance(getActivity()).removeBadgeCount(users.getColUid(),1);
                        }
                    });
                }else {
                    startFragment(new UserChatFragment(users));
                }
            }
            if(chatGroup!=null){
                startFragment(new UserChatFragment(chatGroup));
            }
            if(topic!=null){
                startFragment(new TopicDetailFragment(topic));
            }
            if(biu!=null){
                NotificationUtils.clearAllNotifications(this);
            }

        }



    }
    /*
     * 广播接收器
     */
    private class FinishSingleActivityReceiver extends BroadcastReceiver{
        /**
         * Logs the user out: disconnects the message socket, stops MsgService, switches the stored
         * user, and finishes this activity. It then clears notifications and opens LoginActivity,
         * resolved by its class name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("finishSignleActivity")){

                MsgConnection.getInstance(MainActivity.this).disconnect();
                Intent it = new Intent(MainActivity.this, MsgService.class);
                stopService(it);
                App.getInstance(MainActivity.this).changeUsers();
                finish();
                Intent intentloging = null;
                try {
                    intentloging = new Intent(MainActivity.this, Class.forName("com.valdavio.littleant.LoginActivity"));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                NotificationUtils.clearAllNotifications(MainActivity.this);
                startActivity(intentloging);
            }
        }
    }
    @Override
    protected void onDestroy() {
        // The receiver is unregistered only if onCreate created it, matching the registration
        // there.
        if(finishReceiver!=null){
            unregisterReceiver(finishReceiver);
        }

        App.getInstance(MainActivity.this).removeClassPopActivity();
        super.onDestroy();
        // A popup still showing is dismissed so its window does not outlive the activity; the
        // field is then cleared.
        if(window!=null&&window.isShowing()){
            window.dismiss();
        }
        window=null;
    }

    /**
     * When the top fragment in the content container is the password change screen, that fragment
     * takes the back press and the default back handling is skipped.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if(fragment instanceof TeacherChangePassWordFragment){
            ((TeacherChangePassWordFragment)fragment).onBackPressed();
        }
        else{
            super.onBackPressed();
        }
    }
}
