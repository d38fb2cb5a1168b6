/*
 * Runs the teacher login screen. The activity only places LoginFragment, then routes the Back key
 * through its chain of nested BaseFragments, and pops the back stack or finishes once no fragment
 * consumes the key. LoginFragment reads either an account and password or a phone and SMS code,
 * then calls WebService. On a response whose user type is TEAC or EADM it stores the LoginUser in
 * App and replaces this activity with MainActivity. Six taps on a hidden view open a password
 * dialog that leads to ApiEnvironmentActivity, and the forgot-password link opens a
 * WebViewFragment.
 */
package com.valdavio.littleant;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.valdavio.littleant.activity.ApiEnvironmentActivity;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.CountDownTimerUtils;
import com.valdavio.littleant.utils.ExCustomDialogUtils;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.NotificationUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.StatusBarCompat;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.keyboard.utils.Utils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LoginActivity extends BaseActivity {

    private LoginFragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginFragment = new LoginFragment();
        startFragment(loginFragment);
    }

    /**
     * Walks down from top through nested fragments depth-first and appends each visited fragment
     * to con, so the list runs from outermost to innermost. A TabHostFragment or PagerFragment
     * prefers its content fragment and falls back to its selected tab or page only when it has
     * none. Any other fragment follows only its content fragment. A null top adds nothing, which
     * ends the recursion.
     */
    protected void getCurrrentFragment(BaseFragment top, List<BaseFragment> con) {
        if (top != null) {
            con.add(top);
            if (top instanceof TabHostFragment) {
                BaseFragment content = top.findContentFragment();
                if (content != null) { // 如果由Content嵌套，先检查Content
                    getCurrrentFragment(content, con);
                } else {// 否则检查TabHostFragment其中的Fragment嵌套
                    BaseFragment fr = (BaseFragment) ((TabHostFragment) top)
                            .getCurrentTabFragment();
                    if (fr != null) {
                        getCurrrentFragment(fr, con);
                    }
                }
            } else if (top instanceof PagerFragment) {
                BaseFragment contentFragment = top.findContentFragment();
                if (contentFragment == null) {
                    // 检查viewpager type的嵌套
                    BaseFragment fr = ((PagerFragment) top).getCurrentFragment();
                    if (fr != null) {
                        getCurrrentFragment(fr, con);
                    }
                } else {
                    getCurrrentFragment(contentFragment, con);
                }
            } else {
                BaseFragment fr = top.findContentFragment();
                if (fr != null) {
                    getCurrrentFragment(fr, con);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        List<BaseFragment> con = new ArrayList<BaseFragment>();
        // Starts from the fragment in the activity's content container. If none is attached there,
        // con stays empty and Back goes straight to the back-stack handling below.
        getCurrrentFragment(
                (BaseFragment) getSupportFragmentManager().findFragmentById(
                        android.R.id.content), con);
        // After the reverse, con runs innermost first. Example: the chain Tab -> A -> B is
        // collected as [Tab, A, B] and reversed to [B, A, Tab].
        Collections.reverse(con);
        boolean back = true;
        boolean intercepte = false;
        if (con.size() > 0) {
            // Walking from the end offers interception outermost first (Tab, then A, then B in the
            // example). The first fragment that intercepts gets back(), its result alone decides
            // whether Back is consumed, and no other fragment is asked.
            for (int i = con.size() - 1; i >= 0; i--) {
                BaseFragment f = con.get(i);
                if (f.intercepteBack()) {
                    intercepte = true;
                    if (f.back()) {
                        back = false;
                    }
                    break;
                }
            }
        }

        // With no interceptor, fragments are asked innermost first, and the first whose back()
        // returns true consumes the key.
        if (!intercepte) {
            Iterator<BaseFragment> iterator = con.iterator();
            while (iterator.hasNext()) {
                BaseFragment base = iterator.next();
                if (base.back()) {
                    back = false;
                    break;
                }
            }
        }

        if (back) {
            // With one entry or none left there is nothing to pop to, so the activity closes
            // instead of leaving an empty container.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                finish();
            } else {
                FragmentManager manager = getSupportFragmentManager();
                // The saved-state flag is cleared first so that popBackStack is not refused when
                // Back arrives after the state has been saved.
                checkOnsaved(manager);
                manager.popBackStack();
            }
        }

    }

    /**
     * Sets the FragmentManager's private mStateSaved flag to false by reflection, since the
     * support library checks this flag before back-stack operations and throws once state is
     * saved. The field is looked up only on the runtime class. If that class does not declare it,
     * the NoSuchFieldException is printed and the pop goes ahead unchanged.
     */
    protected void checkOnsaved(FragmentManager manager) {
        try {
            Field mStateSaved = manager.getClass().getDeclaredField(
                    "mStateSaved");
            mStateSaved.setAccessible(true);
            mStateSaved.set(manager, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // 判断字符串是否符合手机号码格式
    public static boolean isMobileNO(String mobileNums) {
            // Matches exactly 11 digits: a three-digit prefix from the listed 13x, 14x, 15x, 17x
            // and 18x ranges, then eight more digits. For example, 15 followed by 4 fails because
            // 4 is excluded from the 15 range, and 12 digits fail the end anchor.
            String telRegex = "^((13[0-9])|(14[579])|(15[0-35-9])|(18[0-9])|(17[0135678]))\\d{8}$";
            // Null or empty input returns false before the regex runs.
            if (TextUtils.isEmpty(mobileNums))
                return false;
            else
                return mobileNums.matches(telRegex);

    }

    public static class LoginFragment extends BaseFragment implements View.OnClickListener {
        @ViewInject(com.valdavio.littleant.teacher.R.id.im_logo)
        private ImageView im_logo;
        @ViewInject(com.valdavio.littleant.teacher.R.id.tv_welcome)
        private TextView tv_welcome;
        @ViewInject(com.valdavio.littleant.teacher.R.id.username)
        private EditText userName;
        @ViewInject(com.valdavio.littleant.teacher.R.id.password)
        private EditText password;
        @ViewInject(com.valdavio.littleant.teacher.R.id.login)
        private TextView login;
        @ViewInject(com.valdavio.littleant.teacher.R.id.tv_code_login)
        private TextView tvCodeLogin;
        @ViewInject(com.valdavio.littleant.teacher.R.id.develop)
        private View mDevelopMode;
        @ViewInject(com.valdavio.littleant.teacher.R.id.tv_code)
        private TextView tvCode;
        @ViewInject(com.valdavio.littleant.teacher.R.id.forgetPassword)
        private TextView forgetPassword;
        @ViewInject(com.valdavio.littleant.teacher.R.id.zhuangyuan_container)
        private View zhuangyuanContainer;
        @ViewInject(com.valdavio.littleant.teacher.R.id.zhuangyuanip)
        private EditText zhuangyuanIp;
        //     验证码登录或者密码登录验证
        private boolean LoginModeTag=true;

        /**
         * Holds the trimmed password or SMS code from the latest login attempt and is overwritten
         * on each call to login.
         */
        private String pw;
        /**
         * Counts taps on mDevelopMode. It is reset to 0 on the sixth tap, so every further sixth
         * tap reopens the admin dialog.
         */
        private int count=0;

        /**
         * Stores the LoginUser through App before leaving, so a later visit to this screen can
         * prefill the fields from getLoginUsers. finish() only schedules the activity's end, so
         * startActivity still works right after it.
         */
        private void saveUserAndStartMainActivity(QXResponse<LoginUser> response) {
            App.getInstance(getActivity()).saveLoginUsers(response.getResult());
            getActivity().finish();
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
        }

        /**
         * Does the same as the overload above, for a LoginUser already in hand.
         */
        private void saveUserAndStartMainActivity(LoginUser loginUser) {
            App.getInstance(getActivity()).saveLoginUsers(loginUser);
            getActivity().finish();
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
        }

        /**
         * Shows a non-cancelable message dialog sized to the display width. Only the plain
         * left-button callback acts: it clears notifications, disconnects ClazzConnection and
         * reboots the app. The other three callbacks do nothing.
         */
        private void showErrorTip() {
            ExDialogUtils exDialogUtils = new ExDialogUtils(getActivity());
            exDialogUtils.setMessage(getString(R.string.failed_to_save_user));
            WindowManager wm = getActivity().getWindowManager();
            int width = wm.getDefaultDisplay().getWidth();
            exDialogUtils.setDialogAndShow(false, width);
            exDialogUtils.setCancelable(false);
            exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
                @Override
                public void onLeftButtonClick(AlertDialog dialog) {
                    NotificationUtils.clearAllNotifications(getActivity());
                    ClazzConnection.getInstance(getActivity()).disconnect();
                    finish();
                    App.getInstance(getActivity()).reboot();
                }

                @Override
                public void onRightButtonClick(AlertDialog dialog) {

                }

                @Override
                public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

                }

                @Override
                public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

                }
            });
        }

        /**
         * Validates both fields, then sends one of two requests: account and password while
         * LoginModeTag is true, or phone and SMS code while it is false. The prompts differ by
         * mode, but both branches handle responses the same way.
         */
        private void login(View v) {
            String un = userName.getText().toString().trim();
            pw = password.getText().toString().trim();

            // The username is checked first, so with both fields empty only the username prompt
            // appears.
            if (un.equals("")) {
                if (LoginModeTag) {
                    showMsgDialog(getActivity().getString(com.valdavio.littleant.teacher.R.string.enter_username));
                } else {
                    showMsgDialog("请输入手机号");
                }
            } else if (pw.equals("")) {
                if (LoginModeTag) {
                    showMsgDialog(getActivity().getString(com.valdavio.littleant.teacher.R.string.enter_password));
                } else {
                    showMsgDialog("请输入验证码");
                }
            } else if(LoginModeTag){
//                密码登录逻辑
                WebService.getInsance(getActivity()).login(new ObjectRequest<LoginUser, QXResponse<LoginUser>>() {

                    @Override
                    public void onRequestStart() {
                        showLoading();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoading();
                        // A Volley message that is blank or only whitespace is treated like no
                        // message and replaced by the network-disconnected tip.
                        if (error.getMessage() != null && !error.getMessage().trim().equals("")) {
                            showMsgDialog(error.getMessage());
                        } else {
                            showMsgDialog(ResUtils
                                    .getString(R.string.network_discoonect_tips));
                        }
                    }

                    @Override
                    public void onResponse(QXResponse<LoginUser> response) {
                        dismissLoading();
                        Users user = response.getResult();
                        // Only user types TEAC and EADM get in. Any other account that the server
                        // accepts is neither stored nor forwarded and sees the no-access message
                        // instead.
                        if (user.getColUtype().equals("TEAC") || user.getColUtype().equals("EADM")) {
                            saveUserAndStartMainActivity(response);
                        } else {
                            showMsgDialog(getActivity().getString(com.valdavio.littleant.teacher.R.string.no_access_login));
                        }
                    }

                }, un, pw);
            } else {
//                短信验证码登录逻辑
                WebService.getInsance(getActivity()).loginCode(new ObjectRequest<LoginUser, QXResponse<LoginUser>>() {

                    @Override
                    public void onRequestStart() {
                        showLoading();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoading();
                        if (error.getMessage() != null && !error.getMessage().trim().equals("")) {
                            showMsgDialog(error.getMessage());
                        } else {
                            showMsgDialog(ResUtils
                                    .getString(R.string.network_discoonect_tips));
                        }
                    }

                    @Override
                    public void onResponse(QXResponse<LoginUser> response) {
                        dismissLoading();
                        Users user = response.getResult();
                        // Applies the same user-type rule as the password branch.
                        if (user.getColUtype().equals("TEAC") || user.getColUtype().equals("EADM")) {
                            saveUserAndStartMainActivity(response);
                        } else {
                            showMsgDialog(getActivity().getString(com.valdavio.littleant.teacher.R.string.no_access_login));
                        }
                    }

                }, un, pw);
            }
        }

        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
            View view = inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_login_layout, container, false);
            // Injection must run before the listeners below are set, since every @ViewInject field
            // is null until it does.
            ViewUtils.inject(this, view);

            login.setOnClickListener(this);
            forgetPassword.setOnClickListener(this);
            mDevelopMode.setOnClickListener(this);
            tvCodeLogin.setOnClickListener(this);
            tvCode.setOnClickListener(this);

            return view;
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }

        @Override
        public void onActivityPrepared(Bundle savedInstanceState) {
            // Tints the status bar black before the form shows.
            StatusBarCompat.compat(getActivity(), Color.parseColor("#000000"), 1);
            // 手机上屏幕方向不随传感器旋转
            if (!App.isTablet(getActivity())) {
                // Only phones are locked; on tablets the orientation still follows the sensor.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
            LoginUser loginUser = App.getInstance(getActivity()).getLoginUsers();

            // Prefills from the LoginUser stored by an earlier successful login. With none stored,
            // the fields stay empty.
            if (loginUser != null) {
                userName.setText(loginUser.getColAccount());
                password.setText(loginUser.getColPasswd());
            }
        }

        @Override
        protected boolean hasBackLogo() {
            return false;
        }

        @Override
        protected boolean hasCreateNotes() {
            return false;
        }

        @Override
        public void onClick(View v) {
            // Views are matched by identity against the injected fields, so each branch handles
            // exactly one clickable view.
            if (v == login) {
                login(v);
            } else if (v == forgetPassword) {
                Utils.closeSoftKeyboard(getActivity());
                // The URL is built from the service root, then /pass/findPass/, then this device's
                // UUID, then the teacher query. The anonymous subclass turns the action bar on and
                // hides its right logo.
                startFragment(new WebViewFragment(App.PHONE_SERVICE_ROOT
                                + "/pass/findPass/"
                                + App.getInstance().getDeviceUUID(getActivity())
                                + "?findType=teacher") {
                    @Override
                    protected boolean hasActionBar() {
                        return true;
                    }

                    @Override
                    protected void onActivityPrepared(Bundle data) {
                        super.onActivityPrepared(data);
                        getRightLogo().setVisibility(View.GONE);
                    }

                    @Override
                    protected boolean hasCreateNotes() {
                        return false;
                    }

                });
            } else if (v == mDevelopMode) {
                // Example: taps one to five only raise count, and the sixth resets it to 0 and
                // opens the dialog.
                count++;
                if (count >= 6) {
                    count = 0;
                    ExCustomDialogUtils exCustomDialogUtils = new ExCustomDialogUtils(getActivity());
                    exCustomDialogUtils.setEditDialogAndShow(true, InputType.TYPE_CLASS_TEXT, null);
                    exCustomDialogUtils.setCancelable(false);
                    exCustomDialogUtils.setMessage("请输入管理员密码");
                    exCustomDialogUtils.setOnDiaLogClickListener(new ExCustomDialogUtils.OnDiaLogClickListener() {
                        @Override
                        public void onLeftButtonClick(AlertDialog dialog) {

                        }

                        @Override
                        public void onRightButtonClick(AlertDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {
                            // Compares the entered text with a fixed string. On a match the API
                            // environment screen opens; otherwise a toast reports a wrong
                            // password. This button does not dismiss the dialog.
                            if (editTextInfo.equals("ADMIN_PASSWORD_PLACEHOLDER")) {
                                startActivity(new Intent(getActivity(), ApiEnvironmentActivity.class));
                            } else {
                                Toast.makeText(getActivity(), "密码输入错误", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

                        }
                    });
                }
            } else if (v == tvCodeLogin) {
//                这里进行验证码登录与账号登录的切换
                if   (LoginModeTag){
                    // Switching to SMS mode clears the username and limits it to digits for a
                    // phone number. The password field keeps its text and only its hint changes,
                    // and the send-code button becomes visible.
                    userName.setText("");
                    userName.setInputType(InputType.TYPE_CLASS_NUMBER);
                    LoginModeTag = false;
                    password.setHint("请输入验证码");
                    userName.setHint("请输入手机号");
                    tvCodeLogin.setText("账号密码登录");
                    tvCode.setVisibility(View.VISIBLE);
                } else {
                    userName.setText("");
                    userName.setInputType(InputType.TYPE_CLASS_TEXT);
                    LoginModeTag = true;
                    userName.setHint("请输入用户名/手机号");
                    password.setHint("请输入密码");
                    tvCodeLogin.setText("手机号验证码登录");
                    // INVISIBLE rather than GONE keeps the send-code button's space in the layout
                    // while password mode is active.
                    tvCode.setVisibility(View.INVISIBLE);
                }
            } else if (v == tvCode) {
                String un = userName.getText().toString().trim();
                // Only emptiness is checked before the code is requested.
                if(un == null || un.equals("")){
                    showMsgDialog("请先输入手机号");
                } else{
                    WebService.getInsance(getActivity()).getCode(new ObjectRequest<Boolean, QXResponse<Boolean>>() {

                        @Override
                        public void onRequestStart() {
                            showLoading();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissLoading();
                            if (error.getMessage() != null && !error.getMessage().trim().equals("")) {
                                showMsgDialog(error.getMessage());
                            } else {
                                showMsgDialog(ResUtils
                                        .getString(R.string.network_discoonect_tips));
                            }
                        }

                        @Override
                        public void onResponse(QXResponse<Boolean> response) {
                            dismissLoading();
                            Boolean hasSend = response.getResult();
                            // A true result starts a 60000 ms countdown in 1000 ms steps on
                            // tvCode, which is 60 ticks. A false result leaves the button
                            // unchanged and shows no message.
                            if (hasSend) {
                                CountDownTimerUtils mCountDownTimerUtils = new CountDownTimerUtils(tvCode, 60000L, 1000L);
                                mCountDownTimerUtils.start();
                            }
                        }

                    }, un);
                }
            }
        }
    }
}
